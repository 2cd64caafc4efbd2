package com.yunos.tvbuyview.fragments;

/**
 * The shopping pages' access to their host. Only the member that the built files call is here;
 * nothing in this code implements it, and the pages that use it are not built.
 */
public interface InnerDirectAction {
    /** Width in pixels of the vertical layout's panels. */
    int getDisplayPixel();
}
