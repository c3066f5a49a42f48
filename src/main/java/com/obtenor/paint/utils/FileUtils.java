/*
 * Static helpers that move, rename, copy, delete and measure files and directory trees, do plain
 * string work on '/'-separated paths, and pack file lists into a zip or unpack one into a target
 * folder. Moves use File.renameTo, or Apache Commons IO when the target does not exist yet. Copies
 * send ".pdf" files to Utils.copyPdfFile and everything else through copyFile. zipFolder writes a
 * temporary file beside the target and renames it. unpackageNotes hands each extracted file that
 * PanelManager.isNoteFile accepts to NoteFileUtils to reset its synced flag. The class keeps no
 * state between calls.
 */
package com.obtenor.paint.utils;

import android.content.Context;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.bitmapcache.NoteFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * Returns false when the file already existed, and also on any exception, which is logged. A
     * path with no parent makes getParentFile() null, and that exception is caught the same way.
     */
    public static boolean createNewFile(String path) {
        try {
            File file = new File(path);
            file.getParentFile().mkdirs();
            return file.createNewFile();
        } catch (Exception e) {
            XLog.error("createNewFile: " + path, e);
            return false;
        }
    }

    /**
     * When dst is absent, the whole tree is moved in one Commons IO call. Otherwise src is merged
     * into dst child by child. src.delete() only removes src once every child has left it, because
     * File.delete fails on a non-empty directory.
     */
    public static boolean moveDirectory(File src, File dst) {
        if (!src.exists()) {
            return false;
        }

        if (!dst.exists()) {
            try {
                org.apache.commons.io.FileUtils.moveDirectory(src, dst);
                return true;
            } catch (IOException e) {
                XLog.error("moveDirectory", e);
                return false;
            }
        }

        File[] srcs = src.listFiles();
        for (File child : srcs) {
            // Example: merging /a/x into /b/x moves /a/x/n.txt to /b/x/n.txt, and subfolders
            // recurse with the same pairing.
            File d = new File(dst.getAbsolutePath() + "/" + child.getName());

            if (child.isDirectory()) {
                moveDirectory(child, d);
            } else {
                child.renameTo(d);
            }
        }
        src.delete();
        return true;
    }

    /**
     * Returns the new absolute path, or null when nothing moved.
     */
    public static String moveFile(File src, File dst) {
        if (src.getAbsolutePath().equals(new File(PanelManager.NOTE_FILE_DIR).getAbsolutePath()))    // 不允许移动笔记根目录
        {
            return null;
        }

        if (!src.exists()) {
            return null;
        }

        if (src.isDirectory()) {  // 如果移动的是文件夹
            // An existing dst is a container. For example, moving /n/a onto an existing /n/b gives
            // /n/b/a, while a missing /n/c makes /n/a become /n/c.
            if (dst.exists()) {
                dst = new File(dst.getAbsolutePath() + "/" + src.getName());
            } else {
                dst.getParentFile().mkdirs();
            }

            if (moveDirectory(src, dst)) {
                return dst.getAbsolutePath();
            } else {
                return null;
            }
        } else {
            // For a file, an existing directory dst also means "move inside". Any other dst is
            // taken as the exact new path.
            if (dst.exists() && dst.isDirectory()) {
                String newPath = dst.getAbsolutePath() + "/" + src.getName();
                if (src.renameTo(new File(newPath))) {
                    return newPath;
                } else {
                    return null;
                }
            } else {
                dst.getParentFile().mkdirs();
                if (src.renameTo(dst)) {
                    return dst.getAbsolutePath();
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Only regular files are handled; directories return null. A missing dst is the exact
     * destination. An existing dst is treated as a folder, and the file goes in under a free
     * numbered name.
     */
    public static String moveFileOrRename(File src, File dst) {
        if (!src.exists()) {
            return null;
        }

        if (src.isDirectory()) {
            return null;
        }

        if (!dst.exists()) {
            try {
                org.apache.commons.io.FileUtils.moveFile(src, dst);
                return dst.getAbsolutePath();
            } catch (Exception e) {
                XLog.error("apache moveFile", e);
                return null;
            }
        } else {
            String filename = src.getName();
            // The suffix starts at the last dot and needs i > 0. So "a.tar.gz" splits into "a.tar"
            // and ".gz", while ".nomedia" keeps its whole name with no suffix.
            int i = filename.lastIndexOf(".");
            String suffix = "";
            if (i > 0) {
                suffix = filename.substring(i);
                filename = filename.substring(0, i);
            }

            String dstPath = dst.getAbsolutePath();
            // Example: if /d/report-2.txt already exists, the loop moves on to report-3.txt, and
            // so on, until it finds an unused name.
            int index = 2;
            dst = new File(dstPath + "/" + filename + "-2" + suffix);
            while (dst.exists()) {
                dst = new File(dstPath + "/" + filename + "-" + index + suffix);
                index++;
            }
            src.renameTo(dst);
            return dst.getAbsolutePath();
        }
    }

    /**
     * Adds up the lengths of regular files at any depth; directories themselves add nothing. A
     * path that listFiles cannot read, including a missing one, counts as 0.
     */
    public static long getTotalSizeOfFilesInDir(final File file) {
        if (file.isFile())
            return file.length();
        final File[] children = file.listFiles();
        long total = 0;
        if (children != null)
            for (final File child : children)
                total += getTotalSizeOfFilesInDir(child);
        return total;
    }

    /**
     * Keeps the newest top-level entries whose combined recursive size fits within maxSize, and
     * deletes the rest.
     */
    public static void checkDirSizeAndDelete(final File file, long maxSize)   // 检查文件夹的总大小，如果大于给定的大小，就删除一部分文件
    {
        if (file.exists() || file.isDirectory()) {
            File[] files = file.listFiles();
            final List<File> orders = new ArrayList<>();
            for (File order : files) {
                orders.add(order);
            }

            try {
                // Newest first, so the running total below adds entries from newest to oldest.
                Collections.sort(orders, (lhs, rhs) -> Long.compare(rhs.lastModified(), lhs.lastModified()));
            } catch (Exception ex) {
            }

            // Example: maxSize 100 and entry sizes, newest to oldest, of 60, 30, 20 and 5 give
            // running totals of 60, 90, 110 and 115. The last two entries are queued for deletion.
            long size = 0;
            List<File> removeQueue = new ArrayList<>();

            if (files != null) {
                for (File order : orders) {
                    size += getTotalSizeOfFilesInDir(order);
                    // Sizes are never negative, so once the total passes maxSize, every older
                    // entry is queued as well.
                    if (size > maxSize) {
                        removeQueue.add(order);
                    }
                }
            }

            // 删除超出大小限制的文件
            for (File order : removeQueue) {
                // File.delete removes a directory only when it is empty.
                order.delete();
            }
        }
    }

    /**
     * Stops with false at the first subdirectory that fails or at any exception, and leaves
     * whatever was already copied in place. Existing files in dst are overwritten by copyFile.
     */
    public static boolean copyDirectory(File src, File dst) {
        if (!src.exists()) {
            return false;
        }

        if (!dst.exists()) {
            dst.mkdirs();
        }

        try {
            File[] srcs = src.listFiles();
            for (File child : srcs) {
                if (child.isFile()) {
                    String name = child.getName();
                    // The suffix test is case-sensitive, so "A.PDF" goes through copyFile.
                    if (name.endsWith(".pdf")) {
                        Utils.copyPdfFile(child, new File(dst.getAbsoluteFile() + "/" + child.getName()));
                    } else {
                        copyFile(child, new File(dst.getAbsoluteFile() + "/" + child.getName()));
                    }
                } else if (child.isDirectory()
                        && !copyDirectory(child, new File(dst.getAbsoluteFile() + "/" + child.getName()))) {
                    return false;
                }
            }

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Opening dst with FileOutputStream without append truncates any existing content before the
     * copy.
     */
    public static void copyFile(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            if (!dst.exists()) {
                dst.getParentFile().mkdirs();
                dst.createNewFile();
            }

            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } catch (Exception ex) {
            // Failures while opening or copying are logged and then passed on as IOException.
            XLog.error("copyFile", ex);
            throw new IOException(ex);
        } finally {
            // Close errors in finally propagate to the caller as IOException.
            if (inChannel != null) {
                inChannel.close();
            }

            if (outChannel != null) {
                outChannel.close();
            }
        }
    }

    /**
     * Copies in 1 MiB chunks and closes both streams after a normal finish. If either stream is
     * null, it does nothing and closes neither.
     */
    public static void copyFile(InputStream ins, FileOutputStream fos) throws IOException {
        if (ins == null || fos == null) {
            return;
        }

        int bytesAvailable = ins.available();
        int bufferSize = 1024 * 1024;
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        while ((bytesRead = ins.read(buffer)) > 0) {
            fos.write(buffer, 0, bytesRead);
        }
        ins.close();
        fos.close();
    }

    /**
     * Not recursive: returns only the absolute paths of immediate subdirectories. The list is
     * empty when path cannot be listed.
     */
    public static List<String> listDirs(File path) {
        List<String> dirs = new ArrayList<>();
        File[] files = path.listFiles();
        if (files == null) {
            return dirs;
        }

        for (File f : files) {
            if (f.isDirectory()) {
                dirs.add(f.getAbsolutePath());
            }
        }
        return dirs;
    }

    /**
     * One trailing '/' is dropped before the split, so "/a/b/" gives "b". A slash only at index 0
     * is kept, so "/b" returns "/b". Null and empty are returned as given.
     */
    public static String getFileName(String path) {
        String filename = path;
        if (path != null && !path.isEmpty()) {
            filename = removeLastSeparator(filename);
            int i = filename.lastIndexOf("/");
            if (i > 0 && i < filename.length()) {
                filename = filename.substring(i + 1);
            }
        }

        return filename;
    }

    /**
     * Unlike getFileName, a trailing '/' is not stripped. Examples: "/d/note.txt" and "note.txt"
     * give "note", and ".hidden" stays unchanged. "/note.txt" is returned whole because its only
     * slash is at index 0.
     */
    public static String getFileNameWithoutSuffix(String path) {
        String filename = path;
        if (path == null || path.isEmpty()) {
            return path;
        }

        int i = filename.lastIndexOf("/");
        if (i > 0 && i < filename.length()) {
            filename = filename.substring(i + 1);
            i = filename.lastIndexOf(".");
            if (i > 0 && i < filename.length()) {
                filename = filename.substring(0, i);
            }
        } else if (i < 0) {
            i = filename.lastIndexOf(".");
            if (i > 0 && i < filename.length()) {
                filename = filename.substring(0, i);
            }
        }

        return filename;
    }

    /**
     * Examples: "/a/b/" gives "/a". Both "/a" and "a" give "" because no slash sits past index 0.
     */
    public static String getParentPath(String path) {
        String parent = path;
        if (path == null || path.isEmpty()) {
            return path;
        }

        parent = removeLastSeparator(parent);
        int i = parent.lastIndexOf("/");
        if (i > 0 && i < parent.length()) {
            parent = parent.substring(0, i);
        } else {
            parent = "";
        }
        return parent;
    }

    /**
     * path must be non-null. Only one trailing slash is removed, so "a//" becomes "a/".
     */
    public static String removeLastSeparator(String path) {
        String filename = path;
        if (filename.endsWith("/")) {
            filename = filename.substring(0, filename.length() - 1);
        }

        return filename;
    }

    /**
     * replaceAll takes non-overlapping pairs in one pass, so "a//b" becomes "a/b" and "a///b"
     * becomes "a//b".
     */
    public static String removeDoubleSeparator(String path) {
        return path.replaceAll("//", "/");
    }

    /**
     * Null on either side means not equal. A trailing slash still matters, so "/a/b/" and "/a/b"
     * differ.
     */
    public static boolean equalsPath(String path1, String path2) {
        if (path1 == null || path2 == null) {
            return false;
        }

        path1 = removeDoubleSeparator(path1);
        path2 = removeDoubleSeparator(path2);
        return path1.equals(path2);
    }

    /**
     * Returns false for a missing path or a non-empty directory.
     */
    public static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            return file.delete();
        }

        return false;
    }

    public static boolean deleteFile(File file) {
        if (file.exists()) {
            return file.delete();
        }

        return false;
    }

    /**
     * Deletes depth first, children before parents. When listFiles returns null, as for a regular
     * file, nothing is deleted.
     */
    public static void deleteDirectory(File f) throws IOException {
        if (f.exists()) {
            if (f.listFiles() == null) {
                return;
            }

            for (File child : f.listFiles()) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                    child.delete();
                } else {
                    child.delete();
                }
            }
            f.delete();
        }
    }

    /**
     * Returns regular files at every depth in listFiles order; directories are not included.
     */
    public static List<File> listFileDeep(File f) {
        List<File> files = new ArrayList<>();
        File[] listFiles = f.listFiles();
        if (listFiles == null) {
            return files;
        }

        for (File child : listFiles) {
            if (child.isDirectory()) {
                files.addAll(listFileDeep(child));
            } else {
                files.add(child);
            }
        }

        return files;
    }

    /**
     * Cuts at the last '.' anywhere in the string, folder names included. So "/d.x/name" gives
     * "/d", and "a.tar.gz" gives "a.tar".
     */
    public static String removeFileSuffix(String path) {
        String fileNoSuffix = path;
        if (path == null || path.isEmpty()) {
            return path;
        }

        int i = fileNoSuffix.lastIndexOf(".");
        if (i > 0 && i < fileNoSuffix.length()) {
            fileNoSuffix = fileNoSuffix.substring(0, i);
        }
        return fileNoSuffix;
    }

    /**
     * Depth-first search in listFiles order that returns the first regular file whose name matches
     * exactly. Directory names are never matched. Returns null when dir is missing or has no
     * match.
     */
    public static String findFile(String dir, String filename) {
        File srcDirFile = new File(dir);
        if (srcDirFile.exists()) {
            for (File file : srcDirFile.listFiles()) {
                if (file.isDirectory()) {
                    String path = findFile(file.getAbsolutePath(), filename);
                    if (path != null) {
                        return path;
                    }
                } else {
                    if (file.getName().equals(filename)) {
                        return file.getAbsolutePath();
                    }
                }
            }
        }

        return null;
    }

    /**
     * @param context     上下文
     * @param zipFilePath 生成的zip文件路径
     * @param folderPaths 待压缩的文件列表
     * @throws IOException
     */
    public static void zipFolder(Context context, String zipFilePath, List<File> folderPaths) throws IOException {
        // An empty list writes no zip at all.
        if (folderPaths.size() <= 0) {
            return;
        }
        zipFilePath = new File(zipFilePath).getAbsolutePath();
        // Entry names are relative to the first item's parent. For example, [/sd/n/A, /sd/n/B.txt]
        // gives entries "A/..." and "B.txt".
        String basePath = folderPaths.get(0).getParent();
        ZipOutputStream zos = null;
        File zipTmpFile = null;
        try {
            File zipFile = new File(zipFilePath);
            if (!zipFile.exists()) {
                File dirFile = zipFile.getParentFile();
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
            }

            // The zip is built in a temporary file named by Utils.currentTime() in the target's
            // folder, so the target path only changes when the rename runs.
            zipTmpFile = new File(zipFile.getParent() + "/" + Utils.currentTime());
            zos = new ZipOutputStream(new FileOutputStream(zipTmpFile));
            for (int i = 0; i < folderPaths.size(); ++i) {
                zipFile(zos, folderPaths.get(i), basePath);
            }
            zipTmpFile.renameTo(zipFile);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // The temporary file still exists only after an exception or a failed rename, and is
            // then removed. zos.close() runs afterwards and finishes the archive through the
            // still-open stream.
            if (zipTmpFile != null && zipTmpFile.exists()) {
                zipTmpFile.delete();
            }

            if (zos != null) {
                zos.close();
            }
        }
    }

    /**
     * @param basePath       条目名中要去掉的路径前缀
     * @param file           待压缩的文件或文件夹
     * @param zipOutputSteam zip数据输出流
     * @throws IOException
     */
    private static void zipFile(ZipOutputStream zipOutputSteam, File file, String basePath) throws IOException {
        FileInputStream inputStream = null;
        try {
            // String.replace removes every occurrence of basePath, not just the prefix. For
            // example, "/sd/n/A/p.png" with base "/sd/n" becomes "A/p.png" once the leading '/' is
            // dropped.
            String nowPath = file.getAbsolutePath().replace(basePath, "");
            if (nowPath.startsWith("/")) {
                nowPath = nowPath.substring(1);
            }
            String filename = file.getName();

            if (file.isDirectory()) {  // 如果是文件夹  
                File[] fileList = file.listFiles();
                for (int i = 0; i < fileList.length; ++i) {
                    zipFile(zipOutputSteam, fileList[i], basePath);
                }
            } else {
                byte[] buffer = new byte[4096];
                int bytes_read = 0;
                inputStream = new FileInputStream(file);
                zipOutputSteam.putNextEntry(new ZipEntry(nowPath));
                while ((bytes_read = inputStream.read(buffer)) != -1) {
                    zipOutputSteam.write(buffer, 0, bytes_read);
                }
                zipOutputSteam.closeEntry();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Extracts every entry of the package under dst. Files that already exist are not overwritten.
     * After each extracted note file is written, it is loaded and saved again with synced set to
     * false.
     */
    public static void unpackageNotes(String pkgFilePath, String dst) throws Exception {
        File pkgFile = new File(pkgFilePath);
        ZipFile zipFile = new ZipFile(pkgFile);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                InputStream in = zipFile.getInputStream(entry);

                String fullPath = dst + "/" + entry.getName();
                File file = new File(fullPath);

                // 跳过会解压到目标目录之外的条目
                if (!file.getCanonicalPath().startsWith(new File(dst).getCanonicalPath() + File.separator)) {
                    in.close();
                    continue;
                }

                // Any file whose folder is named ".pdf" is stored flat in PanelManager.PDF_DOC_DIR
                // instead, for example "x/.pdf/doc.pdf".
                if (".pdf".equals(file.getParentFile().getName())) {
                    file = new File(PanelManager.PDF_DOC_DIR + "/" + file.getName());
                }

                // Checked after the redirect, so an existing copy at either location makes the
                // entry a no-op.
                if (file.exists()) {
                    continue;
                }

                if (!file.exists()) {
                    File pFile = file.getParentFile();
                    if (!pFile.exists()) {
                        pFile.mkdirs();
                    }

                    file.createNewFile();
                }

                FileOutputStream out = new FileOutputStream(file);
                try {
                    int bufferSize = 1024 * 1024;
                    byte[] buffer = new byte[bufferSize];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) > 0) {
                        out.write(buffer, 0, bytesRead);
                    }
                } finally {
                    in.close();
                    out.close();
                }

                // Only files that PanelManager.isNoteFile accepts are updated, after their stream
                // has been closed.
                if (PanelManager.isNoteFile(file)) {
                    NoteInfo noteInfo = NoteFileUtils.getNoteInfo(file.getAbsolutePath());
                    noteInfo.setSynced(false);
                    NoteFileUtils.updateNoteInfo(noteInfo, file.getAbsolutePath(), null);
                }
            }
        } finally {
            // Closing in finally releases the archive even when an entry fails midway.
            zipFile.close();
        }
    }
}
