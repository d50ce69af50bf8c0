/*
 * Passes each uncaught exception and its thread, with the controller it was built for, to
 * CoreControler.handleUncaughtException.
 */
package cn.syvilor.messenger.control;

final class CrashHandler implements Thread.UncaughtExceptionHandler {

		
	final CoreControler controler;
	
	CrashHandler(CoreControler controler) {
		this.controler = controler;
	}

		@Override
		public final void uncaughtException(Thread paramThread,
				Throwable throwable) {
			CoreControler.handleUncaughtException(controler, paramThread, throwable);
		}
	}
