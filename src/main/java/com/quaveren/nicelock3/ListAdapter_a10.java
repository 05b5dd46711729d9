package com.quaveren.nicelock3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Read-only list of support status per entry, with no click handling.
 */
public class ListAdapter_a10 extends BaseAdapter {
    ArrayList<AppDB> apps2 = new ArrayList<>();
    Context context;

    public ListAdapter_a10(Context context, ArrayList<AppDB> apps2) {
        this.context = context;
        this.apps2 = apps2;
    }

    public int getCount() {
        return this.apps2.size();
    }

    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }

    /**
     * Each position is its own view type, so a row is only ever recycled into the same position.
     * getViewTypeCount must therefore match getCount, and be at least one for an empty list.
     */
    public int getItemViewType(int position) {
        return position;
    }

    public int getViewTypeCount() {
        return Math.max(1, getCount());
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        View rowView;
        if (view == null) {
            holder = new ViewHolder();
            rowView = LayoutInflater.from(this.context).inflate(R.layout.a10supitem, viewGroup, false);
            holder.txtName = rowView.findViewById(R.id.aNameNotif);
            holder.icon = rowView.findViewById(R.id.appIconNotif);
            holder.supStat = rowView.findViewById(R.id.supStat);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            rowView = view;
        }
        holder.txtName.setText(this.apps2.get(position).getName());
        // These system packages inherit the support status of the first entry when they have none of their own
        if (this.apps2.get(position).getA10support() == null && this.apps2.get(position).getModuleStatus() == null && this.apps2.get(position).getPackageName().matches("com.android.samsung.icebox|com.android.samsung.batteryusage|com.samsung.android.statsd|com.samsung.android.appbooster")) {
            // Writes into the shared AppDB, so the inherited values persist beyond this row and
            // are seen by every later bind.
            this.apps2.get(position).setA10support(this.apps2.get(0).getA10support());
            this.apps2.get(position).setModuleStatus(this.apps2.get(0).getModuleStatus());
        }
        // Example: a10support "Yes" and moduleStatus "Stable" show "Android 10 Support: Yes" with
        // "Stable" on a second line. A null field prints as "null".
        holder.supStat.setText("Android 10 Support: " + this.apps2.get(position).getA10support() + "\n" + this.apps2.get(position).getModuleStatus());
        if (this.apps2.get(position).getDrawableURL() != null) {
            Picasso.get().load(this.apps2.get(position).getDrawableURL()).placeholder(R.drawable.cloud).into(holder.icon);
        } else {
            holder.icon.setImageResource(this.apps2.get(position).getImage());
        }
        return rowView;
    }

    private static class ViewHolder {
        ImageView icon;
        TextView supStat;
        TextView txtName;
    }
}
