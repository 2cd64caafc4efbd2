/*
 * Empty abstract class with no members, in the client package.
 */
package com.solvetra.jsview.loader.client;

public abstract class DebugCallApi {

}
