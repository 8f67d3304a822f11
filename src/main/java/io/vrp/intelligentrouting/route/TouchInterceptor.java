/*
 * A drag begins in onInterceptTouchEvent when a DOWN lands inside a visible grab handle. The row's
 * position is stored in mDragPosition and the gesture is claimed, so the events that follow go to
 * onTouchEvent. That method waits for UP to work out the target row and call the listener, or
 * clears the drag on CANCEL. While no drag is active, both methods defer to ListView.
 */
package io.vrp.intelligentrouting.route;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import io.vrp.intelligentrouting.R;

/**
 * A ListView whose rows can be dragged by their grab handle (R.id.grabView) to a new place. On
 * release the drop listener is told where the row came from and where it went; without a
 * listener the list does not drag.
 */
public class TouchInterceptor extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    /**
     * INVALID_POSITION means no drag is in progress; the value is reset on both UP and CANCEL.
     */
    private int mDragPosition = INVALID_POSITION;

    public TouchInterceptor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mDropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                // pointToPosition returns an adapter position, but getChildAt indexes visible
                // children, so the first visible position is subtracted. For example, position 12
                // with first visible 10 is child 2.
                View row = getChildAt(position - getFirstVisiblePosition());
                View grab = row.findViewById(R.id.grabView);
                if (grab != null && grab.getVisibility() == VISIBLE) {
                    Rect hit = new Rect();
                    grab.getHitRect(hit);
                    // The touch is shifted into row coordinates and compared with the handle's hit
                    // rect, which getHitRect gives relative to the handle's parent.
                    if (hit.contains(x - row.getLeft(), y - row.getTop())) {
                        mDragPosition = position;
                        return true;
                    }
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPosition == INVALID_POSITION || mDropListener == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
                int to = pointToPosition((int) ev.getX(), (int) ev.getY());
                if (to == INVALID_POSITION) {
                    // A release outside any row drops above the list (negative y) at the first
                    // visible row, and anywhere else at the last visible row.
                    to = ev.getY() < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                }
                int from = mDragPosition;
                mDragPosition = INVALID_POSITION;
                // Releasing on the starting row calls nothing.
                if (to != from) {
                    mDropListener.drop(from, to);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                mDragPosition = INVALID_POSITION;
                break;
        }
        // Returning true for every event of a drag keeps ListView's own scrolling and click
        // handling from seeing it.
        return true;
    }
}
