/*
 * Lets the user pick a file by browsing storage, starting from a root entry that lists inner
 * storage and USB volumes. Tapping an item of type 0, 1 or 2 makes its path the new currentDir,
 * relists it into fileInfoList and rebuilds the breadcrumb row (dirList shown through
 * pathAdapter); tapping any other item hands its path and name back to the host activity and
 * finishes it. fileInfoList is shared with whichever FileAdapter is current, so every refresh
 * clears and refills it in place, then notifies. onCreateView must run before onViewCreated,
 * because the listeners and the first showCategory call use the views and adapters it creates.
 */
package com.obtenor.draw.file.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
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

import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

public class FileFragment extends Fragment {

    /**
     * Filled and cleared in place, never replaced, because every FileAdapter built here holds this
     * same list and only sees changes after notifyDataSetChanged.
     */
    private List<FileItem> fileInfoList = new ArrayList<>();
    /**
     * Breadcrumb segments behind pathAdapter; updateDirRecyclerView clears and rebuilds them from
     * currentDir.
     */
    private List<PathAdapter.PathItem> dirList = new ArrayList<>();
    private RecyclerView mPathListView;
    private PathAdapter pathAdapter;
    private GridView gridViewNc;
    private ListView listViewNc;
    private FileAdapter adapter;
    private ImageView imageView;
    private ImageView tile, list;
    /**
     * Holds either the root label (reset in onCreateView to the current_dir string resource) or an
     * absolute path; showCategory compares against that label to decide between the root listing
     * and a directory listing.
     */
    private String currentDir = "Local Device";
    private String mLocalDevice = "";
    private List<FileItem> fileInfoListUSB = new ArrayList<>();
    private FileItem fileInfoInner;
    /**
     * Absolute inner storage path; in the breadcrumb this prefix is shown as the inner_storage
     * label, and onPathItemClick swaps the label back to this path.
     */
    private String fileInnerPath;
    /**
     * Deepest path reached on the current branch, so that updateDirRecyclerView can keep the
     * longer breadcrumb when currentDir is one of its ancestors.
     */
    private String parentDir = "Local Device";
    /**
     * -1 makes updateDirRecyclerView highlight the last breadcrumb segment; any other value
     * highlights the segment at that index.
     */
    private int selectorNum = -1;
    private int type = 0;

    private boolean isGrid = true;

