/*
 * Holds one note's metadata as a plain object that Gson turns into JSON and back. It also works
 * out the note's related file paths from notePath, pdf, res and version. The resource directory
 * comes from getResDir, and getResWithDir rebuilds it next to the note file. getPdfPath and
 * getOcrPath choose a path layout by comparing version against split. Sync state is kept in usn,
 * netDirty, synced and lastSyncUSN, and lastSyncUSN also carries the cloud-file marker.
 */
package com.obtenor.paint.gson;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.bitmapcache.NoteFileUtils;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.Utils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Jnotes 的信息
 */

public class NoteInfo {

    /**
     * Jnotes的名字
     */
    public String name;

    /**
     * 创建、修改的时间
     */
    public Long date;

    /**
     * 枚举，定义Jnotes的类型
     */
    public enum NoteType {
        @SerializedName("0") infinite,  // 无限延伸多页的Jnotes
        @SerializedName("1") limited,  // 有限制的，固定页数的Jnotes
        @SerializedName("2") document // 包含PDF的Jnotes
    }

    public enum NoteVersion {
        @SerializedName("0") old,
        @SerializedName("1") base,
        @SerializedName("2") split
    }

    public enum PageType {
        @SerializedName("0") paper,
        @SerializedName("1") document
    }

    public enum PageOrientation {
        @SerializedName("0") portrait,
        @SerializedName("1") landscape
    }

    public static int minPageWidth = 1000;

    /**
     * 统一定义文档标准页的配置。
     **/
    public static class A4_Page {
        /**
         * A static nested class with no constructor, used only for its shared page constants.
         */
        public static int backgroundColor = 0xFFFAFAFA;

        public static int width = 1440;
        public static int height = 2030;

        /**
         * 宽与高的比例
         */
        public static float ratio = (float) width / (float) height;
    }

    /**
     * 当前页号与页数
     */
    public int pageIndex;
    /**
     * The constructor starts with pageIndex 0 and pageCount 1.
     */
    public int pageCount;


    /**
     * 唯一的id号，由字母和数字组成，相当于一个32位长的“随机数”
     */
    public String id;

    /**
     * 当前页的宽度
     */
    public float width;

    /**
     * 当前页的高度
     */
    public float height;

    /**
     * 当前Jnotes的类型
     */
    @SerializedName("type")
    public NoteType type;

    /**
     * 当前的背景是否能移动
     */
    public boolean movableBackground;

    /**
     * 包含了PDF的Jnotes的PDF名、路径
     */
    public String pdf;

    /**
     * 当前Note的usn（update serial number）号
     */
    private long usn;

    /**
     * 表示当前的Jnotes 是否已经和云上的同步
     */
    private boolean synced;

    /**
     * 同步逻辑使用的标记
     */
    private boolean netDirty;

    /**
     * 最后同步的 usn
     */
    private long lastSyncUSN;

    /**
     * 原始路径
     */
    private String originalPath;


    /**
     * 配置文件的版本，用来版本升级使用
     */
    @SerializedName("version")
    public NoteVersion version;

    /**
     * 收藏
     */
    public boolean favor;

    /**
     * tags
     */
    public List<String> tags;

    /*
     * 当前Jnotes的存放路径
     */
    private String notePath;

    /**
     * resources 的存放目录名
     */
    private String res;


    public static String generalId() {
        return Utils.getUUID32();
    }

    /**
     * 由 notePath 得到的 res 目录。
     */
    public static String getResDir(String notePath) {
        // The result is the note's parent path, a slash, the note file name without its suffix,
        // and then resSuffix. For example, parent /a/b and bare name note give /a/b/note__res__.
        return FileUtils.getParentPath(notePath) + "/" + FileUtils.getFileNameWithoutSuffix(notePath) + resSuffix;
    }

    public static String resSuffix = "__res__";

    public static boolean isResDir(String path) {
        // A plain suffix test on resSuffix. A null path throws NullPointerException.
        return path.endsWith(resSuffix);
    }

