/*
 * Binds AppDB entries to rows of the notiffragment_list_item layout, each with a name, an icon and
 * a checkbox showing the entry's subscribe status. Rows are split into two view types by that
 * status, so a recycled row is only reused for an entry with the same status. The constructor
 * keeps the caller's list itself, and each row caches its child views in a ViewHolder stored as
 * the row's tag.
 */
package com.quaveren.nicelock3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ListAdapter_notif extends BaseAdapter {

    ArrayList<AppDB> apps2 = new ArrayList<>();
    Context context;

    public ListAdapter_notif(Context context, ArrayList<AppDB> apps2){
        this.context = context;
        this.apps2 = apps2;
    }

    @Override
    public int getCount() {
        return apps2.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the AppDB entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Type values must stay between 0 and getViewTypeCount minus one, hence 0 and 1 with a count
     * of 2.
     */
    private static final int TYPE_CHECKED = 0;
    private static final int TYPE_UNCHECKED = 1;

    @Override
    public int getItemViewType(int position) {

        if (apps2.get(position).getSubscribeStatus()) {
            return TYPE_CHECKED;
        } else {
            return TYPE_UNCHECKED;
        }
    }

    @Override
    public int getViewTypeCount() {

        return 2;
    }

    private static class ViewHolder {
        TextView txtName;
        ImageView icon;
        CheckBox checkbox;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null){
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.notiffragment_list_item, parent, false);
            holder.txtName = convertView.findViewById(R.id.aNameNotif);
            holder.icon = convertView.findViewById(R.id.appIconNotif);
            holder.checkbox = convertView.findViewById(R.id.checkBoxNotif);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtName.setText(apps2.get(position).getName());
        // Set on every bind, because a recycled row still holds the previous entry's check state.
        holder.checkbox.setChecked(apps2.get(position).getSubscribeStatus());

        if (apps2.get(position).getDrawableURL() != null) {
            Picasso.get()
                    .load(apps2.get(position).getDrawableURL())
                    .placeholder(R.drawable.cloud)
                    .into(holder.icon);
        } else {
            // Drops any Picasso load still pending for this recycled ImageView, so an earlier
            // entry's remote icon cannot land over the local image set on the next line.
            Picasso.get().cancelRequest(holder.icon);
            holder.icon.setImageResource(apps2.get(position).getImage());

        }


        return convertView;
    }
}
