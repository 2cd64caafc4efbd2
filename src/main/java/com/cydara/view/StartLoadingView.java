/*
 * Groups two helpers for a loading screen: TextAnim holds the state that TextAnimTask reads and
 * updates, and LoadingAnimation spins several views in step.
 */
package com.cydara.view;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

public class StartLoadingView {

    class TextAnim {
        TextView textView;
        Handler handler;
        int step;
        boolean running;
        Runnable tickTask;
    }

    class LoadingAnimation extends Animation {
        private View[] views;

        LoadingAnimation(View... views) {
            this.views = views;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // Rotation is set absolutely on each frame, so interpolatedTime 0.25 puts every view
            // at 90 degrees whatever its earlier angle.
            for (View view : views) {
                view.setRotation(360f * interpolatedTime);
            }
        }
    }
}
