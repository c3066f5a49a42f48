/*
 * Hosts a PathSelectFragment as a screen's content. onCreate inflates the layout, commits a new
 * fragment into the container view and then makes that container visible.
 */
package com.obtenor.meetingpad.fileselector.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtenor.meetingpad.fileselector.fragment.PathSelectFragment;

import app.resources2.ids.LayoutIds;
import app.resources2.ViewIds;

public class PathSelectorActivity extends AppCompatActivity {

    private PathSelectFragment selectFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_path_select);

        selectFragment = new PathSelectFragment();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // replace removes any fragment the container already holds, so recreating the activity
        // leaves a single fragment instead of stacking a new one over a restored one.
        ft.replace(ViewIds.fragment, selectFragment);
        ft.commit();

        findViewById(ViewIds.fragment).setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }
}
