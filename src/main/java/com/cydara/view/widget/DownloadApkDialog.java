/*
 * Dialog fragment that only passes creation to the base DialogFragment, adding no behavior.
 */
package com.cydara.view.widget;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

public class DownloadApkDialog extends DialogFragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
