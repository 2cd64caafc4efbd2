/*
 * Shows a loading message with one, then two, then three trailing dots, one change per second,
 * while the shared TextAnim state is running.
 */
package com.cydara.view;

class TextAnimTask implements Runnable {
    StartLoadingView.TextAnim anim;

    @Override
    public void run() {
        if (anim.running) {
            switch (anim.step) {
                case 0:
                    anim.textView.setText("正在为您准备直播.");
                    break;
                case 1:
                    anim.textView.setText("正在为您准备直播..");
                    break;
                case 2:
                    anim.textView.setText("正在为您准备直播...");
                    break;
            }
            // The step wraps after 2, so the sequence is 0, 1, 2, 0; a larger value changes no
            // text and also resets to 0.
            if (anim.step >= 2) {
                anim.step = 0;
            } else {
                anim.step = anim.step + 1;
            }
            // Schedules the state's tickTask rather than this object; setting running to false
            // ends the loop at the next run.
            anim.handler.postDelayed(anim.tickTask, 1000);
        }
    }
}
