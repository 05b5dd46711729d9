package com.quaveren.nicelock3;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Three parallel arrays indexed by position. values sets the count, so images and isInstalled must
 * be at least as long, or getView throws ArrayIndexOutOfBoundsException.
 */
public class ListAdapter extends BaseAdapter {
    Context context;
    private final int[] images;
    private final boolean[] isInstalled;
    private final String[] values;

    public ListAdapter(Context context, String[] values, int[] images, boolean[] isInstalled) {
        this.context = context;
        this.values = values;
        this.images = images;
        this.isInstalled = isInstalled;
    }

    public int getCount() {
        return this.values.length;
    }

    /**
     * Returns the position itself, not a data item; the item id equals the position.
     */
    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        View rowView;
        // Inflates only when no recycled view is offered. Recycled rows carry their ViewHolder in
        // the tag, so the lookups run once per row view.
        if (view == null) {
            holder = new ViewHolder();
            rowView = LayoutInflater.from(this.context).inflate(R.layout.single_list_item, viewGroup, false);
            holder.txtName = rowView.findViewById(R.id.aNametxt);
            holder.icon = rowView.findViewById(R.id.appIconIV);
            holder.installStat = rowView.findViewById(R.id.aIsInstalled);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            rowView = view;
        }
        holder.txtName.setText(this.values[position]);
        holder.icon.setImageResource(this.images[position]);
        // Both branches set text and colour, so a recycled row never keeps the previous row's
        // status.
        if (this.isInstalled[position]) {
            holder.installStat.setText(this.context.getString(R.string.module_is_installed));
            holder.installStat.setTextColor(Color.parseColor("#0091EA"));
        } else {
            holder.installStat.setText(this.context.getString(R.string.module_is_not_installed));
            holder.installStat.setTextColor(Color.RED);
        }
        return rowView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView installStat;
        TextView txtName;
    }
}
