package com.quaveren.nicelock3;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * Adapter over AppDB entries. The list is held by reference, so changes to it show only after
 * notifyDataSetChanged or updateData.
 */
public class ListAdapter2 extends BaseAdapter {
    ArrayList<AppDB> apps = new ArrayList<>();
    Context context;
    private ModuleClickListener listener;

    public ListAdapter2(Context context, ArrayList<AppDB> apps, ModuleClickListener listener) {
        this.context = context;
        this.apps = apps;
        this.listener = listener;
    }

    public int getCount() {
        return this.apps.size();
    }

    public Object getItem(int i) {
        return i;
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        View rowView;
        if (view == null) {
            holder = new ViewHolder();
            rowView = LayoutInflater.from(this.context).inflate(R.layout.single_list_item, viewGroup, false);
            holder.txtName = rowView.findViewById(R.id.aNametxt);
            // The icon id here is appIconV; single_list_item must contain it, or the image calls
            // below throw NullPointerException.
            holder.icon = rowView.findViewById(R.id.appIconV);
            holder.installStat = rowView.findViewById(R.id.aIsInstalled);
            holder.infoButton = rowView.findViewById(R.id.info_detail_button);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
            rowView = view;
        }
        holder.txtName.setText(this.apps.get(position).getName());
        // A remote icon takes precedence over the resource id; the cloud drawable shows while it
        // loads.
        if (this.apps.get(position).getDrawableURL() != null) {
            Picasso.get().load(this.apps.get(position).getDrawableURL()).placeholder(R.drawable.cloud).into(holder.icon);
        } else {
            // Cancels any Picasso load still bound to this recycled ImageView, so it cannot later
            // overwrite the resource image set next.
            Picasso.get().cancelRequest(holder.icon);
            holder.icon.setImageResource(this.apps.get(position).getImage());
        }
        // The two conditions are complementary, so exactly one status is always applied.
        if (this.apps.get(position).install_status) {
            holder.installStat.setText(this.context.getString(R.string.module_is_installed));
            holder.installStat.setTextColor(Color.parseColor("#0091EA"));
        } else if (!this.apps.get(position).getInstall_status()) {
            holder.installStat.setText(this.context.getString(R.string.module_is_not_installed));
            holder.installStat.setTextColor(Color.RED);
        }
        // A non-null infoText overrides the install status text and colour set just above.
        if (this.apps.get(position).getInfoText() != null) {
            holder.installStat.setText(this.apps.get(position).getInfoText());
            holder.installStat.setTextColor(ContextCompat.getColor(this.context, R.color.update_available));
        }
        // The entry is captured and the listener replaced on every bind, so a recycled row reports
        // its current entry.
        final AppDB currentApp = this.apps.get(position);
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ListAdapter2.this.listener.onModuleClick(currentApp, rowView);
            }
        });
        return rowView;
    }

    /**
     * Replaces the reference rather than copying it; the caller keeps sharing the new list.
     */
    public void updateData(ArrayList<AppDB> newApps) {
        this.apps = newApps;
        notifyDataSetChanged();
    }

    public interface ModuleClickListener {
        void onModuleClick(AppDB appDB, View view);
    }

    private static class ViewHolder {
        ImageView icon;
        MaterialButton infoButton;
        TextView installStat;
        TextView txtName;
    }
}
