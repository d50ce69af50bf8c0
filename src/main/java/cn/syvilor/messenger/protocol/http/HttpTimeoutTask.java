/*
 * Runs once a second on the manager's Timer to catch requests that have waited too long for a
 * response. It then retries them, drops them or stops the manager. It reads and changes the
 * owner's currentRequest, retriesLeft, running and requestQueue from the timer thread while the
 * worker thread uses them.
 */
package cn.syvilor.messenger.protocol.http;

import cn.syvilor.messenger.control.CoreControler;
import cn.syvilor.messenger.protocol.Request;
import cn.syvilor.messenger.support.DebugLog;

import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

final class HttpTimeoutTask extends TimerTask {
	final HttpNetManager owner;

	HttpTimeoutTask(HttpNetManager manager) {
		owner = manager;
	}

	@Override
	public void run() {

		// When pendingRequests has entries, only they are checked and the owner's current request
		// is ignored. A request in state 2 or later that is older than 60 seconds stops the
		// manager, clears the session flags, reports onTimeout and cancels this timer.
		if (!(CoreControler.pendingRequests == null || CoreControler.pendingRequests.size() <= 0)) {
           for (Request request: (CopyOnWriteArrayList<Request>) CoreControler.pendingRequests) {

				if (request.getState() < 2)
					continue;
				if (System.currentTimeMillis() - request.getStartTime() <= 60000L)
					continue;

				request.setStartTime(System.currentTimeMillis());
				request.retryCount--;

				owner.running = false;

				CoreControler.connected = false;
				CoreControler.loggedIn = false;

				if (request != null && (request.getHandler() != null)) {
					DebugLog
							.logError("HttpNetManager Timeout report to listener------"
									+ new String(request.getPayload()));
					request.getHandler().onTimeout();
				}
				owner.timeoutTimer.cancel();
			}

			return;
		}

		Request r = owner.currentRequest;

		if (r == null)
			return;

		if (r.getState() != 2)
			return;

		// Nothing happens until the request's own timeout has passed since its start time.
		if (System.currentTimeMillis() - r.getStartTime() <= r
				.getTimeout())
			return;

		String msg = "Timeout try again("
				+ (3 - owner.retriesLeft + 1) + "/3)";
		DebugLog.logError(msg);

		// With retries left, a timeout during a pass in state 1 before login abandons the login
		// and cancels the timer. Otherwise the connection is closed and the start time restamped,
		// so the next check waits a full timeout again.
		if (owner.retriesLeft > 0) {
			if (owner.state == 1 && !CoreControler.instance.loggedIn) {
				CoreControler.instance.loginRequest = null;
				CoreControler.disconnectReason = 3;
				CoreControler.instance.postEvent(0, (Object) null);
				owner.timeoutTimer.cancel();

			} else {
				owner.closeConnection();
				owner.retriesLeft--;
				r.setStartTime(System.currentTimeMillis());
			}
		} else if (!r.retryable) {
			owner.closeConnection();
			owner.currentRequest = null;
			if (owner.requestQueue.size() > 0)
				owner.requestQueue.remove(0);
		} else {
			owner.running = false;

			if (r != null && (r.getHandler() != null)) {
				DebugLog
						.logError("HttpNetManager Timeout report to listener，cmd="
								+ new String(r.getPayload()));
				r.getHandler().onTimeout();
			}

			owner.retriesLeft = 3;
			owner.timeoutTimer.cancel();

		}
	}
}
