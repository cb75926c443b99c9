// Stand-in for the DragNDropList library (com.terlici.dragndroplist), written from FileNamingActivity's
// calls: the adapter a DragNDropListView takes, which names its rows' drag handle and moves a row.
package com.terlici.dragndroplist;

import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter {
    /** Id of the view inside a row that starts a drag. */
    int getDragHandler();

    /** Moves the row at start to end. */
    void moveItem(int start, int end);
}
