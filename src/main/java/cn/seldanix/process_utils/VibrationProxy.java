package cn.seldanix.process_utils;

import android.content.Context;
import android.os.Vibrator;

public class VibrationProxy {
	
	private Vibrator mVibrator;
	
	public VibrationProxy(Context context) {
		mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
	}
	
	public void vibrate(long milliseconds) {
		mVibrator.vibrate(milliseconds);
	}
	
	public void cancelVibration() {
		mVibrator.cancel();
	}
}
