package com.quaveren.nicelock3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;

/**
 * Notification settings: a row per module with its topic subscription. Tapping a row flips it,
 * and the choice saved here stops MainActivity from subscribing every module by itself.
 */
public class NotificationsFragment extends Fragment {
    private ListView notifListView;
    private ArrayList<AppDB> apps = new ArrayList<>();
    private ListAdapter_notif notifAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);
        notifListView = view.findViewById(R.id.notif_listview);
        notifListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                AppDB app = apps.get(position);
                boolean subscribe = !app.getSubscribeStatus();
                // The same topic name as MainActivity.subscribeAllApps builds.
                String topic = app.getName().replace(" ", "").replace("+", "") + getString(R.string.notification_sub_langSuffix);
                if (subscribe) {
                    FirebaseMessaging.getInstance().subscribeToTopic(topic);
                } else {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
                }
                app.setSubscribeStatus(subscribe);
                requireActivity().getPreferences(Context.MODE_PRIVATE).edit()
                        .putBoolean(app.getName() + "_sub", subscribe)
                        .putBoolean("notification_subs_savedbyuser", true)
                        .apply();
                notifAdapter.notifyDataSetChanged();
            }
        });
        UpdateFragmentListview();
        return view;
    }

    /**
     * Reloads the modules and their saved subscriptions. Does nothing while the fragment shows no
     * list, as on an instance that was never attached.
     */
    public void UpdateFragmentListview() {
        if (notifListView == null || getActivity() == null) {
            return;
        }
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        apps = ((MainActivity) getActivity()).getAppsDB();
        for (AppDB app : apps) {
            app.setSubscribeStatus(prefs.getBoolean(app.getName() + "_sub", false));
        }
        notifAdapter = new ListAdapter_notif(getActivity(), apps);
        notifListView.setAdapter(notifAdapter);
    }
}
