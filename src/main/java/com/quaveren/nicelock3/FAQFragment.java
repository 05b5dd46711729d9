/*
 * Shows the fixed FAQ string resource in the shared text layout; unlike the changelog fragment it
 * reads nothing from its host activity.
 */
package com.quaveren.nicelock3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/** Frequently asked questions on what the app does. */
public class FAQFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_text, container, false);
        ((TextView) view.findViewById(R.id.fragment_text)).setText(R.string.faq_text);
        return view;
    }
}
