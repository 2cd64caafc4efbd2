package com.solvetra.jsview;

/**
 * Handed to the core by JsView.getInternalClass("IC"): the class whose loader the core uses to
 * reach the SDK's own classes.
 */
public class InternalClasses {
}
