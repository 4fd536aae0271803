// Working replacement for the qin widgets touch host: a container that hands every touch event to
// its handler before its children see it; the handler may consume the event.
package qin.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class NestedHost extends FrameLayout {

    public interface OnTouchEventHandler {
        boolean onHandleTouchEvent(MotionEvent e);
    }

    private OnTouchEventHandler mOnTouchEventHandler;

    public NestedHost(Context context) {
        this(context, null);
    }

    public NestedHost(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NestedHost(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setMOnTouchEventHandler(OnTouchEventHandler handler) {
        mOnTouchEventHandler = handler;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        OnTouchEventHandler handler = mOnTouchEventHandler;
        if (handler != null && handler.onHandleTouchEvent(ev)) return true;
        return super.dispatchTouchEvent(ev);
    }
}
