package com.pelravo.js_view_app.view;

import android.os.Bundle;

/**
 * Told of the core's fatal errors and the page's uncaught script errors.
 */
public interface OnJSViewRuntimeException {
    void onCoreFatalException(JSViewItem item, Bundle info);

    void onJsException(JSViewItem item, Bundle info);
}
