/*
 * A RelativeLayout that forwards each size change to an optional SizeChangeListener, passing only
 * the new and old heights so callers can react to vertical resizes.
 */
package cn.syvilor.messenger.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class ResizeLayout extends RelativeLayout {
    private SizeChangeListener sizeListener = null;

    public ResizeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ResizeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
     * Sets the listener that is notified when the size changes.
     * @param listener The listener.
     */
    public final void setSizeListener(SizeChangeListener listener) {
        sizeListener = listener;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no listener set, size changes are handled only by the base layout.
        if (sizeListener != null) {
            sizeListener.onResize(h, oldh);
        }
    }
}
