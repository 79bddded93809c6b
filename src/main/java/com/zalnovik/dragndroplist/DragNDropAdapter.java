package com.zalnovik.dragndroplist;

import android.widget.ListAdapter;

/**
 * One object both supplies the list rows and receives drag-and-drop events.
 */
public interface DragNDropAdapter extends ListAdapter, DragNDropListView.OnItemDragNDropListener{

    /**
     * @return the id of the drag handle view inside a row
     */
    public int getDragHandler();
}
