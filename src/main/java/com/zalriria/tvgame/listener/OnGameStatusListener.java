/*
 * Callback pair told when the game is shown and when it is dismissed.
 */
package com.zalriria.tvgame.listener;

public interface OnGameStatusListener {

    void show();

    void onDismiss();

}
