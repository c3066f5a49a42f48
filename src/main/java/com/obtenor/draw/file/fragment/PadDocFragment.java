/*
 * Lets the user pick a document in one of two modes: a library mode filled in the background by
 * MediaFileTool, and a directory mode that browses from a root entry listing inner storage and USB
 * volumes. Both modes share one fileInfoList and one breadcrumb dirList. Any way of choosing a
 * file (a list or grid tap, or the system picker through onActivityResult) ends in handlePath,
 * which returns file_path and file_name to the host activity only if the file exists. baseType (4
 * or 6, set through setType) chooses both the MediaFileTool category and the file type used for
 * directory listings.
 */
package com.obtenor.draw.file.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import com.obtenor.draw.file.utils.MediaFileTool;
import com.obtenor.paint.utils.Utils;

import app.filepicker.adapter.PathAdapter;
import app.filepicker.model.FileItem;
import app.filepicker.scan.FileUtils2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PadDocFragment extends Fragment {

    /**
     * Request code checked in onActivityResult, so only results from openSystemFilePicker are
     * handled there.
     */
    private static final int ACTIVITY_REQUEST_PDF = 1;
    private List<FileItem> fileInfoList = new ArrayList<>();
    private List<PathAdapter.PathItem> dirList = new ArrayList<>();
    private RecyclerView mPathListView;
    private PathAdapter pathAdapter;
    private GridView gridViewDoc;
    private ListView listViewDoc;
    private FileAdapter adapter;
    private ImageView imageView;
    private ImageView tile, list;
    private String currentDir = "Local Device";
    private String mLocalDevice = "";
    private List<FileItem> fileInfoListUSB = new ArrayList<>();
    private FileItem fileInfoInner;
    private String fileInnerPath;
    private String parentDir = "Local Device";
    private int selectorNum = -1;
    /**
     * Passed to each new FileAdapter; showCategory resets it to 0, and showDocGallery sets it to
     * baseType.
     */
    private int type = 4;
    /**
     * Only 4 or 6 can be stored, because setType ignores other values. The choice is read when
     * mediaFileTool is created in onViewCreated and again on each update, so setType must be
     * called before the view is created to affect both.
     */
    private int baseType = 4;

    private MediaFileTool mediaFileTool;


    private boolean isGrid = false;

    /**
     * Asks the platform for content of type application/pdf; the chosen Uri comes back in
     * onActivityResult.
     */
    private void openSystemFilePicker(View v) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/pdf");
        startActivityForResult(intent, ACTIVITY_REQUEST_PDF);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (requestCode == ACTIVITY_REQUEST_PDF && resultCode == Activity.RESULT_OK) {
            // The content Uri is turned into a file path by Utils.getContentPath; handlePath then
            // drops a null or nonexistent path, and the picker stays open.
            Uri result = data.getData();
            String path = Utils.getContentPath(getContext(), result);
            handlePath(path);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pad_doc, container, false);

        listViewDoc = rootView.findViewById(R.id.list_file_selector_doc);
        gridViewDoc = rootView.findViewById(R.id.grid_file_selector_doc);

        tile = rootView.findViewById(R.id.doc_icon_tile);
        list = rootView.findViewById(R.id.doc_icon_list);
        imageView = rootView.findViewById(R.id.doc_image_empty);

        // Like the list listener below, this builds a new adapter over the same fileInfoList and
        // toggles the views. The views are found by id again rather than through gridViewDoc and
        // listViewDoc, but they are the same two views.
        tile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGrid = true;
                list.setActivated(false);
                tile.setActivated(true);
                adapter = new FileAdapter(getContext(), R.layout.mobile_item_file_grid, fileInfoList, type, true);
                gridViewDoc.setAdapter(adapter);
                rootView.findViewById(R.id.grid_file_selector_doc).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.list_file_selector_doc).setVisibility(View.GONE);
            }
        });

        rootView.findViewById(R.id.use_system).setOnClickListener(this::openSystemFilePicker);

        list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGrid = false;
                tile.setActivated(false);
                list.setActivated(true);
                adapter = new FileAdapter(getContext(), R.layout.item_file_list, fileInfoList, type, false);
                listViewDoc.setAdapter(adapter);
                rootView.findViewById(R.id.grid_file_selector_doc).setVisibility(View.GONE);
                rootView.findViewById(R.id.list_file_selector_doc).setVisibility(View.VISIBLE);
            }
        });
        // Starts in list mode with the grid hidden.
        tile.setActivated(false);
        list.setActivated(true);
        rootView.findViewById(R.id.grid_file_selector_doc).setVisibility(View.GONE);
        rootView.findViewById(R.id.list_file_selector_doc).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.cancel).setOnClickListener(this::onCancelClick);

        View docLibraryLayout = rootView.findViewById(R.id.doc_library_layout);
        View currDirLayout = rootView.findViewById(R.id.current_dir_layout);
        docLibraryLayout.setActivated(true);
        currDirLayout.setActivated(false);
        docLibraryLayout.setOnClickListener(v -> onLibraryClick(docLibraryLayout, currDirLayout, rootView, v));
        currDirLayout.setOnClickListener(v -> onCurrentDirClick(docLibraryLayout, currDirLayout, rootView, v));

        mLocalDevice = currentDir = getResources().getString(R.string.current_dir);

        fileInnerPath = FileUtils2.getInnerStorageDir().getAbsolutePath();

        mPathListView = rootView.findViewById(R.id.category_path_select_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPathListView.setLayoutManager(linearLayoutManager);
        pathAdapter = new PathAdapter(dirList);
        mPathListView.setAdapter(pathAdapter);

        // Directory mode is the initial mode: its tab is marked active and the breadcrumb bar is
        // shown. The library tab activation set above is undone here.
        docLibraryLayout.setActivated(false);
        currDirLayout.setActivated(true);
        rootView.findViewById(R.id.path_select_layout).setVisibility(View.VISIBLE);

        // The first listing is built in refreshAfterDelay through Utils.runInUIThread with the
        // value 200, instead of being called directly here.
        Utils.runInUIThread(200, o -> refreshAfterDelay(o));

        return rootView;
    }

    /**
     * A null path, or a path with no file behind it, returns without finishing, so the user can
     * choose again. Otherwise the absolute path and the file name go back as RESULT_OK, and the
     * same intent is set on the activity.
     */
    private void handlePath(String path) {
        if (path == null) {
            return;
        }

        File file = new File(path);
        if (!file.exists()) {
            return;
        }

        Intent intent = new Intent();
        intent.putExtra("file_path", file.getAbsolutePath());
        intent.putExtra("file_name", file.getName());
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().setIntent(intent);
        getActivity().finish();
    }

    private void onCancelClick(View v) {
        getActivity().finish();
    }

    private void onLibraryClick(View docLibraryLayout, View currDirLayout, View rootView, View v) {
        docLibraryLayout.setActivated(true);
        currDirLayout.setActivated(false);
        // Library mode has no directory path, so the breadcrumb bar is hidden before the media
        // list loads.
        rootView.findViewById(R.id.path_select_layout).setVisibility(View.GONE);
        showDocGallery();
    }

    private void onCurrentDirClick(View docLibraryLayout, View currDirLayout, View rootView, View v) {
        docLibraryLayout.setActivated(false);
        currDirLayout.setActivated(true);
        rootView.findViewById(R.id.path_select_layout).setVisibility(View.VISIBLE);

        showCategory();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A baseType of 6 selects MediaFileTool category 5; any other value selects 3.
        if (baseType == 6) {
            mediaFileTool = new MediaFileTool(getContext(), 5);
        } else {
            mediaFileTool = new MediaFileTool(getContext(), 3);
        }

        pathAdapter.setOnItemClickListener(new PathAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Joins breadcrumb segments 0..position with "/", then swaps the inner_storage
                // label for fileInnerPath. For example, with [L, Download] and position 1,
                // currentDir becomes fileInnerPath + "/Download". Tapping the root segment does
                // not refresh the list.
                String result = "";
                for (int i = 0; i <= position; i++) {
                    if (i == position) {
                        result = result + dirList.get(i).name;
                    } else {
                        result = result + dirList.get(i).name + "/";
                    }
                }
                currentDir = result;
                if (currentDir.contains(getResources().getString(R.string.inner_storage))) {
                    currentDir = result.replace(getResources().getString(R.string.inner_storage), fileInnerPath);
                }
                if (!currentDir.equals(getResources().getString(R.string.current_dir)))
                    update();
            }
        });

        listViewDoc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                FileItem file = fileInfoList.get(position);
                if (file != null) {
                    // Types 0, 1 and 2 are descended into, which also works for items listed in
                    // library mode. Any other type is offered to handlePath as the chosen file.
                    if (file.getType() == 2 || file.getType() == 0 || file.getType() == 1) {
                        parentDir = currentDir = file.getPath();
                        selectorNum = -1;
                        update();
                        updateDirRecyclerView();
                    } else {
                        handlePath(file.getPath());
                    }
                }
            }
        });

        //网格项的点击监听
        gridViewDoc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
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
                        handlePath(file.getPath());
                    }
                }
            }
        });
    }

    /**
     * 获取文件信息
     */
    private List<FileItem> getFileInfoList(int fileType) {
        // Lists currentDir keeping only files of fileType; update passes 7 when baseType is 6 and
        // 4 otherwise.
        List<FileItem> files = FileUtils2.listFilesByType(currentDir, fileType, false);
        return files;
    }

    /**
     * Switches to the directory view with type 0. At the root label, this shows the inner storage
     * entry followed by the USB entries from FileUtils2.listUsbFiles and rebuilds the breadcrumb;
     * elsewhere it relists currentDir.
     */
    private void showCategory() {
        type = 0;
        fileInfoList.clear();
        gridViewDoc.setVisibility(isGrid ? View.VISIBLE : View.GONE);
        listViewDoc.setVisibility(isGrid ? View.GONE : View.VISIBLE);
        fileInfoList.clear();
        if (isGrid) {
            adapter = new FileAdapter(getContext(), R.layout.mobile_item_file_grid, fileInfoList, 0, isGrid);
            gridViewDoc.setAdapter(adapter);
        } else {
            adapter = new FileAdapter(getContext(), R.layout.item_file_list, fileInfoList, 0, isGrid);
            listViewDoc.setAdapter(adapter);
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
            fileInfoListUSB.addAll(FileUtils2.listUsbFiles(getContext()));
            fileInfoList.addAll(fileInfoListUSB);
            adapter.notifyDataSetChanged();
            updateDirRecyclerView();
        } else {
            update();
        }
    }

    /**
     * Library mode uses baseType as the adapter type and file_selector_item_list as its list
     * layout, unlike the item_file_list used in directory mode. The list is cleared right away,
     * and upateMedia fills it asynchronously.
     */
    private void showDocGallery() {
        fileInfoList.clear();
        gridViewDoc.setVisibility(isGrid ? View.VISIBLE : View.GONE);
        listViewDoc.setVisibility(isGrid ? View.GONE : View.VISIBLE);
        type = baseType;
        if (isGrid) {
            adapter = new FileAdapter(getContext(), R.layout.mobile_item_file_grid, fileInfoList, baseType, isGrid);
            gridViewDoc.setAdapter(adapter);
        } else {
            adapter = new FileAdapter(getContext(), R.layout.file_selector_item_list, fileInfoList, baseType, isGrid);
            listViewDoc.setAdapter(adapter);
        }
        upateMedia();
    }

    private void update() {
        fileInfoList.clear();
        // Directory listings follow baseType: 6 maps to file type 7, and anything else to 4.
        if (baseType == 6) {
            fileInfoList.addAll(getFileInfoList(7));
        } else {
            fileInfoList.addAll(getFileInfoList(4));
        }
        if (fileInfoList.size() != 0)
            imageView.setVisibility(View.GONE);
        else
            imageView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        pathAdapter.notifyDataSetChanged();
    }

    private void updateDirRecyclerView() {
        // When currentDir is an ancestor of parentDir (for example "/x" inside "/x/y/"), the
        // deeper parentDir is kept as currentDir; otherwise parentDir is set to currentDir.
        if (parentDir.contains(currentDir + "/")) {
            currentDir = parentDir;
        } else {
            parentDir = currentDir;
        }
        dirList.clear();
        String[] split;
        // The inner storage prefix is shown as the inner_storage label, so "<inner>/Docs" becomes
        // two segments, the label and Docs. Other absolute paths start with an empty segment from
        // the leading "/".
        if (currentDir.contains(fileInnerPath)) {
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

        // Scrolls to the last segment once the breadcrumb has more than one segment.
        if (dirList.size() > 1) {
            mPathListView.smoothScrollToPosition(dirList.size() - 1);
        }
        pathAdapter.notifyDataSetChanged();
    }

    /**
     * Any value other than 4 or 6 is ignored, so baseType keeps its previous value (4 by default).
     */
    public void setType(int type) {
        if (type == 4 || type == 6) {
            baseType = type;
        }
    }

    /**
     * MediaFileTool.getMediaFileList runs on a new thread, and its result is applied on the main
     * thread, where it replaces fileInfoList and toggles the empty image. An error only shows the
     * empty image. The adapter null check covers a result that arrives before any adapter exists.
     */
    public void upateMedia() {
        io.reactivex.Observable.<List>create((emitter) -> {
            emitter.onNext(mediaFileTool.getMediaFileList());
            emitter.onComplete();
        }).subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(files -> {
                    fileInfoList.clear();
                    if (files.size() != 0) {
                        fileInfoList.addAll(files);
                        imageView.setVisibility(View.GONE);
                    } else imageView.setVisibility(View.VISIBLE);
                    if (adapter != null) adapter.notifyDataSetChanged();
                }, throwable -> imageView.setVisibility(View.VISIBLE));
    }

    /**
     * Target of the callback scheduled in onCreateView; it builds the initial directory-mode
     * listing.
     */
    private void refreshAfterDelay(Object o) throws Exception {
        showCategory();
    }
}
