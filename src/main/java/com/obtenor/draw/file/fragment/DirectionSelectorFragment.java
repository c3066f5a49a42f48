package com.obtenor.draw.file.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The folder picker DirectionSelectorActivity hosts: lists the folders of the current folder
 * (".." goes up, never above SD_DIR); confirm returns the current folder as "currentDir".
 */
public class DirectionSelectorFragment extends Fragment {
    private File currentDir = new File(PanelManager.SD_DIR);
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private TextView dirName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_direction_selector, container, false);
        dirName = view.findViewById(R.id.dir_name);
        ListView list = view.findViewById(R.id.dir_list);
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1, names);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, item, position, id) -> {
            String name = names.get(position);
            showDir("..".equals(name) ? currentDir.getParentFile() : new File(currentDir, name));
        });
        view.findViewById(R.id.dir_confirm).setOnClickListener(v -> {
            Activity activity = requireActivity();
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra("currentDir", currentDir.getPath()));
            activity.finish();
        });
        showDir(currentDir);
        return view;
    }

    private void showDir(File dir) {
        currentDir = dir;
        names.clear();
        if (!dir.getPath().equals(PanelManager.SD_DIR)) {
            names.add("..");
        }
        File[] folders = dir.listFiles(File::isDirectory);
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                names.add(folder.getName());
            }
        }
        dirName.setText(dir.getPath().replace(PanelManager.SD_DIR, getString(R.string.inner_storage)));
        adapter.notifyDataSetChanged();
    }
}
