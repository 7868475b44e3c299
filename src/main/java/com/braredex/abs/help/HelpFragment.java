/*
 * Shows one of three help pages, chosen by the string that newInstance stores in the arguments.
 */
package com.braredex.abs.help;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.braredex.abs.R;

public class HelpFragment extends Fragment {

    static HelpFragment newInstance(String content) {
        HelpFragment f = new HelpFragment();
        Bundle b = new Bundle();
        b.putCharSequence("title", content);
        f.setArguments(b);
        return f;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // "refresh" and "search" get their own layouts, and any other value, "sorting" included,
        // gets the sorting page. A fragment created without newInstance has no arguments and
        // throws here.
        return getArguments().getString("title").equals("refresh") ? inflater.inflate(R.layout.fragment_refresh, container, false):getArguments().getString("title").equals("search") ?
                inflater.inflate(R.layout.fragment_search, container, false): inflater.inflate(R.layout.fragment_sorting, container, false);
    }
}
