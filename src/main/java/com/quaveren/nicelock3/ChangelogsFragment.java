/*
 * Builds one text block of changelogs from the module list MainActivity holds, and shows it in the
 * shared text layout that FAQFragment also uses.
 */
package com.quaveren.nicelock3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The changelogs of the listed modules: name, latest version, update date and changelog of each
 * module that has one.
 */
public class ChangelogsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        StringBuilder changelogs = new StringBuilder();
        // The cast ties this fragment to a MainActivity host. The list is read only here, so a
        // later change to it shows when the view is created again.
        for (AppDB app : ((MainActivity) requireActivity()).getAppsDB()) {
            if (!app.getChangeLog().isEmpty()) {
                // Each entry is a header line, the changelog and a blank line; for example, a
                // module with version 2.5, date "-" and changelog "Faster" gives "Zeta Module 2.5
                // (-)", then "Faster". The trim at the end drops the last entry's newlines, and
                // with no changelogs the text is empty.
                changelogs.append(app.getName()).append(' ').append(app.getLatestVersion())
                        .append(" (").append(app.getUpdateDate()).append(")\n")
                        .append(app.getChangeLog()).append("\n\n");
            }
        }
        ((TextView) view.findViewById(R.id.fragment_text)).setText(changelogs.toString().trim());
        return view;
    }
}
