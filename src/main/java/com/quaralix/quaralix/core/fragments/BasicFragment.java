/*
 * Base fragment that inflates the layout a subclass names and, when the fragment attaches, puts
 * the subclass's title in the action bar.
 */
package com.quaralix.quaralix.core.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class BasicFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return View.inflate(getActivity(), getLayout(), null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires an ActionBarActivity. The title is left alone when a subclass opts out
        // through refreshesTitle, when there is no support action bar, or when the title is empty.
        if (refreshesTitle() && isAdded() && ((ActionBarActivity) activity).getSupportActionBar() != null && !getTitle().isEmpty()) {
            ((ActionBarActivity) activity).getSupportActionBar().setTitle(getTitle());
        }
    }

    protected boolean refreshesTitle() {
        return true;
    }

    protected abstract int getLayout();

    public abstract String getTitle();

}
