/*
 * Fixed name and code for this client library's version.
 */
package com.velreren.tv.client;

public class Version {

	public static final String VERSION_NAME = "2.0";

	public static final int VERSION_CODE = 66749;

}
