// Stand-in for the DragNDropList library (com.terlici.dragndroplist), written from FileNamingActivity's
// calls: a SimpleAdapter whose rows can be moved. It keeps its own position map and leaves the data
// list as it is.
package com.terlici.dragndroplist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

public class DragNDropSimpleAdapter extends SimpleAdapter implements DragNDropAdapter {
    private final int handler;
    private int[] positions;

    public DragNDropSimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                                  String[] from, int[] to, int handler) {
        super(context, data, resource, from, to);
        this.handler = handler;
        positions = new int[data.size()];
        for (int i = 0; i < positions.length; i++) positions[i] = i;
    }

    @Override
    public int getDragHandler() {
        return handler;
    }

    @Override
    public void moveItem(int start, int end) {
        int moved = positions[start];
        if (start < end) System.arraycopy(positions, start + 1, positions, start, end - start);
        else System.arraycopy(positions, end, positions, end + 1, start - end);
        positions[end] = moved;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return super.getItem(positions[position]);
    }

    @Override
    public long getItemId(int position) {
        return positions[position];
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(positions[position], convertView, parent);
    }
}
