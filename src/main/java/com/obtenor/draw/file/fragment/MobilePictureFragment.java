/*
 * Lets the user pick an image from the device media list, a browsable folder tree (inner storage
 * and USB volumes), the system picker or the camera, then crops it and hands the result back
 * through a static bitmap before finishing the host activity. Every source ends in handlePath,
 * which decodes the file, swaps the content area for the crop view and sizes that view once layout
 * is done. Pressing insert runs applyCrop on a background thread, which stores the crop in
 * resultBitmap, sets RESULT_OK and finishes. Both tabs share fileInfoList, and type and isGrid
 * decide which FileAdapter is bound to it. currentDir, parentDir and selectorNum drive the
 * breadcrumb bar, and onViewCreated must run before any picker callback because it binds the views
 * these use.
 */
package com.obtenor.draw.file.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.core.os.EnvironmentCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obtenor.draw.R;
import com.obtenor.draw.crop.view.CropImageView;
import com.obtenor.draw.file.adapter.FileAdapter;
import com.obtenor.draw.file.utils.MediaFileTool;
import com.obtenor.draw.views.SvgView;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.utils.BitmapUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import app.filepicker.model.FileItem;
import app.filepicker.adapter.PathAdapter;
import app.filepicker.scan.FileUtils2;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import kr.co.namee.permissiongen.PermissionGen;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MobilePictureFragment extends Fragment {

    /**
     * Request codes let onActivityResult tell the gallery result from the camera result; 18 is
     * passed to PermissionGen and checked again in onRequestPermissionsResult.
     */
    private static final int ACTIVITY_REQUEST_IMAGE = 1;
    private static final int ACTIVITY_REQUEST_CAMERA = 2;
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 18;
    private RelativeLayout mMainView; // 主Layout
    private GridView gridViewPicture;
    private ListView listViewPicture;
    private ImageView tileIcon;
    private ImageView listIcon;//切换两个样式图标

    /**
     * Every FileAdapter is built on this one list and it is never reassigned, so refreshes clear
     * and refill it in place and then call notifyDataSetChanged.
     */
    private List<FileItem> fileInfoList = new ArrayList<FileItem>();
    /**
     * Breadcrumb segments are rebuilt by updateDirRecyclerView, and the breadcrumb click handler
     * reads them back to rebuild a path.
     */
    private List<PathAdapter.PathItem> dirList = new ArrayList<PathAdapter.PathItem>(); // 路径列表

    private RecyclerView mPathListView; // 显示路径列表
    private PathAdapter pathAdapter; // 路径列表的Adapter

    /**
     * Holds either the localized root label, set in onViewCreated, or an absolute directory path;
     * update() lists the files at this value.
     */
    private String currentDir = "Local Device"; // 当前路径
    private String mLocalDevice = "";
    /**
     * USB volume entries, refilled from FileUtils2 each time the root of the folder tab is shown.
     */
    private List<FileItem> fileInfoListUSB = new ArrayList<FileItem>();
    private FileItem fileInfoInner;

    /**
     * Keeps the deepest path reached. When it extends currentDir, updateDirRecyclerView widens
     * currentDir back to it, so the breadcrumbs keep the deeper segments.
     */
    private String parentDir = "Local Device"; // 上级路径

    private String fileInnerPath;
    /**
     * -1 highlights the last breadcrumb segment; any other value highlights the segment at that
     * index.
     */
    private int selectorNum = -1; // 表示选中第几个
    private FileAdapter adapter;
    private ImageView imageView;
    /**
     * Passed to each new FileAdapter: 1 while the picture library tab is shown, 0 while the folder
     * tab is shown.
     */
    private int type = 1;
    private boolean isGrid = true;
    /**
     * Orientation at the moment the gallery or camera is launched, so onActivityResult can request
     * it again on return.
     */
    private boolean portrait = true;

    private MediaFileTool mediaFileTool;
    private View rootView = null;

    private ViewGroup cropImageLayout;
    private ViewGroup cropViewAtionLayout;
    private ViewGroup mContentLayout;
    private CropImageView cropImageView;

    private Uri mCameraUri;
    private String mCameraImagePath;
    /**
     * Chooses between a MediaStore row (Q and later) and an app file shared through FileProvider
     * as the camera's output target.
     */
    private boolean isAndroidQ = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;

    /**
     * Last bitmap given to the crop view, kept so onDestroy can recycle it.
     */
    private Bitmap mBitmap = null;
    /**
     * Static so the cropped image can still be read after the activity finishes; applyCrop
     * recycles any earlier value before replacing it.
     */
    private static Bitmap resultBitmap = null;

    /**
     * Returns the latest crop, or null before any crop and after setResultBitmapNull.
     */
    public static Bitmap getResultBitmap() {
        return resultBitmap;
    }

    /**
     * Drops the reference only and does not recycle the bitmap.
     */
    public static void setResultBitmapNull() {
        resultBitmap = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the tree inflated earlier when the view is recreated; the framework still calls
        // onViewCreated again with it, which rebinds all listeners.
        if (rootView != null)
            return rootView;
        rootView = inflater.inflate(R.layout.mobile_fragment_picture, container, false);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The recycled check prevents recycling twice.
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
        mBitmap = null;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMainView = (RelativeLayout) view.findViewById(R.id.main_view);

        gridViewPicture = (GridView) view.findViewById(R.id.grid_file_selector_picture);
        listViewPicture = (ListView) view.findViewById(R.id.list_file_selector_picture);

        tileIcon = (ImageView) view.findViewById(R.id.pic_icon_tile);
        listIcon = (ImageView) view.findViewById(R.id.pic_icon_list);
        // Grid mode is the initial state, matching isGrid = true and the grid adapter bound below.
        tileIcon.setActivated(true);

        imageView = (ImageView) view.findViewById(R.id.pic_image_empty);

        gridViewPicture.setVisibility(View.VISIBLE);

        view.findViewById(R.id.cancel).setOnClickListener(this::cancel);
        view.findViewById(R.id.use_system).setOnClickListener(this::pickFromSystemGallery);
        view.findViewById(R.id.use_camera).setOnClickListener(this::pickFromCamera);

        // The starting adapter uses type 1 because the picture library tab starts active.
        adapter = new FileAdapter(getContext(), R.layout.mobile_item_file_grid, fileInfoList, 1, isGrid);
        gridViewPicture.setAdapter(adapter);

        View pictureLibraryLayout = view.findViewById(R.id.picture_library_layout);
        View currentDirLayout = view.findViewById(R.id.current_dir_layout);

        // The library tab starts active; the two tab handlers switch these flags and the path bar
        // visibility.
        pictureLibraryLayout.setActivated(true);
        currentDirLayout.setActivated(false);

        pictureLibraryLayout.setOnClickListener(v -> selectPictureLibrary(pictureLibraryLayout, currentDirLayout, view, v));
        currentDirLayout.setOnClickListener(v -> selectCurrentDir(pictureLibraryLayout, currentDirLayout, view, v));

        // Both fields start at the localized root label, which is compared with currentDir to
        // detect the root of the folder tab.
        mLocalDevice = currentDir = getResources().getString(R.string.current_dir);

        // Absolute inner storage path, swapped with the localized inner_storage label in one
        // direction for breadcrumbs and in the other for clicks.
        fileInnerPath = FileUtils2.getInnerStorageDir().getAbsolutePath();

        mPathListView = (RecyclerView) view.findViewById(R.id.category_path_select_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        // Breadcrumbs run horizontally in one row.
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        mPathListView.setLayoutManager(linearLayoutManager);

        pathAdapter = new PathAdapter(dirList);
        mPathListView.setAdapter(pathAdapter);
        // upateMedia returns early until this tool exists, so the media list can only load after
        // this line.
        mediaFileTool = new MediaFileTool(getContext(), 0);
        //设置切换瓦片按钮点击事件
        tileIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGrid = true;
                listIcon.setActivated(false);
                tileIcon.setActivated(true);
                // A new adapter is built because each FileAdapter holds its layout resource; type
                // keeps the current tab's mode.
                adapter = new FileAdapter(getContext(), R.layout.mobile_item_file_grid, fileInfoList, type, isGrid);
                gridViewPicture.setAdapter(adapter);
                gridViewPicture.setVisibility(View.VISIBLE);
                listViewPicture.setVisibility(View.GONE);
            }
        });

        //设置切换列表按钮点击事件
        listIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isGrid = false;
                tileIcon.setActivated(false);
                listIcon.setActivated(true);
                // In list mode this handler uses item_file_list, while showPictureGallery uses
                // file_selector_item_list.
                adapter = new FileAdapter(getContext(), R.layout.item_file_list, fileInfoList, type, isGrid);
                listViewPicture.setAdapter(adapter);
                gridViewPicture.setVisibility(View.GONE);
                listViewPicture.setVisibility(View.VISIBLE);
            }
        });

        pathAdapter.setOnItemClickListener(new PathAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                // Joins segments 0..position with "/": for segments [root, DCIM, Camera] and
                // position 1 the result is "root/DCIM".
                String newDir = ""; // 构建新路径
                for (int i = 0; i <= position; i++) {
                    if (i == position) {
                        newDir += dirList.get(i).name;
                    } else {
                        newDir += dirList.get(i).name + "/";
                    }
                }
                currentDir = newDir;
                // Turns the localized label back into the real path, e.g. "<inner_storage
                // label>/DCIM" becomes fileInnerPath + "/DCIM".
                if (currentDir.contains(getResources().getString(R.string.inner_storage))) {
                    currentDir = newDir.replace(getResources().getString(R.string.inner_storage), fileInnerPath);
                }

                // The root label is not a directory, so clicking it does not reload. Only the file
                // list refreshes here; the breadcrumbs and parentDir stay as they were.
                if (!currentDir.equals(getResources().getString(R.string.current_dir))) {
                    // 路径更新，更新列表
                    update();
                }
            }
        });

        listViewPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                FileItem fileInfo = fileInfoList.get(position);
                if (fileInfo != null) {
                    // Types 0, 1 and 2 count as folders to open (showCategory gives the inner
                    // storage entry type 0); any other type is opened as an image for cropping.
                    if (fileInfo.getType() == 2 || fileInfo.getType() == 0 || fileInfo.getType() == 1) {
                        // 若位置是DIR则切换路径并更新列表
                        currentDir = fileInfo.getPath();
                        // Syncing parentDir and resetting selectorNum makes the breadcrumb rebuild
                        // end at, and highlight, the folder just opened.
                        parentDir = currentDir;
                        selectorNum = -1;

                        // 更新当前fragment
                        update();

                        // 更新路径列表
                        updateDirRecyclerView();
                    } else {
                        handlePath(fileInfo.getPath());
                    }

                }
            }
        });

        gridViewPicture.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same handling as the list view; position indexes the shared fileInfoList.
                FileItem fileInfo = fileInfoList.get(position);
                if (fileInfo != null) {
                    if (fileInfo.getType() == 2 || fileInfo.getType() == 0 || fileInfo.getType() == 1) {
                        // 若位置是DIR则切换路径并更新列表
                        currentDir = fileInfo.getPath();
                        parentDir = currentDir;
                        selectorNum = -1;

                        // 更新当前fragment
                        update();

                        // 更新路径列表
                        updateDirRecyclerView();
                    } else {
                        handlePath(fileInfo.getPath());
                    }

                }
            }
        });

        mContentLayout = (ViewGroup) view.findViewById(R.id.pic_content);

        cropImageLayout = view.findViewById(R.id.cropImage_layout);
        cropImageView = view.findViewById(R.id.cropImageView);
        // The crop window starts in full-frame mode, the same state enableFullscreenCrop restores.
        cropImageView.setFullscreen(true);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent and attached straight to the activity's content via
        // addContentView, so this action bar sits outside the fragment's own view tree.
        ViewGroup layoutCropAction = (ViewGroup) inflater.inflate(R.layout.corp_view_action_layout, null);
        ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        cropViewAtionLayout = layoutCropAction;
        getActivity().addContentView(cropViewAtionLayout, params);
        // CropImageView gets the action bar, and handlePath makes it visible when an image is
        // shown.
        cropImageView.setActionLayout(cropViewAtionLayout);

        View fullscreen = cropViewAtionLayout.findViewById(R.id.ic_fullscreen);
        fullscreen.setOnClickListener(this::enableFullscreenCrop);

        SvgView svgView = cropViewAtionLayout.findViewById(R.id.crop_type);
        svgView.setVisibility(View.VISIBLE);
        // Switching the crop shape also shows or hides the fullscreen button, so it receives both
        // views.
        svgView.setOnClickListener(clicked -> toggleCropShape(fullscreen, svgView, clicked));

        SvgView cornerView = cropViewAtionLayout.findViewById(R.id.ic_corner);
        cornerView.setOnClickListener(clicked -> toggleRoundCorner(cornerView, clicked));

        cropViewAtionLayout.findViewById(R.id.insert_to_note).setOnClickListener(this::insertToNote);
        cropViewAtionLayout.findViewById(R.id.cancel).setOnClickListener(this::cancelCrop);

        //更新当前文件路径下的媒体文件
        upateMedia();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the camera request is handled; permission is checked once more through
        // ContextCompat before the camera opens.
        if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    openCamera();
                }
            } else {
                Toast.makeText(getContext(), R.string.no_camera_permission, Toast.LENGTH_LONG).show();
            }
        }

    }

    private void cancel(View view) {
        // Finishes without setting a result.
        getActivity().finish();
    }

    private void pickFromSystemGallery(View view) {
        // Records orientation so onActivityResult can request it again if it changed while the
        // picker was in front.
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            portrait=true;
        }else{
            portrait=false;
        }
        XLog.dbg("portait::: "+portrait);
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, ACTIVITY_REQUEST_IMAGE);
    }

    /*
      启动相机，需要先请求CAMERA权限
     */
    private void pickFromCamera(View view) {
        // Same orientation capture as the gallery path, before the permission check may show a
        // dialog.
        if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
            portrait=true;
        }else{
            portrait=false;
        }
        XLog.dbg("portait::: "+portrait);
        checkPermissionAndCamera();
    }

    private void checkPermissionAndCamera() {
        int hasCameraPermission = ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.CAMERA);
        // Opens the camera at once when permission is already held; otherwise the grant arrives in
        // onRequestPermissionsResult.
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            //有调起相机拍照。
            openCamera();
        } else {
            //没有权限，申请权限。
            PermissionGen permissionRequest = PermissionGen.with(this);
            // Request code 18 routes the result to the PERMISSION_CAMERA_REQUEST_CODE branch.
            permissionRequest.addRequestCode(PERMISSION_CAMERA_REQUEST_CODE);
            permissionRequest.permissions(Manifest.permission.CAMERA);
            permissionRequest.request();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ACTIVITY_REQUEST_IMAGE) {
            if (resultCode == Activity.RESULT_OK) {
               FragmentActivity activity = getActivity();
                if (activity != null) {
                    // When the current orientation differs from the one saved at launch, the saved
                    // one is requested, e.g. launched in landscape and returned in portrait gives
                    // SCREEN_ORIENTATION_LANDSCAPE; a requested orientation stays fixed
                    // afterwards.
                    if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
                        if(!portrait){
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }
                    }else{
                        if(portrait){
                            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                        }

                    }

                }
                // The content Uri is resolved to a file path; handlePath ignores a null path.
                Uri uri = data.getData();
                handlePath(Utils.getContentPath(getContext(), uri));
            }
        }else if(requestCode == ACTIVITY_REQUEST_CAMERA){

            FragmentActivity activity = getActivity();
            if (activity != null) {
                // Restores the orientation the same way as the gallery branch, and does so whether
                // or not the capture succeeded.
                if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT){
                    if(!portrait){
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    }
                }else{
                    if(portrait){
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                    }

                }

            }

            if(resultCode == Activity.RESULT_OK){
                String path;
                // On Q the photo lives in the MediaStore row from createImageUri, so the Uri is
                // resolved to a file path first.
                if(isAndroidQ && mCameraUri!=null){
                    path = Utils.getContentPath(getContext(), mCameraUri);//转换uri为真实的文件路径
                    if (path == null) {

                        return;
                    }
                    // handlePath decodes the bitmap synchronously, so the file can be removed
                    // right after. The delete, media rescan and row removal keep the photo out of
                    // the gallery.
                    handlePath(path);
                    new File(path).delete();
                    Utils.updateMediaContents(getContext(),path);
                    getContext().getContentResolver().delete(mCameraUri, null,null);
                }else{
                    // Before Q the target is the file made by createImageFile; it is deleted after
                    // decoding because the crop works from the in-memory bitmap.
                    handlePath(mCameraImagePath);
                    if(mCameraImagePath!=null){
                        new File(mCameraImagePath).delete();
                    }
                }
            }else if(isAndroidQ && mCameraUri!=null){
                // A cancelled capture on Q leaves an empty row from createImageUri, which is
                // removed here.
                getContext().getContentResolver().delete(mCameraUri, null,null);
            }

        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 更新媒体文件数据
     */
    public void upateMedia() {
        // Called before onViewCreated, the tool is still null, so nothing loads.
        if (mediaFileTool == null) {
            return;
        }

        // getMediaFileList runs on a new thread and its list is delivered on the main thread,
        // where the shared list is replaced.
        Observable.create(new ObservableOnSubscribe<List<FileItem>>() {
            @Override
            public void subscribe(ObservableEmitter<List<FileItem>> emitter) throws Exception {
                emitter.onNext(mediaFileTool.getMediaFileList());
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<FileItem>>() {
                    @Override
                    public void accept(List<FileItem> mediaList) throws Exception {
                        fileInfoList.clear();
                        // An empty result shows the placeholder image; an error in loading shows
                        // it as well.
                        if (mediaList.size() != 0) {
                            fileInfoList.addAll(mediaList);
                            imageView.setVisibility(View.GONE);
                        } else {
                            imageView.setVisibility(View.VISIBLE);
                        }

                        Log.d("paint", "update media");
                        // adapter is whichever FileAdapter is bound at that moment, so the refresh
                        // reaches the visible view.
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }, throwable -> imageView.setVisibility(View.VISIBLE));
    }

    // 主分类选择图片库
    private void selectPictureLibrary(View btn, View vv, View view, View v) {
        // btn is the library tab and vv the folder tab; view is the fragment root, used to find
        // the path bar, which this tab hides.
        btn.setActivated(true);
        vv.setActivated(false);

        View view2 = view.findViewById(R.id.path_select_layout);
        view2.setVisibility(View.GONE);
        showPictureGallery();
    }

    // 显示图库
    private void showPictureGallery() {
        // Cleared first so the new adapter starts empty until the asynchronous media load fills
        // the list.
        fileInfoList.clear();
        gridViewPicture.setVisibility(isGrid ? View.VISIBLE : View.GONE);
        listViewPicture.setVisibility(isGrid ? View.GONE : View.VISIBLE);
        type = 1;
        if (isGrid) {
            adapter = new FileAdapter(getContext(), R.layout.mobile_item_file_grid, fileInfoList, type, isGrid);
            gridViewPicture.setAdapter(adapter);
        } else {
            adapter = new FileAdapter(getContext(), R.layout.file_selector_item_list, fileInfoList, type, isGrid);
            listViewPicture.setAdapter(adapter);
        }
        upateMedia();

    }


    private void selectCurrentDir(View btn, View vv, View view, View v) {
        // Mirrors selectPictureLibrary: the folder tab becomes active and the path bar is shown.
        btn.setActivated(false);
        vv.setActivated(true);

        View view2 = view.findViewById(R.id.path_select_layout);
        view2.setVisibility(View.VISIBLE);
        showCategory();
    }

    private void showCategory() {
        // Type 0 marks the folder tab for the adapters built below.
        type = 0;
        fileInfoList.clear();
        gridViewPicture.setVisibility(isGrid ? View.VISIBLE : View.GONE);
        listViewPicture.setVisibility(isGrid ? View.GONE : View.VISIBLE);

        fileInfoList.clear();

        if (isGrid) {
            adapter = new FileAdapter(getContext(), R.layout.mobile_item_file_grid, fileInfoList, type, isGrid);
            gridViewPicture.setAdapter(adapter);
        } else {
            adapter = new FileAdapter(getContext(), R.layout.item_file_list, fileInfoList, type, isGrid);
            listViewPicture.setAdapter(adapter);
        }

        // At the root, the list shows an inner storage entry and then each USB volume; inside a
        // folder, that folder's files are reloaded.
        if (currentDir.equals(getResources().getString(R.string.current_dir))) {
            fileInfoInner = new FileItem();
            if (!fileInnerPath.equals("")) {
                fileInfoInner.setType(0);
                fileInfoInner.setName(getResources().getString(R.string.inner_storage));
                fileInfoInner.setPath(fileInnerPath);
            }
            fileInfoList.add(fileInfoInner);
            fileInfoListUSB.clear();
            fileInfoListUSB.addAll(FileUtils2.getUsbStorageList(getContext()));
            fileInfoList.addAll(fileInfoListUSB);
            adapter.notifyDataSetChanged();

            // Rebuilds the breadcrumbs so they show only the root segment.
            updateDirRecyclerView();
        } else {
            update();
        }

    }

    private void enableFullscreenCrop(View view) {
        // Returns to full-frame mode and resets the crop window, then redraws.
        cropImageView.setFullscreen(true);
        cropImageView.initCropWindow();
        cropImageView.invalidate();
    }

    private void toggleCropShape(View fullscreen, SvgView svgView, View view) {
        // Flips between path and rectangle crop; in path mode the fullscreen button is hidden and
        // the icon switches between two drawables.
        boolean isPathCrop = !cropImageView.isClipPath();
        cropImageView.setClipPath(isPathCrop);
        if (cropImageView.isClipPath()) {
            fullscreen.setVisibility(View.GONE);
            svgView.setVectorDrawable(R.drawable.ic_crop_rect);
        } else {
            svgView.setVectorDrawable(R.drawable.ic_crop_path);
            fullscreen.setVisibility(View.VISIBLE);
        }
    }

    private void toggleRoundCorner(SvgView svgView, View view) {
        // Flips rounded corners and shows the matching icon.
        cropImageView.setRoundCorner(!cropImageView.isRoundCorner());
        if (cropImageView.isRoundCorner()) {
            svgView.setVectorDrawable(R.drawable.ic_corner_right);
        } else {
            svgView.setVectorDrawable(R.drawable.ic_round);
        }
    }

    private void insertToNote(View v) {
        // The view is hidden at once, and the crop runs off the UI thread through applyCrop, which
        // finishes the activity.
        cropImageView.setVisibility(View.GONE);
        Utils.runInNewThread(this::applyCrop);
    }
    private void cancelCrop(View v) {
        // Finishes without a result, the same as the cancel button.
        getActivity().finish();
    }

    // 按当前路径重新加载文件列表
    private void update() {
        // Lists entries of type 1 in currentDir through FileUtils2.
        fileInfoList.clear();
        fileInfoList.addAll(getFileInfoList(1));

        if (fileInfoList.size() != 0) {
            imageView.setVisibility(View.GONE);
        } else {
            imageView.setVisibility(View.VISIBLE);
        }

        Log.d("paint", "## " + fileInfoList.size());

        // Refreshes the files and the breadcrumb highlight but does not rebuild dirList;
        // updateDirRecyclerView does that.
        adapter.notifyDataSetChanged();

        pathAdapter.notifyDataSetChanged();
    }

    private void updateDirRecyclerView() {
        // E.g. parentDir "/a/b/c" and currentDir "/a/b": it contains "/a/b/", so currentDir
        // becomes "/a/b/c". With currentDir "/x", parentDir becomes "/x".
        if (parentDir.contains(currentDir + "/")) {
            // 若parentDir包含currentDir,则选中currentDir
            currentDir = parentDir;
        } else {
            // 若parentDir不包含currentDir,则选中parentDir
            parentDir = currentDir;
        }
        dirList.clear();

        String[] strDirArray;
        // E.g. fileInnerPath + "/DCIM" becomes "<inner_storage label>/DCIM" and splits into two
        // segments; a path outside inner storage starts with "/", so its first segment is empty.
        if (currentDir.contains(fileInnerPath)) {
            strDirArray = currentDir.replace(fileInnerPath, getResources().getString(R.string.inner_storage)).split("/");
        } else {
            strDirArray = currentDir.split("/");
        }
        for (int i = 0; i < strDirArray.length; i++) {
            PathAdapter.PathItem path = new PathAdapter.PathItem();
            path.name = strDirArray[i];
            path.status = 0;
            // With -1 only the last segment gets status 1; otherwise the segment at selectorNum
            // does.
            if (-1 == selectorNum) {
                if (i == strDirArray.length - 1) {
                    // 若selectorNum=-1,则选中列表最后一个
                    path.status = 1;
                    selectorNum = -1;
                }
            } else {
                if (i == selectorNum) {
                    // 若selectorNum!=-1，则选中对应位置的item
                    path.status = 1;
                }
            }
            dirList.add(path);
        }
        // Scrolls to the end so the deepest segment stays visible.
        if (dirList.size() > 1) {
            mPathListView.smoothScrollToPosition(dirList.size() - 1);
        }

        pathAdapter.notifyDataSetChanged();
    }


    // 得到当前路径下指定类型的文件信息列表
    private List<FileItem> getFileInfoList(int fileType) {
        // fileType is passed straight to FileUtils2.listFiles together with currentDir.
        return FileUtils2.listFiles(currentDir, fileType);
    }

    private void handlePath(String path){
        if(path == null){
            return;
        }
        // Decodes on the calling thread with bounds of 2048 by 2048 passed to BitmapUtils; the
        // result may be null and is still handed to the view.
        Bitmap bitmap = BitmapUtils.getBitmapFromFile(path, 2048, 2048, 0f);
        // Hides the file lists and shows the crop view and its action bar.
        cropViewAtionLayout.setVisibility(View.VISIBLE);
        mContentLayout.setVisibility(View.GONE);
        cropImageLayout.setVisibility(View.VISIBLE);
        cropImageView.setImageBitmap(bitmap);

        // The view has no real size until layout, so sizing waits for the next global layout. The
        // listener removes itself first so it runs only once.
        cropViewAtionLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                cropViewAtionLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // Stored so onDestroy can recycle it.
                mBitmap = bitmap;
                adjustCropImageToSize(bitmap);
            }
        });
    }

    private void adjustCropImageToSize(Bitmap bm) {
        if (bm != null) {
            ViewGroup.LayoutParams layoutParams = cropImageView.getLayoutParams();
            // The cast requires cropImageView's parent to be a RelativeLayout.
            RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) layoutParams;
            // The axis with the larger scale factor limits the fit. E.g. bitmap 2000x1000 in a
            // 1000x800 view: byw 2, byh 1.25, so the size becomes 1000x500, matching the bitmap's
            // aspect ratio.
            float byw = (float) bm.getWidth() / cropImageView.getWidth();
            float byh = (float) bm.getHeight() / cropImageView.getHeight();
            if (byw > byh) {
                layoutParams1.width = cropImageView.getWidth();
                layoutParams1.height = (int) ((float) bm.getHeight() / byw);
            } else {
                layoutParams1.width = (int) ((float) bm.getWidth() / byh);
                layoutParams1.height = cropImageView.getHeight();
            }
            cropImageView.setLayoutParams(layoutParams1);
        }
    }

    /*
    启动相机
     */
    private void openCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 判断是否有可处理拍照的应用
        if (intent.resolveActivity(getContext().getPackageManager()) != null) {
            Uri photoUri = null;
            XLog.dbg("anQ: "+isAndroidQ);
            if (isAndroidQ) {
                // 适配android 10
                photoUri = createImageUri();
            } else {

                File photoFile = null;
                try {
                    photoFile = createImageFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (photoFile != null) {
                    // The path is kept before launch because onActivityResult reads and deletes it
                    // before Q.
                    mCameraImagePath = photoFile.getAbsolutePath();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        photoUri = FileProvider.getUriForFile(getContext(),
                                getContext().getPackageName() + ".fileprovider",
                                photoFile);
                    } else {
                        photoUri = Uri.fromFile(photoFile);
                    }
                }
            }

            // Set even when null or pre-Q; onActivityResult only uses it together with isAndroidQ.
            mCameraUri = photoUri;
            XLog.dbg("uri: "+photoUri);
            if (photoUri != null) {
                XLog.dbg("start");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                // Lets the camera app write into the Uri it receives.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(intent, ACTIVITY_REQUEST_CAMERA);
            }
        }
    }

    /*
      创建图片地址uri,用于保存拍照后的照片 Android 10以后使用这种方法
     */
    private Uri createImageUri() {
        // Inserts an empty row into external images and returns its content Uri, or null if the
        // insert fails; both branches do the same insert.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED)) {
            return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        } else {
            return getContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        }
    }

    /*
      创建保存图片的文件
     */
    private File createImageFile() throws IOException {
        // Names the file from the current time with the yyyyMMdd_HHmmss pattern and no extension.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // App-specific external pictures folder, created if missing.
        File pictureDirectory = getContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!pictureDirectory.exists()) {
            pictureDirectory.mkdir();
        }
        File tempFile = new File(pictureDirectory, timeStamp);
        // Returns null when that storage is not mounted, and openCamera then does not launch the
        // camera.
        String state = EnvironmentCompat.getStorageState(tempFile);
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        return tempFile;
    }

    private void applyCrop(Object object) throws Exception{
        // Crops on the background thread, while clearing the view is posted to the UI thread.
        Bitmap path = cropImageView.getCroppedImage();
        Utils.runInUIThread(v -> clearCropImage(v));
        // Recycles the previous static result before replacing it, so a caller must not keep using
        // an older bitmap.
        if(resultBitmap!=null && !resultBitmap.isRecycled()){
            resultBitmap.recycle();
        }
        resultBitmap = path;
        // The result intent carries no data; the caller fetches the image with getResultBitmap.
        Intent intent = new Intent();
        getActivity().setResult(Activity.RESULT_OK, intent);
        getActivity().setIntent(intent);
        getActivity().finish();
    }

    private void clearCropImage(Object object) throws Exception {
        // Removes the image from the crop view once the crop is taken.
        cropImageView.setImageDrawable(null);
    }

    /**
     * Writes the bitmap as a PNG named by time under Image.tempImageDir and returns the path, or
     * null if writing fails.
     */
    public String saveBitmap(Bitmap bitmap) {
        Long tsLong = System.currentTimeMillis();
        Date date = new Date(tsLong);
        // Pattern parts k (hour 1-24) and s (unpadded seconds) give one name per second, so two
        // saves in the same second write to the same file.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd-k-mm-s");
        String timeFormat = simpleDateFormat.format(date);
        String dirPath = Image.tempImageDir + "/" + timeFormat + ".png";

        File file = new File(dirPath);
        try {
            if (!file.exists()) {
                // Creates the temp directory chain before the file is created.
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            FileOutputStream fos = new FileOutputStream(file);
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
            fos.close();
            return dirPath;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return null;
    }
}