    /**
     * Applied on every directory listing in getFileInfoList, so a filter set through
     * setFilenameFilter takes effect on the next update.
     */
    private FilenameFilter filenameFilter = FileUtils2.FILENAME_FILTER;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.file_selector_fragment, container, false);

        gridViewNc =  rootView.findViewById(R.id.grid_file_selector);
        listViewNc = rootView.findViewById(R.id.list_file_selector);

        tile = rootView.findViewById(R.id.icon_tile);
        list = rootView.findViewById(R.id.icon_list);
        tile.setActivated(true);

        imageView = rootView.findViewById(R.id.image_empty);
        gridViewNc.setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);

        // The fragment opens in list mode: the adapter uses item_file_list with isGrid false, and
        // the grid made visible above is hidden again a few lines below.
        isGrid = false;

        tile.setActivated(false);
        list.setActivated(true);
        adapter = new FileAdapter(getContext(), R.layout.item_file_list, fileInfoList,type, isGrid);
        listViewNc.setAdapter(adapter);
        gridViewNc.setVisibility(View.GONE);
        listViewNc.setVisibility(View.VISIBLE);

        View currDirLayout = rootView.findViewById(R.id.current_dir_layout);
        currDirLayout.setActivated(true);
        currDirLayout.setOnClickListener(v -> onCurrentDirClick(rootView, v));

        // The root label comes from resources, so the equality checks in showCategory and
        // onPathItemClick compare against the same string that currentDir holds at the root.
        mLocalDevice = currentDir = getResources().getString(R.string.current_dir);

        fileInnerPath = FileUtils2.getInnerStorageDir().getAbsolutePath();

        mPathListView = rootView.findViewById(R.id.category_path_select_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Horizontal, so the breadcrumb segments read left to right like a path.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPathListView.setLayoutManager(linearLayoutManager);
        pathAdapter = new PathAdapter(dirList);
        mPathListView.setAdapter(pathAdapter);

        return rootView;
    }

    private void onCancelClick(View v) {
        getActivity().finish();
    }

    private void onCurrentDirClick(View rootView, View v) {
        rootView.findViewById(R.id.path_select_layout).setVisibility(View.VISIBLE);

        showCategory();

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Switching layout builds a new FileAdapter over the same fileInfoList, so no relisting is
        // needed; it is stored in adapter so that later notifyDataSetChanged calls reach the
        // visible view.
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGrid = true;
                list.setActivated(false);
                tile.setActivated(true);
                adapter = new FileAdapter(getContext(), R.layout.mobile_item_file_grid, fileInfoList,type,true);
                gridViewNc.setAdapter(adapter);
                gridViewNc.setVisibility(View.VISIBLE);
                listViewNc.setVisibility(View.GONE);
            }
        });
        list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGrid = false;
                tile.setActivated(false);
                list.setActivated(true);
                adapter = new FileAdapter(getContext(), R.layout.item_file_list, fileInfoList, type, false);
                listViewNc.setAdapter(adapter);
                gridViewNc.setVisibility(View.GONE);
                listViewNc.setVisibility(View.VISIBLE);
            }
        });

        pathAdapter.setOnItemClickListener((v, position) -> onPathItemClick(v, position));

        //列表项的点击监听
        listViewNc.setOnItemClickListener((parent, v, position, id) -> onFileItemClick(parent, v, position, id));
        // Grid taps follow the same rules as onFileItemClick.
        gridViewNc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                FileItem file = fileInfoList.get(position);
                if (file != null){
                    if (file.getType() == 2 || file.getType() == 0 || file.getType() == 1) {
                        parentDir = currentDir = file.getPath();
                        selectorNum = -1;
                        update();
                        updateDirRecyclerView();
                    } else {
                        Intent intent = new Intent();
                        intent.putExtra("file_path", fileInfoList.get(position).getPath());
                        intent.putExtra("file_name", fileInfoList.get(position).getName());
                        getActivity().setResult(Activity.RESULT_OK, intent);
                        getActivity().setIntent(intent);
                        getActivity().finish();
                    }
                }
            }
        });

        // Builds the first listing only after the click listeners are attached; at this point
        // currentDir is still the root label, so this shows the storage roots.
        showCategory();
    }

    /**
     * Rebuilds a path from the breadcrumb segments 0..position joined by "/". For example, with
     * segments [L, DCIM, Camera], where L is the inner_storage label, and position 1, result is
     * "L/DCIM"; L is then replaced with fileInnerPath. Only the file list is refreshed here, and
     * dirList keeps all its segments.
     */
    private void onPathItemClick(View v, int position) {
        String result = "";
        for (int i = 0; i <= position; i++) {
            if (i == position) {
                result = result + dirList.get(i).name;
            } else {
                result = result + dirList.get(i).name + "/" ;
            }
        }
        currentDir = result;
        if (currentDir.contains(getResources().getString(R.string.inner_storage))) {
            currentDir = currentDir.replace(getResources().getString(R.string.inner_storage), fileInnerPath);
        }
        // Tapping the root segment leaves the current listing on screen, because update cannot
        // list the root label as a directory.
        if (!currentDir.equals(getResources().getString(R.string.current_dir)))
            update();
    }

    private void onFileItemClick(AdapterView parent, View v, int position, long id) {
        FileItem file = fileInfoList.get(position);
        if (file != null){
            // Types 0, 1 and 2 are descended into. parentDir is set to the same path so
            // updateDirRecyclerView starts a fresh branch, and selectorNum -1 highlights its last
            // segment.
            if (file.getType() == 2 || file.getType() == 0 || file.getType() == 1) {
                parentDir = currentDir = file.getPath();
                selectorNum = -1;
                update();
                updateDirRecyclerView();
            } else {
                // Any other type ends the picker: the extras file_path and file_name go back as
                // RESULT_OK, and the same intent is also set as the activity's own intent.
                Intent intent = new Intent();
                intent.putExtra("file_path", fileInfoList.get(position).getPath());
                intent.putExtra("file_name", fileInfoList.get(position).getName());
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().setIntent(intent);
                getActivity().finish();
            }
        }
    }

    /**
     * 获取文件信息
     */
    private List<FileItem> getFileInfoList() {
        List<FileItem> files = FileUtils2.listFiles(currentDir, filenameFilter, false, false);

        return files;
    }

    /**
     * Resets type to 0 and builds a fresh adapter for the current layout mode before filling the
     * list. At the root, this shows one inner storage entry followed by whatever
     * FileUtils2.listUsbFiles returns; elsewhere it relists currentDir.
     */
    private void showCategory() {
        type = 0;
        fileInfoList.clear();
        gridViewNc.setVisibility(isGrid ? View.VISIBLE : View.GONE);
        listViewNc.setVisibility(isGrid ? View.GONE : View.VISIBLE);
        fileInfoList.clear();
        if (isGrid) {
            adapter = new FileAdapter(getContext(), R.layout.mobile_item_file_grid, fileInfoList, 0, isGrid);
            gridViewNc.setAdapter(adapter);
        } else {
            adapter = new FileAdapter(getContext(), R.layout.item_file_list, fileInfoList, 0, isGrid);
            listViewNc.setAdapter(adapter);
        }
        if (currentDir.equals(getResources().getString(R.string.current_dir))) {
            fileInfoInner = new FileItem();
            if (!fileInnerPath.equals("")) {
                fileInfoInner.setType(0);
                fileInfoInner.setName(getResources().getString(R.string.inner_storage));
                fileInfoInner.setPath(fileInnerPath);
            }
            fileInfoList.add(fileInfoInner);
            fileInfoListUSB.clear();
            // fileInfoListUSB is kept as its own copy of the USB entries, and its contents are
            // then appended after the inner storage item.
            fileInfoListUSB.addAll(FileUtils2.listUsbFiles(getContext()));
            fileInfoList.addAll(fileInfoListUSB);
            adapter.notifyDataSetChanged();
            updateDirRecyclerView();
        } else {
            update();
        }
    }

    private void update() {
        fileInfoList.clear();
        fileInfoList.addAll(getFileInfoList());
        // The empty-state image is toggled only here; the root branch of showCategory leaves it as
        // it is.
        if (fileInfoList.size() != 0)
            imageView.setVisibility(View.GONE);
        else
            imageView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        // pathAdapter is notified as well, so the highlight in the breadcrumb row is redrawn along
        // with the file list.
        pathAdapter.notifyDataSetChanged();
    }

    private void updateDirRecyclerView() {
        // If currentDir is an ancestor of parentDir, the deeper path is kept. For example,
        // parentDir "/a/b/c" and currentDir "/a/b" gives currentDir "/a/b/c"; otherwise parentDir
        // follows currentDir.
        if (parentDir.contains(currentDir + "/")) {
            currentDir = parentDir;
        }else {
            parentDir = currentDir;
        }
        dirList.clear();
        String[] split;
        // With fileInnerPath "/storage/emulated/0" and currentDir "/storage/emulated/0/DCIM", the
        // string splits as "L/DCIM" into [L, DCIM], where L is the inner_storage label. A path
        // outside inner storage that starts with "/" splits with a leading empty segment.
        if (currentDir.contains(fileInnerPath)){
            String path = currentDir.replace(fileInnerPath, getResources().getString(R.string.inner_storage));
            split = path.split("/");
        } else {
            split = currentDir.split("/");
        }
        for (int i = 0; i < split.length; i++) {
            PathAdapter.PathItem item = new PathAdapter.PathItem();
            item.name = split[i];
            item.status = 0;
            // 未指定选中层级时，高亮最后一级目录
            if (-1 == selectorNum) {
                if (i == split.length - 1) {
                    item.status = 1;
                    selectorNum = -1;
                }
            } else {
                if (i == selectorNum) {
                    item.status = 1;
                }
            }

            dirList.add(item);
        }

        // Keeps the newest, rightmost segment in view once the row has more than one segment.
        if (dirList.size() > 1) {
            mPathListView.smoothScrollToPosition(dirList.size() - 1);
        }

        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Returns this so it can be chained when the fragment is created; it replaces the default
     * FileUtils2.FILENAME_FILTER.
     */
    public FileFragment setFilenameFilter(FilenameFilter filenameFilter) {
        this.filenameFilter = filenameFilter;
        return this;
    }
}
