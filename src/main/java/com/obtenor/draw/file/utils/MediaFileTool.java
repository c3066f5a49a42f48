/*
 * Builds a list of FileItem entries for one media category fixed at construction. Pictures, audio,
 * video, office documents and PDFs come from MediaStore queries, while ncc notes come from walking
 * note folders under each storage volume that StorageHelper reports. getMediaFileList picks the
 * query by mediaType, copies each cursor row into a FileItem whose size field receives the file's
 * last-modified time, and sorts the list newest first. The static BRAND value, shared by all
 * instances, names an extra folder that is searched for notes.
 */
package com.obtenor.draw.file.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.provider.MediaStore;

import app.filepicker.model.FileItem;
import app.filepicker.scan.StorageHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaFileTool {

    public static final int MEDIA_TYPE_PICTURE = 0;
    public static final int MEDIA_TYPE_MUSIC = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    public static final int MEDIA_TYPE_DOC = 3;
    public static final int MEDIA_TYPE_NCC = 4;
    public static final int MEDIA_TYPE_PDF = 5;

    private Context context;
    private int mediaType;
    private StorageManager mStorageManager;
    /**
     * Static and shared by every instance: besides the fixed note folder, a second folder with
     * this name under each volume root is searched for ncc files, unless the name equals note.
     */
    public static String BRAND = "note";

    public MediaFileTool(Context context, int mediaType){
        this.context = context;
        this.mediaType = mediaType;
    }

    /**
     * Depth-first walk that appends every regular file whose name ends in .ncc (case-sensitive)
     * under path, recursing into subdirectories; only name and path are set on each item, not type
     * or size. Missing or unreadable directories are skipped silently.
     */
    private void addNoteFile(File path, final List<FileItem> arrayList) {
        if (!path.exists() || !path.canRead())
            return;
        File[] files = path.listFiles();
        // listFiles returns null when path is not a directory or cannot be listed, so both null
        // and an empty folder end this branch of the walk.
        if (files == null || files.length == 0)
            return;
        for (File file : files) {
            if (file.isDirectory()) {
                addNoteFile(file, arrayList);
            } else {
                String name = file.getName();
                if (name.endsWith(".ncc")) {
                    FileItem item = new FileItem();
                    item.setName(name);
                    item.setPath(file.getAbsolutePath());
                    arrayList.add(item);
                }
            }
        }
    }

    /**
     * Changes the brand folder for every later NCC scan in all instances, since BRAND is static.
     */
    public static void setBrand(String brand) {
        BRAND = brand;
    }

    /**
     * Returns a new list on each call, empty if the query yields no cursor. For NCC the list comes
     * from the file-system walk and is returned before the sort, in walk order.
     */
    public List<FileItem> getMediaFileList(){
        List<FileItem> fileList = new ArrayList<>();
        String[] project = null;
        String[] selectArgs = null;
        String selection = null;
        Cursor cursor = null;
        String fileName = null;
        String filePath = null;
        long fileSize = 0;
        switch (mediaType){
            case MEDIA_TYPE_PICTURE:
                project = new String[]{MediaStore.Images.Media.DISPLAY_NAME,MediaStore.Images.Media.DATA};
                cursor = context.getContentResolver() .query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        project, null, null, MediaStore.Images.Media.DISPLAY_NAME + " asc");
                break;
            case MEDIA_TYPE_MUSIC:
                project = new String[]{MediaStore.Audio.Media.DISPLAY_NAME,MediaStore.Audio.Media.DATA};
                cursor = context.getContentResolver() .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        project, null, null, MediaStore.Audio.Media.DISPLAY_NAME + " asc");
                break;
            case MEDIA_TYPE_VIDEO:
                project = new String[]{MediaStore.Video.Media.DISPLAY_NAME,MediaStore.Video.Media.DATA};
                cursor = context.getContentResolver() .query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        project, null, null, MediaStore.Video.Media.DISPLAY_NAME + " asc");
                break;
            case MEDIA_TYPE_DOC:
                project = new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA};
                // Eight OR-ed LIKE clauses, one per entry of selectArgs, so a row matches when its
                // DATA path ends in any listed extension; the number of placeholders and arguments
                // must stay equal.
                selection = MediaStore.Files.FileColumns.DATA + " like ? or " +
                        MediaStore.Files.FileColumns.DATA + " like ? or " +
                        MediaStore.Files.FileColumns.DATA + " like ? or " +
                        MediaStore.Files.FileColumns.DATA + " like ? or " +
                        MediaStore.Files.FileColumns.DATA + " like ? or " +
                        MediaStore.Files.FileColumns.DATA + " like ? or " +
                        MediaStore.Files.FileColumns.DATA + " like ? or " +
                        MediaStore.Files.FileColumns.DATA + " like ?";
                selectArgs = new String[]{"%.txt", "%.pdf", "%.doc", "%.docx", "%.ppt", "%.pptx", "%.xls", "%.xlsx"};
                // The sort order requested here is replaced by the Collections.sort further down.
                cursor = context.getContentResolver() .query(Uri.parse("content://media/external/file"), project,selection, selectArgs, MediaStore.Images.Media.TITLE + " asc");
                break;
            case MEDIA_TYPE_NCC: {
                // 扫描各存储卷下 note 目录和品牌目录中的 ncc 笔记
                mStorageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
                StorageVolume[] volumes = StorageHelper.getVolumeList(context);
                if (volumes != null) {
                    for (StorageVolume vl : volumes) {
                        String volumePath = StorageHelper.getVolumePath(vl);
                        String pathNote = volumePath + "/note";
                        addNoteFile(new File(pathNote), fileList);
                        // Skipping the default keeps the same folder from being walked and listed
                        // twice: BRAND "note" scans only /note, while BRAND "xyz" scans /note and
                        // then /xyz on each volume.
                        if (!BRAND.equals("note")) {
                            String branpPath = volumePath + "/" + BRAND;
                            addNoteFile(new File(branpPath), fileList);
                        }
                    }
                }
                return fileList;
            }
            case MEDIA_TYPE_PDF: {
                project = new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME, MediaStore.Files.FileColumns.DATA};
                selection = MediaStore.Files.FileColumns.DATA + " like ? or " + MediaStore.Files.FileColumns.DATA + " like ?";
                // Two patterns cover the lower- and upper-case extension.
                selectArgs = new String[]{"%.pdf", "%.PDF"};
                cursor = context.getContentResolver().query(Uri.parse("content://media/external/file"), project, selection, selectArgs, MediaStore.Images.Media.TITLE + " asc");
                break;
            }
        }

        // A null cursor means the provider did not run the query; an empty list is returned rather
        // than null.
        if (cursor == null){
            return fileList;
        }

        while (cursor.moveToNext()){
            FileItem item = new FileItem();
            // Picture, audio and video rows take the display name from the cursor, while document
            // and PDF rows cut it from the path: /sdcard/Docs/a.pdf gives a.pdf, and a path
            // without a slash is kept whole because lastIndexOf returns -1. Cursor rows are tagged
            // with item types 3, 4, 5, 6 and 8 for pictures, music, video, documents and PDFs.
            switch (mediaType){
                case MEDIA_TYPE_PICTURE:
                    fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                    // fileSize receives File.lastModified in milliseconds, or 0 if the file is
                    // missing, not the byte length; the sort below relies on this.
                    fileSize = new File(filePath).lastModified();
                    item.setType(3);
                    break;
                case MEDIA_TYPE_MUSIC:
                    fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DISPLAY_NAME));
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    fileSize = new File(filePath).lastModified();
                    item.setType(4);
                    break;
                case MEDIA_TYPE_VIDEO:
                    fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DISPLAY_NAME));
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA));
                    fileSize = new File(filePath).lastModified();
                    item.setType(5);
                    break;
                case MEDIA_TYPE_DOC:
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    fileSize = new File(filePath).lastModified();
                    fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    item.setType(6);
                    break;
                case MEDIA_TYPE_NCC:
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    fileSize = new File(filePath).lastModified();
                    fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    item.setType(7);
                    break;
                case MEDIA_TYPE_PDF:
                    filePath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    fileSize = new File(filePath).lastModified();
                    fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
                    item.setType(8);
                    break;
            }
            // fileName, filePath and fileSize are declared outside the loop, so each case must set
            // all three or a row would carry over values from the previous row.
            item.setName(fileName);
            item.setPath(filePath);
            item.setSize(fileSize);

            fileList.add(item);
        }

        // The cursor is closed only after every row has been copied; the items keep plain strings
        // and numbers, not the cursor.
        cursor.close();

        // Orders by the size field, i.e. last-modified time, descending: with item1 at 2000 and
        // item2 at 1000, mID is 1000, the comparator returns -1 and item1 comes first. Mapping the
        // long difference to -1, 0 or 1 avoids casting it to int.
        Collections.sort(fileList, (item1, item2) -> {
            long mID = item1.getSize() - item2.getSize();
            if (mID > 0) {
                return -1;
            } else if (mID == 0) {
                return 0;
            } else {
                return 1;
            }
        });

        return fileList;
    }
}
