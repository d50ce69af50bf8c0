package cn.syvilor.messenger.activity;

/**
 * 等待进度处理
 */
final class SplashWaitRunnable implements Runnable {
	/**
	 * 构造函数
	 */
	SplashWaitRunnable(SplashActivity activity) {
		this.activity = activity;
	}

	/**
	 * 未完成时每秒重试，完成后进入下一步
	 */
	@Override
	public final void run() {
		// Reposts itself every second until initFinished is set, then starts the next activity
		// once.
		if (!activity.initFinished) {
			activity.handler.postDelayed(this, 1000L);
		} else {
			activity.startNextActivity();
		}
	}
	
	final SplashActivity activity;
}
