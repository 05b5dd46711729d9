/*
 * Binds a list of AppDB entries to rows of the a10supitem layout, each row showing a name, an icon
 * and a two-line support text. The constructor keeps the caller's list itself rather than a copy,
 * so values written while binding reach the caller's items. View types equal positions, so the
 * list view only recycles a row back into the same position.
 */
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

public class ListAdapter_a11 extends BaseAdapter{

    /**
     * Replaced by the constructor's list; its size drives getCount and every lookup in getView.
     */
    ArrayList<AppDB> apps2 = new ArrayList<>();
    Context context;

    public ListAdapter_a11(Context context, ArrayList<AppDB> apps2){
        this.context = context;
        this.apps2 = apps2;
    }

    @Override
    public int getCount() {
        return apps2.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself as an Integer, not the AppDB entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {

        // Each position is its own type, so types run from 0 to count minus one: with five items
        // the types are 0 to 4 and getViewTypeCount returns 5.
        return position;
    }

    @Override
    public int getViewTypeCount() {

        // At least one, as a list view refuses an adapter with no view types.
        return Math.max(1, getCount());
    }

    private static class ViewHolder {
        TextView txtName;
        ImageView icon;
        TextView supStat;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;


        // Inflates and caches the child views only for a fresh row; a recycled row brings its
        // ViewHolder back through its tag.
        if (convertView == null){
            holder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.a10supitem, parent, false);
            holder.txtName = convertView.findViewById(R.id.aNameNotif);
            holder.icon = convertView.findViewById(R.id.appIconNotif);
            holder.supStat = convertView.findViewById(R.id.supStat);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }

        holder.txtName.setText(apps2.get(position).getName());

        // These Samsung packages take over the support info of the item at index 3
        if (apps2.get(position).getA11support() == null
                && apps2.get(position).getModuleStatus11() == null
                && apps2.get(position).getPackageName().matches("com.android.samsung.icebox" +
                "|com.android.samsung.batteryusage|com.samsung.android.statsd|com.samsung.android.appbooster")
                && apps2.size() > 3){

            // Reads index 3, so a shorter list keeps the item's own values. The copy is written
            // into the shared item, so later binds skip this branch.
            apps2.get(position).setA11support(apps2.get(3).getA11support());
            apps2.get(position).setModuleStatus11(apps2.get(3).getModuleStatus11());

        }

        holder.supStat.setText("Android 11 Support: " + apps2.get(position).getA11support()
                + "\n" + apps2.get(position).getModuleStatus11());




        // Loads a remote icon when a URL is set, showing the cloud drawable until it arrives;
        // otherwise the entry's local image resource is used.
        if (apps2.get(position).getDrawableURL() != null) {
            Picasso.get()
                    .load(apps2.get(position).getDrawableURL())
                    .placeholder(R.drawable.cloud)
                    .into(holder.icon);
        } else {
            holder.icon.setImageResource(apps2.get(position).getImage());

        }


        return convertView;
    }
}
