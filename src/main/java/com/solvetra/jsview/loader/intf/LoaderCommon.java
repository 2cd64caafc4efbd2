/*
 * Empty abstract class that declares no members.
 */
package com.solvetra.jsview.loader.intf;

public abstract class LoaderCommon {
}