    /**
     * Gson calls this no-arg constructor before filling in fields, so any field missing from the
     * JSON keeps the default set here. id is null for a moment and then gets a fresh value from
     * generalId.
     */
    public NoteInfo() {
        super();
        pageIndex = 0;
        pageCount = 1;
        name = "";
        type = NoteType.infinite;
        pdf = "";
        width = 0;
        height = 0;
        setNetDirty(false);
        setUsn(0);
        setLastSyncUSN(0);
        originalPath = "";
        date = Long.valueOf(0);
        version = null;
        id = null;
        movableBackground = false;
        favor = false;
        tags = new ArrayList<String>();
        notePath = "";
        res = "";
        id = generalId();
    }

    public void createResDir() {
        // Only assigns the derived path to res and does not touch the file system. res then holds
        // a full path, which getResWithDir handles by taking just its file name.
        this.res = getResDir(this.notePath);
    }

    public long getLastSyncUSN() {
        return this.lastSyncUSN;
    }

    public String getName(String currentUuid) {
        // NoteFileUtils.initNoteName is given this note and the uuid before name is read. The
        // no-argument getName returns the field without this step.
        NoteFileUtils.initNoteName(this, currentUuid);
        return this.name;
    }

    public String getNotePath() {
        return this.notePath;
    }

    public String getOcrPath() {
        String ocrPath, pdfPath;
        // A null version is treated like old or base. Both branches append .ocr to the PDF's file
        // name in the same directory, e.g. /n/x.pdf becomes /n/x.pdf.ocr.
        if (version == null || version.ordinal() < NoteVersion.split.ordinal()) {
            pdfPath = getPdfPath();
            if (pdfPath == null) {
                return null;
            }
            File file = new File(pdfPath);
            ocrPath = file.getParent() + "/" + file.getName() + ".ocr";
        } else {
            pdfPath = getPdfPath();
            if (pdfPath == null) {
                return null;
            }
            ocrPath = FileUtils.getParentPath(pdfPath) + "/" + FileUtils.getFileName(pdfPath) + ".ocr";
        }

        return ocrPath;
    }

    public String getOriginalPath() {
        return this.originalPath;
    }

    public String getPdfCatalog() {
        return getResWithDir() + "/catalog.json";
    }

    public String getPdfOldPath() {
        // A null pdf gives an empty string instead of a path ending in "null".
        if (pdf == null) {
            return "";
        }
        return PanelManager.PDF_DOC_DIR + "/" + pdf;
    }

    /**
     * 获得这个NoteInfo的PDF的完整路径
     */
    public String getPdfPath() {
        // Only document notes have a PDF, so every other type gets an empty string.
        if (type != NoteType.document) {
            return "";
        }
        // The older layout keeps the PDF beside the note file or in PDF_DOC_DIR. The split layout
        // keeps it inside the resource directory, as in the else branch.
        if (version == null || version.ordinal() < NoteVersion.split.ordinal()) {
            if (notePath != null) {
                File nf = new File(notePath);
                if (nf.exists()) {
                    String fp = nf.getParent();
                    // Candidates are tried in this order: sibling with the pdf's full file name,
                    // then without its suffix, then the .ncc fallbacks, and finally
                    // PDF_DOC_DIR/pdf.
                    File pdf_path = new File(fp + "/" + FileUtils.getFileName(pdf)); // 有后缀
                    if (pdf_path.exists()) {
                        return pdf_path.getAbsolutePath();
                    } else {
                        pdf_path = new File(fp + "/" + FileUtils.getFileNameWithoutSuffix(pdf)); // 去掉后缀
                        if (pdf_path.exists()) {
                            return pdf_path.getAbsolutePath();
                        } else {
                            //专为ncc 兼容
                            String fileName = nf.getName();
                            if (fileName.endsWith(".ncc")) {
                                // For a note under BACKUP_NOTE_DIR, a PDF named after the note is
                                // searched for under NOTE_FILE_DIR first.
                                if (nf.getAbsolutePath().startsWith(PanelManager.BACKUP_NOTE_DIR)) {
                                    String copyPath = FileUtils.findFile(PanelManager.NOTE_FILE_DIR,
                                            FileUtils.removeFileSuffix(fileName) + ".pdf");
                                    if (copyPath != null) {
                                        return copyPath;
                                    }
                                }

                                fileName = fp + "/" + FileUtils.removeFileSuffix(fileName) + ".pdf";
                                File pdfFile = new File(fileName);
                                if (pdfFile.exists()) {
                                    return fileName;
                                } else {
                                    fileName = PanelManager.PDF_DOC_DIR + "/" + pdf;
                                    pdfFile = new File(fileName);
                                    if (pdfFile.exists()) {
                                        return pdfFile.getAbsolutePath();
                                    } else {
                                        // The last .ncc fallback returns the sibling <note
                                        // name>.pdf path without checking that it exists.
                                        File noteFile = new File(notePath);
                                        fileName = noteFile.getParent() + "/" + FileUtils.getFileNameWithoutSuffix(notePath) + ".pdf";
                                        return fileName;
                                    }
                                }
                            }
                        }
                    }

                }
            }
            // This is reached when notePath is null, the note file is missing, no candidate
            // exists, or the note is not .ncc.
            if (pdf == null) {
                return "";
            }
            return PanelManager.PDF_DOC_DIR + "/" + pdf;
        } else {
            return getResWithDir() + "/" + pdf;
        }
    }

