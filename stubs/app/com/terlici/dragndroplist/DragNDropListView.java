// Stand-in for the DragNDropList library (com.terlici.dragndroplist), written from FileNamingActivity's
// calls: a ListView whose rows are dragged by their handle view to a new place, reporting the drag
// and the drop with start and end positions.
package com.terlici.dragndroplist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {

    public interface OnItemDragNDropListener {
        void onItemDrag(DragNDropListView parent, View view, int position, long id);

        void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
    }

    private DragNDropAdapter adapter;
    private OnItemDragNDropListener listener;
    private View dragView;
    private int startPosition = INVALID_POSITION;
    private float downY;

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        this.adapter = adapter;
        setAdapter(adapter);
    }

    public void setOnItemDragNDropListener(OnItemDragNDropListener listener) {
        this.listener = listener;
    }

    /** Position of the row whose handle is under (x, y), or INVALID_POSITION. */
    private int handleAt(int x, int y) {
        int position = pointToPosition(x, y);
        if (adapter == null || position == INVALID_POSITION) return INVALID_POSITION;
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row.findViewById(adapter.getDragHandler());
        if (handle == null) return INVALID_POSITION;
        int left = row.getLeft(), top = row.getTop();
        for (View v = handle; v != row; v = (View) v.getParent()) {
            left += v.getLeft();
            top += v.getTop();
        }
        boolean inside = x >= left && x < left + handle.getWidth() && y >= top && y < top + handle.getHeight();
        return inside ? position : INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN
                && handleAt((int) ev.getX(), (int) ev.getY()) != INVALID_POSITION) return true;
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int y = (int) ev.getY();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int position = handleAt((int) ev.getX(), y);
                if (position == INVALID_POSITION) break;
                startPosition = position;
                downY = ev.getY();
                dragView = getChildAt(position - getFirstVisiblePosition());
                if (listener != null) listener.onItemDrag(this, dragView, position, adapter.getItemId(position));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragView == null) break;
                dragView.setTranslationY(ev.getY() - downY);
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragView == null) break;
                dragView.setTranslationY(0);
                dragView = null;
                return true;
            case MotionEvent.ACTION_UP:
                if (dragView == null) break;
                // The drop lands on the last row whose top is above the finger.
                int end = getFirstVisiblePosition();
                for (int i = 0; i < getChildCount(); i++) {
                    if (y >= getChildAt(i).getTop()) end = getFirstVisiblePosition() + i;
                }
                View view = dragView;
                view.setTranslationY(0);
                dragView = null;
                long id = adapter.getItemId(startPosition);
                adapter.moveItem(startPosition, end);
                if (listener != null) listener.onItemDrop(this, view, startPosition, end, id);
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
