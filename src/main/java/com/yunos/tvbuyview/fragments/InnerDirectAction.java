package com.yunos.tvbuyview.fragments;

/**
 * The shopping pages' access to their host. Only the member that the built files call is here;
 * the host and the pages themselves are not part of the first commit.
 */
public interface InnerDirectAction {
    /** Width in pixels of the vertical layout's panels. */
    int getDisplayPixel();
}
