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
		// Reposts itself every second until initialized is set, then starts the next activity
		// once.
		if (!activity.initialized) {
			activity.handler.postDelayed(this, 1000L);
		} else {
			SplashActivity.enterMain(activity);
		}
	}
	
	final SplashActivity activity;
}
