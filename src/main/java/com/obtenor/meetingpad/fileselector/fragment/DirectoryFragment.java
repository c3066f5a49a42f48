/*
 * Wires a list and a horizontal path bar to three lists the fragment owns, then sends every move
 * through show, which refills files and rebuilds crumbs and crumbPaths together so a tap's
 * position can be read straight from either list. open either calls show again for a folder or
 * ends the activity with the chosen file. show touches emptyView, adapter and pathAdapter, so it
 * can only run after onCreateView has set them. setDir must come earlier still, because the view
 * reads dir once when it is built.
 */
package com.obtenor.meetingpad.fileselector.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.obtenor.draw.file.adapter.FileAdapter;

import app.filepicker.adapter.PathAdapter;
import app.filepicker.model.FileItem;
import app.filepicker.scan.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The picker's folder tab: lists a folder (the one setDir gave, else the device's own storage)
 * with its subfolders first. A folder is entered on a tap, the path above the list goes back up,
 * and a tapped file goes back to the host activity as "file_path" and "file_name" with RESULT_OK.
 */
public class DirectoryFragment extends Fragment {

    /**
     * Set by setDir, replaced by the storage root when unusable, then overwritten by every show,
     * so getDir reports the folder on screen.
     */
    private String dir;
    /**
     * Backs FileAdapter; it is cleared and refilled in place, never replaced, so the adapter keeps
     * seeing the same list object.
     */
    private final List<FileItem> files = new ArrayList<>();
    /**
     * Parallel to crumbPaths: entry i is the label of the folder at crumbPaths.get(i), so the two
     * are always rebuilt together.
     */
    private final List<PathAdapter.PathItem> crumbs = new ArrayList<>();
    private final List<String> crumbPaths = new ArrayList<>();
    private FileAdapter adapter;
    private PathAdapter pathAdapter;
    private ImageView emptyView;

    /** The folder to show first; call before the tab is shown. */
    public void setDir(String dir) {
        this.dir = dir;
    }

    public String getDir() {
        return dir;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.file_selector_fragment, container, false);
        ListView listView = root.findViewById(R.id.list_file_selector);
        root.findViewById(R.id.grid_file_selector).setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        emptyView = root.findViewById(R.id.image_empty);
        root.findViewById(R.id.path_select_layout).setVisibility(View.VISIBLE);
        // Finishes without setting a result, so the host gets the activity's default
        // RESULT_CANCELED unless a result was set earlier.
        root.findViewById(R.id.cancel).setOnClickListener(v -> getActivity().finish());

        adapter = new FileAdapter(getContext(), R.layout.item_file_list, files, 0, false);
        listView.setAdapter(adapter);
        // The position indexes files, the same list the adapter draws from.
        listView.setOnItemClickListener((parent, v, position, id) -> open(files.get(position)));

        RecyclerView pathView = root.findViewById(R.id.category_path_select_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        pathView.setLayoutManager(layoutManager);
        pathAdapter = new PathAdapter(crumbs);
        // A crumb tap reloads that ancestor, which also rebuilds the bar with it as the last
        // entry.
        pathAdapter.setOnItemClickListener((v, position) -> show(crumbPaths.get(position)));
        pathView.setAdapter(pathAdapter);

        // A null folder, or one that is not an existing directory, falls back to internal storage.
        if (dir == null || !new File(dir).isDirectory()) {
            dir = FileUtils2.getInnerStorageDir().getAbsolutePath();
        }
        show(dir);
        return root;
    }

    private void open(FileItem item) {
        if (new File(item.getPath()).isDirectory()) {
            show(item.getPath());
            return;
        }
        Activity activity = getActivity();
        // With no host (the fragment is detached) the tap is dropped.
        if (activity == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("file_path", item.getPath());
        intent.putExtra("file_name", item.getName());
        activity.setResult(Activity.RESULT_OK, intent);
        // The same intent also becomes the activity's own, so code that reads getIntent() before
        // the finish sees the choice too.
        activity.setIntent(intent);
        activity.finish();
    }

    /** Lists path and rebuilds the path above the list, from the storage root down. */
    private void show(String path) {
        dir = path;
        files.clear();
        files.addAll(FileUtils2.listFiles(path, FileUtils2.FILENAME_FILTER, false, false));
        emptyView.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();

        String inner = FileUtils2.getInnerStorageDir().getAbsolutePath();
        crumbs.clear();
        crumbPaths.clear();
        // Crumbs start at internal storage when path lies under it; elsewhere only the parent
        // appears above path. With storage /storage/emulated/0 and path /storage/emulated/0/Docs/a
        // the bar reads storage, Docs, a; with /mnt/usb/x it reads usb, x.
        File top = path.startsWith(inner) ? new File(inner) : new File(path).getParentFile();
        List<File> chain = new ArrayList<>();
        for (File f = new File(path); f != null; f = f.getParentFile()) {
            // Prepending while climbing leaves chain ordered from the top down to path; for the
            // file-system root getParentFile() is null, so the loop ends after one entry.
            chain.add(0, f);
            if (f.equals(top)) {
                break;
            }
        }
        for (File f : chain) {
            PathAdapter.PathItem item = new PathAdapter.PathItem();
            item.name = f.getAbsolutePath().equals(inner) ? getString(R.string.inner_storage) : f.getName();
            // Only the crumb whose absolute path equals path as a string is marked, so path must
            // be in absolute form for any crumb to match.
            item.status = f.getAbsolutePath().equals(path) ? 1 : 0;
            crumbs.add(item);
            crumbPaths.add(f.getAbsolutePath());
        }
        pathAdapter.notifyDataSetChanged();
    }
}
