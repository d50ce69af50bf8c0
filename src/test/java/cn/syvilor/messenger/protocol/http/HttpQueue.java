/*
 * Lives in the manager's package so tests elsewhere can read its package-visible queue fields and
 * wait until it has nothing outstanding.
 */
package cn.syvilor.messenger.protocol.http;

/** What an HttpNetManager has outstanding, for tests outside its package. */
public final class HttpQueue {

  private HttpQueue() {
  }

  /** True when the manager has no request queued, on the wire or being read (its thread only polls). */
  public static boolean idle(HttpNetManager manager) {
    return manager.currentRequest == null && manager.requestQueue.isEmpty();
  }
}