    /**
     * 存的文件名。
     * 没有父目录，带有 __res__ 后缀
     */
    public String getRes() {
        return res;
    }

    /**
     * 带有父目录的 res 路径
     */
    public String getResWithDir() {
        String path;
        // With no stored res, the name is derived from notePath and cached into res as a bare file
        // name, so this getter changes state.
        if (res.isEmpty()) {
            path = getResDir(this.notePath);
            this.res = FileUtils.getFileName(path);
        } else {
            // Only the file name of res is kept and is rejoined with the note's current parent.
            // The resource directory therefore follows the note if it moves.
            String basePath = FileUtils.getParentPath(this.notePath);
            path = basePath + "/" + FileUtils.getFileName(this.res);
        }

        // 等于笔记根目录时返回空串
        return path.equals(new File(PanelManager.NOTE_FILE_DIR).getAbsolutePath()) ? "" : path;
    }

    public long getUsn() {
        return this.usn;
    }

    public boolean hasDocument() {
        return this.pdf != null && !this.pdf.isEmpty();
    }

    public boolean isCloudFile() {
        // setCloudFile writes the same value, so any later setLastSyncUSN call clears the marker.
        return this.lastSyncUSN == -123L;
    }

    public boolean isNetDirty() {
        return this.netDirty;
    }

    public boolean isSynced() {
        return this.synced;
    }

    public void setCloudFile() {
        this.lastSyncUSN = -123L;
    }

    public void setLastSyncUSN(long lastSyncUSN) {
        this.lastSyncUSN = lastSyncUSN;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNetDirty(boolean netDirty) {
        this.netDirty = netDirty;
    }

    public void setNotePath(String notePath) {
        this.notePath = notePath;
    }

    public void setOriginalPath(String originalPath) {
        this.originalPath = originalPath;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public void setResWithSuffix(String fileName) {
        // For example, fileName note gives res note__res__.
        this.res = fileName + resSuffix;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public void setUsn(long usn) {
        this.usn = usn;
    }

    /**
     * 转换为json字符串
     */
    public static String noteInfoToString(NoteInfo note) {
        // Gson also writes private fields such as usn, notePath and res, but never static ones
        // such as resSuffix or minPageWidth.
        Gson json = new Gson();
        return json.toJson(note);
    }

    /**
     * string 转换为 NoteInfo 类
     */
    public static NoteInfo stringToNoteInfo(String source) {
        Gson json = new Gson();
        // Null or empty input yields null from Gson.
        return json.fromJson(source, NoteInfo.class);
    }

    @Override
    public String toString() {
        // Serializes the whole object to JSON, so the result changes whenever any stored field
        // changes.
        return noteInfoToString(this);
    }

    public String getName() {
        return name;
    }
}
