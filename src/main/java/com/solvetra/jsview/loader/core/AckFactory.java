/*
 * Builds the ack bundle, with keys ack_status and ack_data, that LoaderClient.AckInfo decodes.
 */
package com.solvetra.jsview.loader.core;

import android.os.Bundle;

public abstract class AckFactory {

    public static Bundle createAck(int status, Bundle data) {
        Bundle ack = new Bundle();
        ack.putInt("ack_status", status);
        ack.putBundle("ack_data", data);
        return ack;
    }

}
