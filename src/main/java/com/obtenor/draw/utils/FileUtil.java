/*
 * Turns content, media and file URIs into paths of local copies, and moves bytes between streams,
 * files and zip archives. getFilePath picks a route by URI authority: a plain file path, a
 * MediaStore DATA lookup, or a reflective FileProvider lookup. When none works it falls back to
 * getFilePathFromURI, where getCopyFile reserves an empty, collision-free file and copy fills it.
 * Copies land in BaseActivity.OPEN_FILE, or in the note directory for .ncc files. zipFolder writes
 * entries prefixed with their shared folder name, and unZipFolder strips the first path segment of
 * each entry name before writing under the target folder.
 */
package com.obtenor.draw.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.obtenor.draw.BaseActivity;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtil {
    /**
     * Size of the read buffer and of both buffered wrappers in copyStream.
     */
    private static final int BUFFER_SIZE = 2048;

    /**
     * Copies a content URI's bytes into dstFile. A null stream from the resolver leaves dstFile
     * untouched, and every exception is only printed, so callers get no signal of failure.
     */
    public static void copy(Context context, Uri srcUri, File dstFile) {
        try {
            InputStream inputStream = context.getContentResolver().openInputStream(srcUri);
            if (inputStream == null) {
                return;
            }
            OutputStream outputStream = new FileOutputStream(dstFile);
            copyStream(inputStream, outputStream);
            // copyStream has already closed both streams through its wrappers; these calls close
            // them again.
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies input to output until end of stream and returns the number of bytes moved. Both
     * streams are closed before it returns, even on error, so callers must not reuse them. The
     * count is an int and wraps past Integer.MAX_VALUE bytes.
     */
    public static int copyStream(InputStream input, OutputStream output)
            throws Exception, IOException {
        byte[] buffer = new byte[BUFFER_SIZE];

        BufferedInputStream in = new BufferedInputStream(input, BUFFER_SIZE);
        BufferedOutputStream out = new BufferedOutputStream(output, BUFFER_SIZE);
        int count = 0, n = 0;
        try {
            while ((n = in.read(buffer, 0, BUFFER_SIZE)) != -1) {
                out.write(buffer, 0, n);
                count += n;
            }
            out.flush();
        } finally {
            try {
                out.close();
                in.close();
            } catch (IOException e) {
                XLog.error(e.getMessage(), e);
            }
        }
        return count;
    }

    /**
     * Deletes path only when it names an existing regular file; directories and missing paths
     * return false and nothing changes.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.isFile() && file.exists()) {
            return file.delete();
        } else {
            return false;
        }
    }

    /**
     * Removes the regular files directly inside a directory; subdirectories and their contents
     * stay. A path that is not an existing directory does nothing.
     */
    public static void deleteLastReceiveFile(String path) {
        File scanner = null;

        if (!path.endsWith(File.separator)) {
            path = path + File.separator;
        }
        scanner = new File(path);

        if (scanner.exists() && scanner.isDirectory()) {
            File[] files = scanner.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isFile()) {
                    deleteFile(files[i].getAbsolutePath());
                }
            }
        }
    }

    /**
     * Chooses and creates an empty file to hold a copy of uri, named after the last segment of its
     * path. Returns null only when uri or its path is null.
     */
    public static File getCopyFile(Uri uri, String type) {
        if (uri == null) return null;
        String path = uri.getPath();
        if (path == null) return null;
        File f = new File(path);

        String name = f.getName();

        String extension = getType(path);

        String targetPath = BaseActivity.OPEN_FILE;

        // .ncc files go to the note directory and everything else to OPEN_FILE; targetPath is
        // joined to the name with no separator added.
        if (extension.equals(".ncc")) {
            targetPath = BaseActivity.SD_DIR + "/" + BaseActivity.NOTE_DIR;
        }

        // Base name before the extension: "doc.pdf" minus ".pdf" gives "doc". When getType returns
        // an empty string (dot equals the name's length) or the name is no longer than the
        // extension, dot falls back to length - 1, so "readme" yields "readm".
        int dot = name.length() - extension.length();
        if ((dot <= 0) || (dot > name.length() - 1))
            dot = name.length() - 1;
        String defaultName = name.substring(0, dot);

        int i = 0;
        String next = targetPath + name;
        String newFileName = defaultName;
        // The first try keeps the original name. On a clash it tries base_0 plus the extension,
        // then base_1 and so on, e.g. doc.pdf, doc_0.pdf, doc_1.pdf.
        while (new File(next).exists()) {
            newFileName = defaultName + "_" + i;
            next = targetPath + newFileName + extension;
            i++;
        }


        // A PDF whose name starts with msf instead gets a name from Utils.getUUID(6) plus .pdf,
        // with a slash between directory and name and no existence check.
        if (name.startsWith("msf") && type != null && type.equals("application/pdf")) {
            int RandomInt = 6;
            next = targetPath + "/" + Utils.getUUID(RandomInt) + ".pdf";
        }

        f = new File(next);

        if (!f.getParentFile().exists()) {
            if (!f.getParentFile().mkdirs()) {
                XLog.error("mkdir error failed");
            }
        }

        // Deleting and recreating leaves an empty file at the chosen path, which
        // getFilePathFromURI checks with exists() before copying into it; a failed creation only
        // prints the trace.
        f.delete();
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }


        return f;
    }

    /**
     * Copies a local file into the copy directory under a collision-free name and returns the new
     * path. Paths already inside the note directory are returned unchanged, and null gives null.
     */
    public static String getCopyFilePath(String path) {
        if (path == null) return null;
        if (path.startsWith(BaseActivity.SD_DIR + "/" + BaseActivity.NOTE_DIR)) {
            return path;
        }
        File f = new File(path);

        String name = f.getName();

        String extension = getType(path);

        String targetPath = BaseActivity.OPEN_FILE;

        if (extension.equals(".ncc")) {
            targetPath = BaseActivity.SD_DIR + "/" + BaseActivity.NOTE_DIR;
        }

        // Unlike getCopyFile there is no fallback here: an empty extension keeps the whole name as
        // the base.
        int dot = name.length() - extension.length();
        String defaultName = name.substring(0, dot);

        int i = 0;
        String next = targetPath + name;
        String newFileName = defaultName;
        while (new File(next).exists()) {
            newFileName = defaultName + "_" + i;
            next = targetPath + newFileName + extension;
            i++;
        }

        // An IOException from creating or copying is printed and next is still returned, so the
        // path may name an empty or partial file.
        try {
            f = new File(next);

            if (!f.getParentFile().exists()) {
                if (!f.getParentFile().mkdirs()) {
                    XLog.error("mkdir error failed");
                }
            }

            f.delete();
            f.createNewFile();
            File sourceFile = new File(path);
            File targetFile = new File(next);
            Utils.copyFile(sourceFile, targetFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return next;
    }


    /**
     * Resolves a FileProvider content URI to a local file through reflection and returns the path
     * of a copy made by getCopyFilePath, or null on any failure.
     */
    public static String getFPUriToPath(Uri uri, Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();

            // Scans the providers of every installed package for one whose authority equals the
            // URI's.
            List<PackageInfo> packs = packageManager.getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packs != null) {
                for (PackageInfo each : packs) {
                    ProviderInfo[] providers = each.providers;
                    if (providers != null) {
                        for (ProviderInfo provider : providers) {
                            String authority = uri.getAuthority();
                            // A null URI authority throws here, and the outer catch turns that
                            // into a null result.
                            if (authority.equals(provider.authority)) {
                                // Only provider classes whose name ends in FileProvider are used;
                                // a matching authority with another class just ends the search
                                // within that package.
                                if (provider.name.endsWith("FileProvider")) {
                                    try {
                                        // Looks up FileProvider's static method d(Context, String)
                                        // and calls it with the authority. A non-null result
                                        // becomes the receiver of the nested PathStrategy's
                                        // getFileForUri, which maps the URI to a File.
                                        Method getPathStrategy = FileProvider.class.
                                                getDeclaredMethod("d", Context.class, String.class);
                                        getPathStrategy.setAccessible(true);

                                        Object invokeObj = getPathStrategy.invoke(null, context, uri.getAuthority());
                                        if (invokeObj != null) {
                                            Class objectClazz = Class.forName(FileProvider.class.getName() + "$PathStrategy");

                                            Method getFileForUri = objectClazz.getDeclaredMethod("getFileForUri", Uri.class);
                                            getFileForUri.setAccessible(true);
                                            Object File = getFileForUri.invoke(invokeObj, uri);
                                            if (File instanceof File) {
                                                return getCopyFilePath(((File) File).getAbsolutePath());
                                            }
                                        }
                                    } catch (NoSuchMethodException e) {
                                        XLog.error("NoSuchMethodException", e);
                                    } catch (InvocationTargetException e) {
                                        XLog.error("InvocationTargetException", e);
                                    } catch (IllegalAccessException e) {
                                        XLog.error("IllegalAccessException", e);
                                    } catch (ClassNotFoundException e) {
                                        XLog.error("ClassNotFoundException", e);
                                    }
                                }
                                // The break leaves only this package's provider loop; the scan of
                                // the remaining packages goes on.
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            XLog.error("getFPUriToPath", e);
        }

        return null;
    }

    /**
     * Chooses a route by the URI's authority and returns a local path, or null when none is found.
     */
    public static String getFilePath(Uri uri, Context mActivity, String type) {
        if (uri == null) return null;
        String path = uri.getPath();
        String uriPath = null;

        // With no authority, the URI path is used directly if a file exists there.
        if (uri.getAuthority() == null || uri.getAuthority().equals("")) {
            File file = new File(path);
            if (file.exists()) {
                uriPath = path;
            }
        } else if (uri.getAuthority().startsWith("media")) {
            // Authorities starting with media are resolved through the MediaStore DATA column.
            uriPath = getFilePathFromContentUri(uri, mActivity);
        } else {
            String filePath = getFPUriToPath(uri, mActivity);
            File file = null;
            if (filePath != null) {
                file = new File(filePath);
            }

            // Falls back to copying the stream when reflection gave no path, a missing file or an
            // empty one. The file checks run only when filePath is non-null, so file is never null
            // there.
            if (filePath == null || !file.exists() || file.length() == 0) {
                filePath = getFilePathFromURI(uri, mActivity, type);
            }

            uriPath = filePath;
        }
        return uriPath;
    }

    /**
     * Reads the DATA column of the first row for the URI and returns the path of its copy. A null
     * cursor leaves the path null, so the result is null. An empty cursor makes getString throw,
     * which is logged and gives null.
     */
    public static String getFilePathFromContentUri(Uri selectedVideoUri, Context mActivity) {
        try {
            String filePath = null;
            String[] filePathColumn = {MediaStore.Images.Media.DATA};
            Cursor cursor = mActivity.getContentResolver().query(selectedVideoUri, filePathColumn, null, null, null);
            if (cursor != null) {
                cursor.moveToFirst();
                int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                filePath = cursor.getString(columnIndex);
                cursor.close();
            }

            return getCopyFilePath(filePath);

        } catch (Exception e) {
            XLog.error("getFilePathFromContentUri", e);
        }

        return null;
    }

    /**
     * Reserves the copy file and streams the URI's contents into it. Returns its absolute path
     * when the reserved file exists, otherwise null.
     */
    public static String getFilePathFromURI(Uri contentUri, Context mActivity, String type) {
        File copyFile = getCopyFile(contentUri, type);
        if (copyFile.exists()) {
            copy(mActivity, contentUri, copyFile);
            return copyFile.getAbsolutePath();
        }

        return null;
    }


    /**
     * Returns everything from the last dot in the whole path, dot included, or an empty string.
     * "/a/b.pdf" gives ".pdf", while "/a.b/c" gives ".b/c", because the dot is not limited to the
     * file name.
     */
    private static String getType(String pt) {
        String re = "";
        int pos = pt.lastIndexOf(".");
        if (pos >= 0 && pos < pt.length())
            re = pt.substring(pos);
        return re;
    }

    /**
     * Extracts every entry of the zip into outPathString, dropping the first segment of each entry
     * name: "notes/a.ncc" becomes outPathString + "/a.ncc". An entry with no slash makes indexOf
     * return -1 and substring throw, which ends the extraction.
     */
    public static void unZipFolder(String zipFileString, String outPathString) throws Exception {
        File inputFile = new File(zipFileString);
        ZipFile zipFile = new ZipFile(inputFile);
        try {
            // The canonical base and prefix let the check below reject entries whose resolved
            // path, after .. or links, lies outside the target folder. The prefix's trailing
            // separator keeps a sibling such as out2 from matching out.
            String basePath = new File(outPathString + File.separator).getCanonicalPath();
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            while (zipEntries.hasMoreElements()) {
                ZipEntry zipEntry = zipEntries.nextElement();
                int i = zipEntry.getName().indexOf("/");
                String aaa = zipEntry.getName().substring(i);
                String outPath = outPathString + aaa;
                File file = new File(outPath);
                String filePath = file.getCanonicalPath();
                if (!filePath.equals(basePath) && !filePath.startsWith(basePrefix)) {
                    XLog.error("zip entry outside target folder: " + zipEntry.getName());
                    continue;
                }
                InputStream inputStream = zipFile.getInputStream(zipEntry);
                FileOutputStream fileOutputStream = null;
                try {
                    // Missing parent folders are created first; an existing file is overwritten
                    // from its start by the FileOutputStream.
                    if (!file.exists()) {
                        File parent = file.getParentFile();
                        if (!parent.exists()) {
                            parent.mkdirs();
                        }
                        file.createNewFile();
                    }
                    fileOutputStream = new FileOutputStream(file);
                    int length = 1024 * 1024;
                    byte[] by = new byte[length];
                    int c;
                    // Copies in 1 MiB chunks until read returns a non-positive count.
                    while ((c = inputStream.read(by)) > 0) {
                        fileOutputStream.write(by, 0, c);
                    }
                } finally {
                    // The nested finally closes the output even if closing the entry stream
                    // throws.
                    try {
                        inputStream.close();
                    } finally {
                        if (fileOutputStream != null) fileOutputStream.close();
                    }
                }
            }
        } finally {
            // The archive is closed whether extraction finished or threw.
            zipFile.close();
        }
    }

    /**
     * Directories get no entry of their own; only files are written, each named parent + file
     * name.
     */
    private static void zipFileOrDirectory(ZipOutputStream out, File fileToZip, String parent) throws IOException {
        FileInputStream fis = null;
        try {
            if (fileToZip.isDirectory()) {
                // Each level of recursion adds the directory's name to parent, so a file at
                // dir/sub/x is stored as parent + dir/sub/x.
                for (File ol : fileToZip.listFiles()) {
                    zipFileOrDirectory(out, ol, parent + fileToZip.getName() + "/");
                }
            } else {
                byte[] buffer = new byte[4096];
                fis = new FileInputStream(fileToZip);
                out.putNextEntry(new ZipEntry(parent + fileToZip.getName()));
                int length;
                while ((length = fis.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                out.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Rethrown after printing, so zipFolder's caller sees the failure.
            throw e;
        } finally {
            if (fis != null) fis.close();
        }
    }

    /**
     * Zips the given files and directories into saveZipPath and prefixes each entry with the name
     * of the first file's parent folder. For example, /x/notes/a.ncc becomes notes/a.ncc, matching
     * the first segment that unZipFolder drops. An empty list returns without creating the
     * archive.
     */
    public static void zipFolder(Context pConext, String saveZipPath, List<File> filePath) throws IOException {
        if (filePath.size() <= 0) return;
        String folderPath = filePath.get(0).getParentFile().getAbsolutePath();

        ZipOutputStream zos = null;
        try {
            File saveDir = new File(folderPath);
            File saveZipFile = new File(saveZipPath);
            // Only the parent directories are created here; FileOutputStream creates or truncates
            // the zip file itself.
            if (!saveZipFile.exists()) {
                File parent = saveZipFile.getParentFile();
                if (!parent.exists()) {
                    parent.mkdirs();
                }
            }
            zos = new ZipOutputStream(new FileOutputStream(saveZipFile));
            for (int k = 0; k < filePath.size(); k++) {
                zipFileOrDirectory(zos, filePath.get(k), saveDir.getName() + "/");
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the ZipOutputStream writes the archive's central directory and closes the
            // underlying file stream.
            if (zos != null) zos.close();
        }
    }
}
