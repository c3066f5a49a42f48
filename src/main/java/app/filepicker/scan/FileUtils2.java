/*
 * Builds the lists the file pickers show: the removable volumes mounted beside the device's shared
 * storage, and the entries of one folder. A folder listing can be narrowed by file kind, by a
 * FilenameFilter or to folders only. Each listing reads the folder once with File.listFiles and
 * drops hidden names first. It then gives every entry a type code through typeOf, turns it into a
 * FileItem with toItem and orders the list with sort. The suffix tables are fixed and only read,
 * so the static methods share no changing state and need no call order.
 */
package app.filepicker.scan;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageVolume;

import app.filepicker.model.FileItem;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Folder listings for the file pickers. Items carry the picker's type codes: 0 inner storage,
 * 1 USB volume, 2 folder, then by file kind 3 picture, 4 music, 5 video, 6 document, 7 note
 * (.ncc), 8 PDF (MediaFileTool's kinds plus 3). A listing by kind takes 1 pictures, 2 music,
 * 3 video, 4 documents, 5 notes or 7 PDF files, and always shows the subfolders too. Folders come
 * first, then files, each sorted by name ignoring case; hidden entries are left out unless asked.
 */
public class FileUtils2 {

    /** Suffixes of the files the note import takes: note packages and notes. */
    public static final String[] SUFFIXES = {"np", "ncc"};

    /** Every entry that is not hidden. */
    public static final FilenameFilter FILENAME_FILTER = (dir, name) -> !name.startsWith(".");

    /**
     * typeOf lower-cases a suffix before looking it up, so these tables hold lower case only; a
     * suffix found in none of them makes the file type 9.
     */
    private static final List<String> PICTURES = Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "webp", "heic", "heif");
    private static final List<String> MUSIC = Arrays.asList("mp3", "wav", "aac", "m4a", "ogg", "flac", "amr");
    private static final List<String> VIDEO = Arrays.asList("mp4", "3gp", "mkv", "avi", "mov", "webm");
    /**
     * pdf is listed here too, but typeOf tests for it before this table, so a PDF is always type 8
     * and never 6.
     */
    private static final List<String> DOCUMENTS = Arrays.asList("txt", "pdf", "doc", "docx", "ppt", "pptx", "xls", "xlsx");

    /** The device's own shared storage (the primary external storage). */
    public static File getInnerStorageDir() {
        return Environment.getExternalStorageDirectory();
    }

    /** The storage the pickers start from: the device's own shared storage. */
    public static File getStorageDir() {
        return getInnerStorageDir();
    }

    /** Mounted removable volumes (USB drives, SD cards) as items of type 1. */
    public static List<FileItem> getUsbStorageList(Context context) {
        List<FileItem> items = new ArrayList<>();
        // StorageHelper supplies the system's volumes; a null answer gives an empty list.
        StorageVolume[] volumes = StorageHelper.getVolumeList(context);
        if (volumes == null) {
            return items;
        }
        // The shared storage's own volume is recognised by its path and left out, since
        // getInnerStorageDir already stands for it.
        String inner = getInnerStorageDir().getAbsolutePath();
        for (StorageVolume volume : volumes) {
            String path = StorageHelper.getVolumePath(volume);
            if (path == null || path.isEmpty() || path.equals(inner) || !volume.isRemovable()) {
                continue;
            }
            // Only the plain mounted state passes; a volume in the read-only mounted state reports
            // a different value and is skipped as well.
            if (!Environment.MEDIA_MOUNTED.equals(volume.getState())) {
                continue;
            }
            FileItem item = new FileItem();
            item.setType(1);
            String label = volume.getDescription(context);
            // Without a description the last path segment names the volume, e.g. /storage/usb0
            // gives usb0.
            item.setName(label == null || label.isEmpty() ? new File(path).getName() : label);
            item.setPath(path);
            items.add(item);
        }
        return items;
    }

    /** The same volumes as getUsbStorageList, for the pickers' root listing. */
    public static Collection<FileItem> listUsbFiles(Context context) {
        return getUsbStorageList(context);
    }

    /** Subfolders and the files of one kind (1 pictures … 7 PDF, see above) in dir. */
    public static List<FileItem> listFiles(String dir, int type) {
        return listFilesByType(dir, type, false);
    }

    /** Subfolders and the files of one kind in dir; hidden entries only with showHidden. */
    public static List<FileItem> listFilesByType(String dir, int type, boolean showHidden) {
        List<FileItem> items = new ArrayList<>();
        // File.listFiles answers null when dir is not a readable folder; that case and a null dir
        // both give an empty list.
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return items;
        }
        for (File file : files) {
            // Hidden means a name starting with a dot, the same test FILENAME_FILTER makes.
            if (!showHidden && file.getName().startsWith(".")) {
                continue;
            }
            int itemType = typeOf(file);
            // Folders are kept in every listing so the user can go deeper; files are kept only
            // when their code fits the kind, as matches decides.
            if (itemType == 2 || matches(itemType, type)) {
                items.add(toItem(file, itemType));
            }
        }
        sort(items);
        return items;
    }

    /**
     * The entries of dir that filter accepts (null: all); hidden ones only with showHidden, and
     * only folders with foldersOnly.
     */
    public static List<FileItem> listFiles(String dir, FilenameFilter filter, boolean showHidden, boolean foldersOnly) {
        List<FileItem> items = new ArrayList<>();
        File[] files = dir == null ? null : new File(dir).listFiles();
        if (files == null) {
            return items;
        }
        for (File file : files) {
            if (!showHidden && file.getName().startsWith(".")) {
                continue;
            }
            // The filter gets the parent folder and the name, as FilenameFilter expects. It runs
            // after the hidden check, so with showHidden false it never sees dot names.
            if (filter != null && !filter.accept(file.getParentFile(), file.getName())) {
                continue;
            }
            int itemType = typeOf(file);
            // The folder test uses the code from typeOf, so foldersOnly keeps exactly the type-2
            // entries.
            if (foldersOnly && itemType != 2) {
                continue;
            }
            items.add(toItem(file, itemType));
        }
        sort(items);
        return items;
    }

    /** The picker type code of a file: 2 for a folder, else by its suffix (3..8), 9 for others. */
    public static int typeOf(File file) {
        if (file.isDirectory()) {
            return 2;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts and case is ignored: Photo.JPG gives jpg and 3,
        // archive.tar.gz gives gz and 9, and a name without a dot gives an empty suffix and 9.
        // Locale.ROOT keeps the lower-casing the same in every locale.
        String suffix = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        if (PICTURES.contains(suffix)) {
            return 3;
        }
        if (MUSIC.contains(suffix)) {
            return 4;
        }
        if (VIDEO.contains(suffix)) {
            return 5;
        }
        // This check must stay before the DOCUMENTS check, which would otherwise make a PDF 6.
        if (suffix.equals("pdf")) {
            return 8;
        }
        if (DOCUMENTS.contains(suffix)) {
            return 6;
        }
        if (suffix.equals("ncc")) {
            return 7;
        }
        return 9;
    }

    /**
     * Maps a listing kind to the item codes it shows: the documents listing takes PDFs (8) as well
     * as 6, and kind 7 takes only PDFs. Any kind not named here matches no file, so that listing
     * holds only folders.
     */
    private static boolean matches(int itemType, int listing) {
        switch (listing) {
            case 1:
                return itemType == 3;
            case 2:
                return itemType == 4;
            case 3:
                return itemType == 5;
            case 4:
                return itemType == 6 || itemType == 8;
            case 5:
                return itemType == 7;
            case 7:
                return itemType == 8;
            default:
                return false;
        }
    }

    private static FileItem toItem(File file, int type) {
        FileItem item = new FileItem();
        item.setName(file.getName());
        item.setPath(file.getAbsolutePath());
        item.setType(type);
        // Folders get size 0; files get their length in bytes.
        item.setSize(file.isFile() ? file.length() : 0);
        return item;
    }

    private static void sort(List<FileItem> items) {
        // Folders rank 0 and everything else 1, then names compare lower-cased. For b.txt, folder
        // A and a.txt the order is A, a.txt, b.txt. Names equal but for case keep the order
        // listFiles gave them, since List.sort is stable.
        items.sort(Comparator.comparing((FileItem i) -> i.getType() == 2 ? 0 : 1)
                .thenComparing(i -> i.getName().toLowerCase(Locale.ROOT)));
    }
}
