/*
 * Runnable that does the splash screen's start-up work off the UI thread, loading stored settings
 * into the SplashActivity strictly before initApp runs.
 */
package cn.syvilor.messenger.activity;

/**
 * Start-up work of SplashActivity, run on its "init" thread: the stored settings first, then the
 * core, storage, players and network.
 */
final class InitTask implements Runnable {
	/**
	 * 构造函数
	 */
	InitTask(SplashActivity activity) {
		this.activity = activity;
	}

	/**
	 * initApp sets activity.initialized at its end; SplashWaitRunnable waits for it.
	 */
	@Override
	public final void run() {
		SplashActivity.loadSettings(activity);
		activity.initApp();
	}

	final SplashActivity activity;
}
