/*
 * Builds its whole layout in code and drives it from one piece of state, currentDir: a path line,
 * a folder list that fills the remaining height, and cancel and confirm buttons. setCurrentDir
 * refreshes the path line and the names list that the ArrayAdapter shows. Tapping ".." or a folder
 * name calls it with the parent or child folder. Both buttons end the host through finish, which
 * does nothing once the fragment is detached.
 */
package com.obtenor.draw.file.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.obtenor.draw.R;

import app.filepicker.scan.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Folder picker shown by DirectionSelectorActivity. It starts at the inner storage, lists the
 * sub-folders of the current folder ("..", first, goes up, never above the inner storage), and on
 * confirm hands the current folder back to the host as the "currentDir" extra with RESULT_OK.
 * Cancel finishes the host with RESULT_CANCELED.
 */
public class DirectionSelectorFragment extends Fragment {
    /**
     * Placed first in the list for every folder except the root.
     */
    private static final String PARENT = "..";

    private final File root = FileUtils2.getInnerStorageDir();
    private File currentDir = root;
    /**
     * The adapter shares this list: setCurrentDir edits it in place and then notifies, so it must
     * never be replaced.
     */
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView pathView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(inflater.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundResource(R.color.base_background_color);

        pathView = new TextView(inflater.getContext());
        pathView.setId(android.R.id.title);
        layout.addView(pathView);

        ListView listView = new ListView(inflater.getContext());
        listView.setId(android.R.id.list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String name = names.get(position);
            // The position indexes names, which matches the adapter's rows because both share the
            // list. A null parent or a vanished folder is ignored by setCurrentDir.
            setCurrentDir(PARENT.equals(name) ? currentDir.getParentFile() : new File(currentDir, name));
        });
        // A height of 0 with weight 1 lets the list take the space left by the path line and the
        // buttons.
        layout.addView(listView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        LinearLayout buttons = new LinearLayout(inflater.getContext());
        Button cancel = new Button(inflater.getContext());
        cancel.setId(android.R.id.button2);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(v -> finish(Activity.RESULT_CANCELED, null));
        buttons.addView(cancel);
        Button confirm = new Button(inflater.getContext());
        confirm.setId(android.R.id.button1);
        confirm.setText(R.string.confirm);
        confirm.setOnClickListener(v -> finish(Activity.RESULT_OK,
                new Intent().putExtra("currentDir", currentDir.getAbsolutePath())));
        buttons.addView(confirm);
        layout.addView(buttons);

        // Runs last because it needs pathView and adapter to exist.
        setCurrentDir(root);
        return layout;
    }

    /** Shows dir's sub-folders (hidden ones left out, sorted by name); dir must be a folder. */
    private void setCurrentDir(File dir) {
        // Null or a path that is no longer a folder leaves the current state unchanged.
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        currentDir = dir;
        String shown = dir.getAbsolutePath();
        String rootPath = root.getAbsolutePath();
        // A path under the root shows the inner_storage label plus the remainder: with root /r,
        // /r/Pictures shows as the label followed by "/Pictures".
        pathView.setText(shown.startsWith(rootPath)
                ? getString(R.string.inner_storage) + shown.substring(rootPath.length()) : shown);
        names.clear();
        // Compared as absolute files, so the root itself gets no ".." entry.
        if (!dir.getAbsoluteFile().equals(root.getAbsoluteFile())) {
            names.add(PARENT);
        }
        // Keeps folders whose names FileUtils2.FILENAME_FILTER accepts; listFiles returns null for
        // an unreadable folder, leaving at most "..".
        File[] folders = dir.listFiles(f -> f.isDirectory() && FileUtils2.FILENAME_FILTER.accept(dir, f.getName()));
        if (folders != null) {
            List<String> sub = new ArrayList<>();
            for (File f : folders) {
                sub.add(f.getName());
            }
            // Sorting ignores case, so "b" falls between "A" and "C"; ".." stays first because it
            // was added before.
            sub.sort(String.CASE_INSENSITIVE_ORDER);
            names.addAll(sub);
        }
        adapter.notifyDataSetChanged();
    }

    private void finish(int resultCode, Intent data) {
        Activity activity = getActivity();
        if (activity != null) {
            activity.setResult(resultCode, data);
            activity.finish();
        }
    }
}
