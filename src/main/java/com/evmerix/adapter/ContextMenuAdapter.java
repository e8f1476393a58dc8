/*
 * Supplies context-menu rows. Each row is an icon and a label taken from the ContextMenuItem at
 * the same position in the list given to the constructor. A row's child views are looked up once
 * and cached in a ViewHolder stored as the view's tag, so recycled rows skip the findViewById
 * lookups.
 */
package com.evmerix.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evmerix.R;
import com.evmerix.customviews.ContextMenuItem;

import java.util.List;

public class ContextMenuAdapter extends BaseAdapter {

    Context context;
    LayoutInflater inflater;
    List<ContextMenuItem> items;

    public ContextMenuAdapter(Context context, List<ContextMenuItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        // holder pattern
        ViewHolder holder = null;

        if (view == null) {
            // The inflater is fetched only when a fresh row is needed, and it stays in the field
            // afterwards.
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.context_menu_item_layout, parent, false);
            holder.icon = (ImageView) view.findViewById(R.id.id_item_imageview);
            holder.label = (TextView) view.findViewById(R.id.id_item_textview);
            // The else branch reads this tagged holder back when the list hands in a recycled row.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Both the icon and the label are set on every bind, so a recycled row never keeps the
        // previous item's icon or label.
        holder.icon.setImageDrawable(items.get(position).getDrawable());
        holder.label.setText(items.get(position).getText());

        return view;
    }

    static class ViewHolder {
        protected ImageView icon;
        protected TextView label;
    }
}
