/*
 * Callback receiving new and previous heights from ResizeLayout.
 */
package cn.syvilor.messenger.view;

public interface SizeChangeListener {
    public void onResize(int h, int oldh);
}
