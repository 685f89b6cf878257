/*
 * Implements the counting and lookup part of BaseAdapter over a List that is never copied, so
 * getCount and getItem always read its current contents. add and clean change that same list
 * without notifying. Callers call notifyDataSetChanged afterwards, and subclasses supply only
 * getView.
 */
package com.zenrotro.xtravel.ui.adapter;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over the caller's own list, kept by reference: the caller may change the list and only
 * call notifyDataSetChanged. Subclasses write getView.
 */
public abstract class BaseListAdapter<T> extends BaseAdapter {

    // Private and not called "list": subclasses declared inside activities read their
    // enclosing class's own "list" field.
    private final List<T> mData;

    public BaseListAdapter(List<T> data) {
        mData = data;
    }

    public List<T> getData() {
        return mData;
    }

    public void add(T item) {
        mData.add(item);
    }

    public void clean() {
        mData.clear();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids follow positions, so an item's id changes when items before it are inserted or
        // removed. BaseAdapter's hasStableIds is left at false.
        return position;
    }
}
