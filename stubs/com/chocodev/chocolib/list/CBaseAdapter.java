// Stand-in for chocolib's CBaseAdapter (com.chocodev.chocolib.list), a library no registry serves:
// a list adapter over a copy of the given items that builds each row from the view class (through
// its (Context) constructor) and binds the item to it.
package com.chocodev.chocolib.list;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class CBaseAdapter<M, V extends BindableView<M>> extends BaseAdapter {

    private final Class<V> viewClass;
    private final List<M> items = new ArrayList<>();

    public CBaseAdapter(Class<M> modelClass, Class<V> viewClass, List<M> items) {
        this.viewClass = viewClass;
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public void addItems(List<M> newItems) {
        if (newItems != null) {
            items.addAll(newItems);
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        V view;
        if (viewClass.isInstance(convertView)) {
            view = (V) convertView;
        } else {
            try {
                view = viewClass.getConstructor(android.content.Context.class).newInstance(parent.getContext());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + viewClass.getName(), e);
            }
        }
        view.bind(items.get(position), position, items.size());
        return view;
    }
}
