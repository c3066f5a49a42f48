/*
 * Holds one page of a note: its drawable materials, an undo/redo action holder, a view offset and
 * the PageInfo metadata, and moves them to and from disk. Files ending in a 16-byte trailer come
 * from writePage and are read by readInfo, readMaterials and readMaterialInfoList, and
 * updateStoredInfo rewrites that tail in place. readContent follows offsets taken from a
 * PageStorageInfo, while readObject and readLegacyFormat parse sequential streams like the one
 * writeMaterials produces. Two bits in stateFlags track whether info and content are loaded, and
 * loadContent uses them to read the info first and the materials second. searchText finds matching
 * text boxes and merges in handwriting recognition results, some of which arrive later through a
 * callback.
 */
package com.obtenor.paint;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;

import com.obtenor.paint.action.Action;
import com.obtenor.paint.bitmapcache.DataVersion;
import com.obtenor.paint.bitmapcache.HandwritingRecognizer;
import com.obtenor.paint.bitmapcache.HandwritingRecognizer.RecognizeRequest;
import com.obtenor.paint.bitmapcache.PdfOcrIndexer.OcrBlock;
import com.obtenor.paint.bitmapcache.PdfOcrIndexer.OcrRegion;
import com.obtenor.paint.drawable.Image;
import com.obtenor.paint.drawable.Material;
import com.obtenor.paint.drawable.Selector;
import com.obtenor.paint.drawable.Text;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.gson.HandwritingInfos;
import com.obtenor.paint.gson.MaterialInfoList;
import com.obtenor.paint.gson.MaterialStorageInfo;
import com.obtenor.paint.gson.MaterialStorageInfoShort;
import com.obtenor.paint.gson.NoteInfo;
import com.obtenor.paint.gson.PageInfo;
import com.obtenor.paint.gson.user.PageStorageInfo;
import com.obtenor.paint.stream.BufferedFileOutputStream;
import com.obtenor.paint.stream.DataReader;
import com.obtenor.paint.stream.FileSource;
import com.obtenor.paint.stream.OutputSink;
import com.obtenor.paint.stream.PageStateHolder;
import com.obtenor.paint.utils.FileUtils;
import com.obtenor.paint.utils.MaterialList;
import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The manager and the note info are held through weak references. Once the manager has been
 * collected, getManager returns null, and readObject, readLegacyFormat, searchText and clone then
 * give up early with false, an empty list or null.
 */
public class NotePage implements Serializable, PageStateHolder {
    /**
     * A caller-side handle for the late handwriting results of searchText. Setting finished to
     * true before the result arrives stops the callback from being invoked.
     */
    public static class RecognitionRequest {
        public interface ResultCallback {
            void onResult(NotePage page, List<OcrBlock> blocks);
        }

        public boolean finished = false;
        /**
         * Must be non-null whenever the request is passed to searchText, because the recognition
         * listener calls it without a null check.
         */
        public ResultCallback callback = null;
    }


    public Bitmap bitmap = null;
    /**
     * When false, every material built during a read is set to non-immediate only while its own
     * data is read. Each material is set back to immediate right after, so the flag never outlives
     * the read.
     */
    boolean immediate = true;

    /**
     * The page's live drawable list, whose element-change listener comes from the manager.
     * readObject and readLegacyFormat clear it before filling it, whereas readContent and
     * readMaterials only append to it.
     */
    MaterialList<Material> materials;
    public int counter = 0;
    /**
     * The view transform. readInfo and readContent replace the object with a freshly parsed one,
     * while readObject and readLegacyFormat fill the existing instance in place.
     */
    TransformMatrix offset;
    ActionHolder actionManager;
    public TransformMatrix scratchState = new TransformMatrix();
    private boolean dirty = false;
    /**
     * Gates the usn increment in writePage. setDirty(false) turns it off, so a page written after
     * being marked clean keeps its current usn until something turns it back on.
     */
    private boolean usnEnabled = true;


    /**
     * Several readers replace this object outright, so a reference obtained earlier through
     * getPageInfo can go stale. getPageInfoCopy returns a detached clone instead.
     */
    PageInfo pageInfo = new PageInfo();
    protected WeakReference<PanelManager> managerRef = null;
    public WeakReference<NoteInfo> noteInfoRef = null;

    public static String fileExtension = ".p";
    /**
     * Resolved against resPath. writePage writes the custom background here, and readMaterials
     * loads it back from here.
     */
    public static final String customBackgroundFileName = "cust" + fileExtension;
    /**
     * Written as the last int of every trailer. readInfo and updateStoredInfo compare against it
     * before they trust the other trailer slots.
     */
    public static int magicNumber = 0x1234;

    /**
     * A separate page whose materials are drawn as this page's background. It only counts when
     * backgroundMode is custom, as hasCustomBackground checks.
     */
    NotePage customBackgroundPage = null;
    private String resPath = "";
    private String filePath = "";
    /**
     * The most recent handwriting request started by searchText. The next search marks it
     * finished, which makes its listener drop any late result.
     */
    private HandwritingRecognizer.RecognizeRequest pendingRecognition = null;
    /**
     * For example, path "notes" and id "abc" give "notes/abc.p".
     */
    public static String buildPath(String path, String id) {
        return path + "/" + id + fileExtension;
    }

    /**
     * Bit set built from infoLoaded and contentLoaded. loadContent and loadInfoFromFile also
     * synchronize on the object this field currently holds.
     */
    private Integer stateFlags = 0;
    private int infoLoaded = 0x0001;
    private int contentLoaded = 0x0002;
    public int index = 0;
    /**
     * Filled and cleared only through addRecognizedRegions and clearRecognizedRegions.
     * getRecognizedRegions hands out this same live list.
     */
    private List<OcrBlock> recognizedRegions = new ArrayList<>();


    /**
     * Appends one OcrBlock to regions for every handwriting match of query. With findAll false,
     * how many matches come back is up to HandwritingRecognizer.matchText.
     */
    private void collectRecognitionRegions(HandwritingInfos infos, List<OcrBlock> regions, String query, boolean findAll) {
        List<HandwritingRecognizer.Match> matches = HandwritingRecognizer.matchText(infos, query, findAll);
        if (matches.isEmpty()) {
            return;
        }

        for (HandwritingRecognizer.Match match: matches) {
            OcrBlock block = new OcrBlock();
            OcrRegion region = new OcrRegion();

            // The block bounds cover the whole recognized area, infos width by height, and not
            // just the match. Only the region carries the match rectangle.
            block.bounds.set(0, 0, infos.getWidth(), infos.getHeight());

            Rect bound = match.bounds;
            // Corners run clockwise from the top-left: (left,top), (right,top), (right,bottom),
            // (left,bottom). searchText builds its regions in the same order.
            region.points.add(new Point(bound.left, bound.top));
            region.points.add(new Point(bound.right, bound.top));
            region.points.add(new Point(bound.right, bound.bottom));
            region.points.add(new Point(bound.left, bound.bottom));

            block.regions.add(region);
            regions.add(block);
        }
    }

    /**
     * Parses the stream format used before actions got their own holder, and readObject only calls
     * it when noteVersion is below addActionManager. The layout is: key, a count of materials
     * stored with raw class names, a list of indices choosing which of them are on the page, the
     * action stack, the offset, and then either the page info JSON or a background color. Any
     * material or action that fails to build aborts the whole read with false, whereas readObject
     * silently skips such entries.
     */
    private boolean readLegacyFormat(DataReader input) {
        PanelManager manager = getManager();
        if (manager == null) {
            return false;
        }

        byte[] readInt = new byte[4];
        try {
            // The stream must start with noteKeyA byte for byte. On a mismatch the bytes actually
            // read are logged one by one before failing.
            byte[] key = NoteConstants2.noteKeyA;
            byte[] inKey = new byte[key.length];
            input.read(inKey);
            if (!PanelUtils.compareBytes(key, inKey)) {
                for (int i = 0; i < key.length; i++) {
                    XLog.dbg("## %x", Integer.valueOf(inKey[i]));
                }
                XLog.error("old Not a ncc format");
                return false;
            }

            int nElements = Utils.readInputStreamInt(input, readInt);

            List<Material> previousMaterials = new ArrayList<>();
            int loops = 0;
            // Runs exactly nElements times. When nElements is zero or negative, no class names are
            // read at all.
            while (true) {
                String className;
                if (loops < nElements) {
                    int classNameLength = Utils.readInputStreamInt(input, readInt);

                    // Lengths outside 0..1024 are treated as corrupt data and fail the read before
                    // any buffer is allocated.
                    if (classNameLength < 0 || classNameLength > 1024) {
                        XLog.error("wrong length: " + classNameLength);
                        return false;
                    }

                    byte[] classBytes = new byte[classNameLength];
                    if (input.read(classBytes) != classNameLength) {
                        XLog.error("read class failed");
                        return false;
                    }

                    className = new String(classBytes);
                } else {
                    break;
                }

                Class<?>[] paramsTypes = {PanelManager.class};
                try {
                    // The class name is used as a fully qualified Java class name, and the class
                    // must have a constructor that takes a PanelManager.
                    Material other = (Material) Class.forName(className).getDeclaredConstructor(paramsTypes).newInstance(manager);
                    other.setPanelManager(manager);
                    if (!immediate) {
                        other.setImmediate(false);
                    }
                    other.readObject(input);
                    other.setImmediate(true);
                    previousMaterials.add(other);
                } catch (Exception ex) {
                    XLog.error("new Other Action instance " + className + ": " + Utils.getStackTrace(ex));
                    return false;
                }

                ++loops;
            }

            int materialCount = previousMaterials.size();
            // What follows is a list of indices into previousMaterials, and only the materials it
            // names become visible on the page.
            int materialRefNumber = Utils.readInputStreamInt(input, readInt);

            materials.clear();
            for (int i = 0; i < materialRefNumber; i++) {
                int materialId = Utils.readInputStreamInt(input, readInt);
                // An index outside 0..materialCount-1 is logged and skipped rather than failing
                // the read. With three materials, for example, index 3 or -1 is dropped.
                if (materialId < 0 || (materialId >= materialCount)) {
                    XLog.error("bad material id: " + materialId + ", index: " + i);
                    continue;
                }

                Material m = previousMaterials.get(materialId);
                // Selectors are kept out of the page list. They stay in previousMaterials, though,
                // so actions can still link to them.
                if (!(m instanceof Selector)) {
                    materials.add(m);
                }
            }

            if (pageInfo.noteVersion >= DataVersion.addActionManager.getValue()) {
                actionManager.readObject(input);
            }

            // This is the stack position that was current when the page was saved. It is applied
            // only after all actions are added, because setIndex needs the full stack in place.
            int oldActionSize = Utils.readInputStreamInt(input, readInt);
            int actions = Utils.readInputStreamInt(input, readInt);

            ActionStack actionStack = actionManager.getStack();

            for (int i = 0; i < actions; i++) {
                String className = Utils.readInputStreamString(input);
                try {
                    Action action = (Action) Class.forName(className).newInstance();
                    action.setPanelManager(manager);
                    action.readObject(input);
                    // Actions resolve their material references against every material that was
                    // read, including ones the index list left off the page.
                    action.linkMaterial(previousMaterials);
                    action.freeReadTemp();
                    actionStack.add(action);
                } catch (Exception e) {
                    XLog.error("new instance " + className + ": " + Utils.getStackTrace(e));
                    return false;
                }
            }

            // This back-linking has to wait until every action is on the stack, so that each
            // material sees the complete list.
            for (Material material: previousMaterials) {
                material.linkActions(actionStack.actions);
            }

            actionStack.setIndex(oldActionSize);
            offset.readObject(input);

            // Newer streams replace pageInfo with the parsed JSON. Older ones carry only a
            // background color, which is applied to the manager rather than to this page.
            if (pageInfo.noteVersion >= DataVersion.newNoteInfoStruct.getValue()) {
                Utils.readInputStreamInt(input, readInt); // ignore old board background color
                String infoJson = Utils.readInputStreamString(input);
                if ((infoJson != null) && !infoJson.isEmpty()) {
                    pageInfo = PageInfo.parse(infoJson);
                }
            } else {
                int oldBgColor = Utils.readInputStreamInt(input, readInt);
                manager.setBackgroundColor(oldBgColor);
            }

            return true;
        } catch (IOException e) {
            XLog.error("read material failed:" + Utils.getStackTrace(e));
        }

        return false;
    }

    /**
     * Builds a bare page with no inherited background settings and with both loaded flags clear,
     * so a later loadContent reads everything from disk. readMaterials uses it for the custom
     * background file.
     */
    public static NotePage createPage(PanelManager manager) {
        NotePage note = new NotePage();
        if (manager != null) {
            note.managerRef = new WeakReference<>(manager);
        }

        note.actionManager = new ActionHolder();
        note.materials = new MaterialList<>();
        note.materials.setOnElementChangedListener(manager.getOnElementChangedListener());
        note.offset = new TransformMatrix();
        return note;
    }

    private NotePage() {
    }

    /**
     * Creates a new, empty page that takes its background assist, corner lock, custom background
     * id and background colors, mode and grid from the manager's current page (the manager decides
     * how lastPage is used, including when it is null). The page gets A4 size, and its content
     * counts as already loaded.
     */
    public NotePage(PanelManager manager) {
        managerRef = new WeakReference<>(manager);
        actionManager = new ActionHolder();
        materials = new MaterialList<>();
        materials.setOnElementChangedListener(manager.getOnElementChangedListener());
        offset = new TransformMatrix();

        NotePage lastPage = manager.getCurrentPage();
        if (lastPage != null) {
            pageInfo.backgroundAssist = lastPage.pageInfo.backgroundAssist;
            pageInfo.setLockedLeftTop(lastPage.pageInfo.isLockedLeftTop());
            pageInfo.customBackgroundId = lastPage.pageInfo.customBackgroundId;
        }

        pageInfo.noteVersion = manager.getVersion();
        pageInfo.backgroundColor = manager.getBackgroundColor(lastPage);
        pageInfo.backgroundGridColor = manager.getBackgroundGridColor(lastPage);
        pageInfo.backgroundMode = manager.getBackgroundMode(lastPage);
        pageInfo.backgroundGridMovable = manager.isDefaultBackgroundMovable();
        pageInfo.backgroundGridInterval = manager.getBackgroundGridInterval(lastPage);
        pageInfo.width = NoteInfo.A4_Page.width;
        pageInfo.height = NoteInfo.A4_Page.height;

        // When the inherited mode is custom, the previous page's background page is copied into a
        // new page. It shares the same material objects, because addAll copies references and not
        // the materials themselves.
        if ((lastPage != null) && (pageInfo.backgroundMode == BackgroundType.custom.ordinal())) {
            if (lastPage.customBackgroundPage != null) {
                customBackgroundPage = new NotePage(manager, lastPage.customBackgroundPage);
                // Setting this to null keeps the background page from having a background page of
                // its own.
                customBackgroundPage.customBackgroundPage = null;

                customBackgroundPage.materials.addAll(lastPage.customBackgroundPage.materials);
            }
        }

        // Marked loaded so that loadContent never tries to read a file for a page that only exists
        // in memory.
        this.setContentLoaded(true);
        this.setInfoLoaded(true);
    }

    /**
     * Builds a page meant to serve as a custom background. It copies size, orientation, corner
     * lock, assist mode and custom background id from customPage, and takes its colors and grid
     * from the manager for customPage. It has no materials of its own.
     */
    public NotePage(PanelManager manager, NotePage customPage) {
        managerRef = new WeakReference<>(manager);
        actionManager = new ActionHolder();
        materials = new MaterialList<>();
        materials.setOnElementChangedListener(manager.getOnElementChangedListener());
        offset = new TransformMatrix();

        pageInfo.backgroundAssist = customPage.pageInfo.backgroundAssist;
        pageInfo.noteVersion = manager.getVersion();
        pageInfo.backgroundColor = manager.getBackgroundColor(customPage);
        pageInfo.backgroundGridColor = manager.getBackgroundGridColor(customPage);
        pageInfo.backgroundMode = manager.getBackgroundMode(customPage);
        pageInfo.backgroundGridMovable = manager.isDefaultBackgroundMovable();
        pageInfo.backgroundGridInterval = manager.getBackgroundGridInterval(customPage);
        pageInfo.orientation = customPage.pageInfo.orientation;
        pageInfo.setLockedLeftTop(customPage.pageInfo.isLockedLeftTop());
        pageInfo.width = customPage.pageInfo.width;
        pageInfo.height = customPage.pageInfo.height;
        pageInfo.customBackgroundId = customPage.pageInfo.customBackgroundId;
        this.setContentLoaded(true);
        this.setInfoLoaded(true);
    }

    /**
     * Throws if managerRef was never set, which can only happen for a page from createPage(null).
     * Otherwise it returns null once the manager is gone.
     */
    public PanelManager getManager() {
        return managerRef.get();
    }

    public String getResPath() {
        return resPath;
    }

    public TransformMatrix getOffset() {
        return offset;
    }

    public long getUsn() {
        return pageInfo.usn;
    }

    public boolean isBookmark() {
        return pageInfo.bookmark;
    }

    /**
     * Gives "empty", or the material count followed by the last material's name, such as "3-Text".
     */
    public String getSummary() {
        if (materials.isEmpty()) {
            return "empty";
        }
        else {
            return materials.size() + "-" + materials.get(materials.size() - 1).getName();
        }
    }

    boolean isBackgroundGridMovable() {
        return pageInfo.backgroundGridMovable;
    }

    public boolean hasCustomBackground() {
        return (getBackgroundMode() == BackgroundType.custom.ordinal()) && (customBackgroundPage != null);
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isDocument() {
        return (pageInfo.type == NoteInfo.PageType.document);
    }

    public boolean isContentLoaded() {
        return ((stateFlags & contentLoaded) != 0);
    }

    public boolean isInfoLoaded() {
        return ((stateFlags & infoLoaded) != 0);
    }

    /**
     * Two pages match only if both have a background page, their custom background keys are equal,
     * and the usn values stored in the two background pages' PageInfo are equal.
     */
    public boolean hasSameBackground(NotePage other) {
        if (other.customBackgroundPage == null || customBackgroundPage == null) {
            return false;
        }

        PageInfo a = other.customBackgroundPage.pageInfo;
        PageInfo b = customBackgroundPage.pageInfo;

        return other.getCustomBackgroundKey().equals(getCustomBackgroundKey()) && (a.usn == b.usn);
    }

    public boolean isUsnEnabled() {
        return usnEnabled;
    }

    /**
     * Reads the page info first when it is missing, because readMaterials needs backgroundMode to
     * decide whether to load the custom background. The check-then-lock-then-check pattern makes
     * concurrent callers return early once another thread has finished. A page that is already
     * loaded returns true without touching filePath.
     */
    public boolean loadContent(String filePath) throws IOException {
        if (isContentLoaded()) {
            return true;
        }

        if (!isInfoLoaded()) {
            loadInfoFromFile(filePath);
        }

        if (isContentLoaded()) {
            return true;
        }

        synchronized (stateFlags) {
            if (isContentLoaded()) {
                return true;
            }

            // setFile must run before readMaterials, because it sets resPath, which materials,
            // image cleanup and the custom background file all resolve against.
            setFile(filePath);

            File pageFile = new File(filePath);
            // A missing file returns false and leaves the content flag clear, so a later call
            // tries again.
            if (!pageFile.exists()) {
                XLog.error("Page load. file not found");
                return false;
            }

            FileSource pageSource = new FileSource(filePath);
            boolean result = readMaterials(pageSource);
            pageSource.close();

            return result;
        }
    }

    /**
     * Uses the path stored by setFile, so loadInfo has to run after setFile or loadContent.
     */
    public boolean loadInfo() {
        String filePath = getFilePath();
        return loadInfoFromFile(filePath);
    }

    /**
     * Reads only the offset and the page info from a trailer-format page. It reads the offset from
     * position 0, so it expects the page to start at the beginning of the source. When the last
     * int is not magicNumber it returns false without marking anything loaded.
     */
    public boolean readInfo(DataReader input) {
        try {
            byte[] readInt = new byte[4];

            // Suppose the trailer was written after a page info string that ends at position 1050,
            // so the length is 1066. The magic number sits at 1062, the page info position at
            // 1058, the material list position at 1054, and the first slot at 1050.
            long currentPos = input.length();
            input.seek(currentPos - 4);
            int requestMagicNumber = Utils.readInputStreamInt(input, readInt);

            if (requestMagicNumber != NotePage.magicNumber) {
                return false;
            }

            input.seek(0);
            Object m = Utils.stringToGson(Utils.readInputStreamString(input), TransformMatrix.class);
            if (m instanceof TransformMatrix) {
                offset = (TransformMatrix) m;
            }

            currentPos = input.length();
            input.seek(currentPos - 8);
            int pageInfoPos = Utils.readInputStreamInt(input, readInt);
            input.seek(pageInfoPos);

            Object pageInfoT = Utils.stringToGson(Utils.readInputStreamString(input), PageInfo.class);
            if (pageInfoT instanceof PageInfo) {
                this.pageInfo = (PageInfo) pageInfoT;
                // A stored grid alpha byte of 0 to 25 reads as under 10 percent. It is then reset
                // to 50 percent, which stores 127 and reads back as 49.
                if (getBackgroundAlphaPercent() < 10) {
                    setBackgroundAlpha(50);
                }
            }

            this.setInfoLoaded(true);
        } catch (Exception e) {
            XLog.error("read page info failed", e);
            return false;
        } catch (OutOfMemoryError oom) {
            XLog.error("read page inf ooom: " + "");
            return false;
        }

        return true;
    }

    /**
     * Holds the stateFlags lock while it reads, and turns a missing file, any exception or running
     * out of memory into false.
     */
    public boolean loadInfoFromFile(String filePath) {
        synchronized (stateFlags) {
            try {
                File file = new File(filePath);
                if (!file.exists()) {
                    XLog.error("Page loadInfo, file not found");
                    return false;
                }

                FileSource pageSource = new FileSource(filePath);
                boolean loaded = readInfo(pageSource);
                pageSource.close();

                return loaded;

            } catch (Exception e) {
                XLog.error("read page info failed", e);
                return false;
            } catch (OutOfMemoryError oom) {
                XLog.error("read page inf ooom: " + "");
                return false;
            }
        }
    }

    /**
     * Reads the material directory, using the int 12 bytes from the end as its absolute position.
     * It returns null on any failure.
     */
    public MaterialInfoList readMaterialInfoList(FileSource pageSource) {
        Utils.currentTime();
        String name = "";
        long pos = -1;

        try {
            byte[] readInt = new byte[4];

            pos = pageSource.getFilePointer();
            pageSource.seek(pageSource.length() - 12);
            pageSource.seek(Utils.readInputStreamInt(pageSource, readInt));

            Object o = Utils.stringToGson(Utils.readInputStreamString(pageSource), MaterialInfoList.class);
            if (!(o instanceof MaterialInfoList)) {
                XLog.error("read MaterialInfoList failed");
                return null;
            }

            return (MaterialInfoList) o;

        } catch (Exception e) {
            XLog.error("read page content failed", e);
            return null;
        } catch (OutOfMemoryError oom) {
            XLog.error("read page oom: " + name);
            return null;
        } finally {
            if (pos >= 0) {
                try {
                    pageSource.seek(pos);
                } catch (IOException ignored) {

                }
            }
        }
    }

    public void setOffset(float x, float y) {
        offset.offsetX = x;
        offset.offsetY = y;
    }

    /**
     * With a null ps it reads a trailer-format page instead. Otherwise it reads sequentially from
     * the current position: the page info JSON, the offset JSON, an optional embedded custom
     * background, a material count, and then each material at the offset that ps gives for it.
     * Note that this order is page info first and offset second.
     */
    public boolean readContent(FileSource pageSource, PageStorageInfo ps) {
        String name = "";

        try {
            if (ps == null) {
                boolean loaded = readInfo(pageSource);
                if (!loaded) {
                    return false;
                }

                return readMaterials(pageSource);
            }

            Object pageInfoObj = Utils.stringToGson(Utils.readInputStreamString(pageSource), PageInfo.class);
            if (pageInfoObj instanceof PageInfo) {
                this.pageInfo = (PageInfo) pageInfoObj;
                if (getBackgroundAlphaPercent() < 10) {
                    setBackgroundAlpha(50);
                }
            }

            Object offsetObj = Utils.stringToGson(Utils.readInputStreamString(pageSource), TransformMatrix.class);
            if (offsetObj instanceof TransformMatrix) {
                offset = (TransformMatrix) offsetObj;
            }

            // An embedded background is read only when the mode is custom and all three offsets in
            // ps are positive. The zeros that writePage stores therefore always skip this step.
            if ((pageInfo.backgroundMode == BackgroundType.custom.ordinal()) && (ps.getCustomBackgroundStart() > 0) && (ps.getCustomBackgroundInfoStart() > 0) && (ps.getCustomBackgroundEnd() > 0)) {
                // The new page first inherits settings from the manager's current page, and
                // readContent then overwrites them with the stored ones.
                this.customBackgroundPage = new NotePage(getManager());

                pageSource.seek(ps.getCustomBackgroundInfoStart());
                Object pgObj = Utils.stringToGson(Utils.readInputStreamString(pageSource), PageStorageInfo.class);
                if (pgObj instanceof PageStorageInfo) {
                    PageStorageInfo pageStorageInfo = (PageStorageInfo) pgObj;
                    pageSource.seek(ps.getCustomBackgroundStart());
                    this.customBackgroundPage.readContent(pageSource, pageStorageInfo);
                    pageInfo.customBackgroundId = this.customBackgroundPage.getId();
                }

                this.customBackgroundPage.customBackgroundPage = null;
                // Jumps past the embedded background, so reading continues at the material count
                // no matter how far the nested read got.
                pageSource.seek(ps.getCustomBackgroundEnd());
            }

            byte[] readInt = new byte[4];
            // The count is only checked for being negative. Which materials are read depends on
            // ps.getMaterials alone.
            int size = Utils.readInputStreamInt(pageSource, readInt);
            if (size < 0) {
                XLog.error("page content materials size = " + size + ", " + pageSource.length() + " , " + pageSource.getFilePointer());
                return false;
            }

            Class<?>[] paramsTypes = {PanelManager.class};
            for (MaterialStorageInfo mi: ps.getMaterials()) {
                pageSource.seek(mi.getStart());
                name = mi.getName();
                Class<?> cls = ActionRegistry.getDrawable(mi.getName());
                Material material = (Material) cls.getDeclaredConstructor(paramsTypes).newInstance(getManager());
                material.setPanelManager(getManager());
                if (!immediate) {
                    material.setImmediate(false);
                }

                // A material that fails to read is logged but still added to the page in whatever
                // state it ended up in.
                boolean loaded = material.readContentV2(pageSource, mi.toShort());
                if (!loaded) {
                    XLog.error("Material: " + mi.getName() + " read failed");
                }
                material.setImmediate(true);
                materials.add(material);
            }
        } catch (Exception e) {
            XLog.error("read page content failed", e);
            return false;
        } catch (OutOfMemoryError oom) {
            XLog.error("read page oom: " + name);
            return false;
        }

        this.setContentLoaded(true);
        this.setInfoLoaded(true);

        return true;
    }

    /**
     * Loads the materials of a trailer-format page and expects pageInfo and resPath to be set
     * already, as loadContent arranges. With a custom background mode, it first loads cust.p from
     * resPath into a separate page.
     */
    public boolean readMaterials(FileSource pageSource) {
        Utils.currentTime();
        String name = "";

        try {
            if (pageInfo.backgroundMode == BackgroundType.custom.ordinal()) {
                String filePath = getResPath() + "/" + customBackgroundFileName;
                if (new File(filePath).exists()) {
                    customBackgroundPage = NotePage.createPage(getManager());
                    customBackgroundPage.loadContent(filePath);
                }
            }

            // The int 12 bytes from the end is the absolute position of the MaterialInfoList JSON,
            // start1 in writePage.
            pageSource.seek(pageSource.length() - 12);
            byte[] readInt = new byte[4];
            pageSource.seek(Utils.readInputStreamInt(pageSource, readInt));

            Object o = Utils.stringToGson(Utils.readInputStreamString(pageSource), MaterialInfoList.class);
            if (!(o instanceof MaterialInfoList)) {
                XLog.error("read MaterialInfoList failed");
                return false;
            }

            MaterialInfoList mil = (MaterialInfoList) o;
            Class<?>[] paramsTypes = {PanelManager.class};
            List<String> names = new ArrayList<>();

            // The directory can list entries in two forms. Full entries are converted with
            // toShort, and short ones are used as they are. writePage only ever fills the short
            // list.
            for (MaterialStorageInfo mi: mil.getMaterials()) {
                pageSource.seek(mi.getStart());
                name = mi.getName();
                Class<?> cls = ActionRegistry.getDrawable(mi.getName());
                Material material = (Material) cls.getDeclaredConstructor(paramsTypes).newInstance(getManager());
                material.setResPath(resPath);
                material.setPanelManager(getManager());

                if (!immediate) {
                    material.setImmediate(false);
                }

                boolean loaded = material.readContentV2(pageSource, mi.toShort());
                if (!loaded) {
                    XLog.error("Material: " + mi.getName() + " read failed");
                }

                // The file name of every image in use is collected so the cleanup below can keep
                // it.
                if (material instanceof Image) {
                    Image image = (Image) material;
                    String path = image.getImagePath();
                    names.add(FileUtils.getFileName(path));
                }
                material.setImmediate(true);
                materials.add(material);
            }

            for (MaterialStorageInfoShort mi: mil.getMs()) {
                pageSource.seek(mi.getS());
                name = mi.getN();
                Class<?> cls = ActionRegistry.getDrawable(mi.getN());
                Material material = (Material) cls.getDeclaredConstructor(paramsTypes).newInstance(getManager());
                material.setResPath(resPath);
                material.setPanelManager(getManager());

                if (!immediate) {
                    material.setImmediate(false);
                }

                boolean loaded = material.readContentV2(pageSource, mi);
                if (!loaded) {
                    XLog.error("Material: " + mi.getN() + " read failed");
                }

                if (material instanceof Image) {
                    Image image = (Image) material;
                    String path = image.getImagePath();
                    names.add(FileUtils.getFileName(path));
                }
                material.setImmediate(true);
                materials.add(material);
            }

            // remove image files no longer referenced by any material
            File dir = new File(this.resPath + "/image");
            // Because the kept names come only from Image materials, a page without images empties
            // its resPath/image folder.
            if (dir.exists()) {
                for (File f: dir.listFiles()) {
                    if (!names.contains(f.getName())) {
                        f.delete();
                    }
                }
            }
        }
        catch (Exception e) {
            XLog.error("read page content failed", e);
            return false;
        } catch (OutOfMemoryError oom) {
            XLog.error("read page oom: " + name);
            return false;
        }

        this.setContentLoaded(true);
        this.setInfoLoaded(true);

        return true;
    }

    /**
     * Returns rectangles for text materials whose newline-free text contains text, then adds
     * handwriting matches. Loaded content is searched in memory. Otherwise text boxes are read
     * from pageSource, using the trailer directory when ps is null and ps offsets when it is not.
     * If request is given, a later callback also receives the merged list.
     */
    public List<OcrBlock> searchText(FileSource pageSource, PageStorageInfo ps, String text, boolean findAll, RecognitionRequest request) {
        String name = "";
        PanelManager manager = getManager();
        List<OcrBlock> regions = new ArrayList<>();
        if (manager == null) {
            return regions;
        }

        // The query is quoted, so characters such as "." or "*" match literally. Wrapping it in
        // ".*" and calling matches() turns this into a contains test.
        Pattern pattern = Pattern.compile(".*" + Pattern.quote(text) + ".*");

        try {
            Class<?>[] paramsTypes = {PanelManager.class};

            if (isContentLoaded()) {
                for (Material material: materials) {
                    if (material instanceof Text) {
                        Text tBox = (Text) material;
                        // Newlines are removed because "." does not match a line break by default.
                        // For example, "hel\nlo world" still matches the query "lo wo".
                        Matcher matcher = pattern.matcher(tBox.getText().replaceAll("\n", ""));

                        if (matcher.matches()) {
                            OcrBlock block = new OcrBlock();
                            OcrRegion region = new OcrRegion();

                            tBox.getText();

                            Rect bound = material.rect();
                            region.points.add(new Point(bound.left, bound.top));
                            region.points.add(new Point(bound.right, bound.top));
                            region.points.add(new Point(bound.right, bound.bottom));
                            region.points.add(new Point(bound.left, bound.bottom));
                            block.regions.add(region);

                            regions.add(block);
                            // Returning here for the first text hit also skips handwriting
                            // recognition altogether.
                            if (!findAll) {
                                return regions;
                            }
                        }
                    }
                }

            } else if (ps == null) {

                MaterialInfoList mil = readMaterialInfoList(pageSource);
                if (mil == null) {
                    return regions;
                }

                for (MaterialStorageInfoShort mi: mil.getMs()) {
                    pageSource.seek(mi.getS());

                    String materialName = mi.getN();
                    // Only entries stored under the names "Text" or "MultiText" are built. Each
                    // one is then cast to Text, and other materials are never read.
                    if (!materialName.equals("Text") && !materialName.equals("MultiText")) {
                        continue;
                    }

                    name = mi.getN();
                    Class<?> cls = ActionRegistry.getDrawable(mi.getN());
                    Material material = (Material) cls.getDeclaredConstructor(paramsTypes).newInstance(manager);
                    material.setPanelManager(manager);
                    // Entries built only for searching stay non-immediate and are never added to
                    // the page.
                    material.setImmediate(false);

                    boolean loaded = material.readContentV2(pageSource, mi);
                    if (!loaded) {
                        XLog.error("Material: " + mi.getN() + " read failed");
                        continue;
                    }

                    Text tBox = (Text) material;
                    Matcher matcher = pattern.matcher(tBox.getText().replaceAll("\n", ""));

                    if (matcher.matches()) {
                        OcrBlock block = new OcrBlock();
                        OcrRegion region = new OcrRegion();

                        tBox.getText();

                        Rect bound = material.rect();
                        region.points.add(new Point(bound.left, bound.top));
                        region.points.add(new Point(bound.right, bound.top));
                        region.points.add(new Point(bound.right, bound.bottom));
                        region.points.add(new Point(bound.left, bound.bottom));
                        block.regions.add(region);

                        regions.add(block);
                        if (!findAll) {
                            return regions;
                        }
                    }
                }

            } else {

                for (MaterialStorageInfo mi: ps.getMaterials()) {
                    pageSource.seek(mi.getStart());

                    String materialName = mi.getName();
                    if (!materialName.equals("Text") && !materialName.equals("MultiText")) {
                        continue;
                    }

                    name = mi.getName();
                    Class<?> cls = ActionRegistry.getDrawable(mi.getName());
                    Material material = (Material) cls.getDeclaredConstructor(paramsTypes).newInstance(manager);
                    material.setPanelManager(manager);
                    material.setImmediate(false);

                    boolean loaded = material.readContentV2(pageSource, mi.toShort());
                    if (!loaded) {
                        XLog.error("Material: " + mi.getName() + " read failed");
                        continue;
                    }

                    Text tBox = (Text) material;
                    Matcher matcher = pattern.matcher(tBox.getText().replaceAll("\n", ""));

                    if (matcher.matches()) {
                        OcrBlock block = new OcrBlock();
                        OcrRegion region = new OcrRegion();

                        tBox.getText();

                        Rect bound = material.rect();
                        region.points.add(new Point(bound.left, bound.top));
                        region.points.add(new Point(bound.right, bound.top));
                        region.points.add(new Point(bound.right, bound.bottom));
                        region.points.add(new Point(bound.left, bound.bottom));
                        block.regions.add(region);

                        regions.add(block);
                        if (!findAll) {
                            return regions;
                        }
                    }
                }
            }

            // try to recognize
            {
                // Marks the previous request finished, which makes its listener return without
                // doing anything if its result arrives later.
                if (this.pendingRecognition != null) {
                        this.pendingRecognition.finished = true;
                }

                // Without the pro feature, only text-box matches are returned.
                if (!manager.canUseProFeature()) {    // not allowed
                    return regions;
                }
                // The listener works on a copy of the text matches, so the list this call returns
                // is never changed later from the recognizer's side.
                if (request != null) {
                    pendingRecognition = new RecognizeRequest();
                    final List<OcrBlock> snapshot = new ArrayList<>(regions);

                    pendingRecognition.listener = new RecognizeRequest.OnResultListener() {
                        @Override
                        public void onResult(RecognizeRequest r, HandwritingInfos infos) {
                            if (r.finished) {
                                return;
                            }

                            // Late results are appended to the snapshot. The callback fires only
                            // while the caller's request has not been marked finished.
                            collectRecognitionRegions(infos, snapshot, text, findAll);
                            if (request != null && !request.finished) {
                                request.callback.onResult(NotePage.this, snapshot);
                            }

                            pendingRecognition = null;
                        }
                    };
                }

                // The handwriting infos returned right away are merged into the result of this
                // call. Whether a later listener call follows depends on the recognizer.
                HandwritingInfos infos = HandwritingRecognizer.loadHandwritingInfos(manager, getNoteInfo(), this, false, pendingRecognition);
                collectRecognitionRegions(infos, regions, text, findAll);
            }
        } catch (Exception e) {
            XLog.error("read page content failed", e);
            return regions;
        } catch (OutOfMemoryError oom) {
            XLog.error("read page oom: " + name);
            return regions;
        }

        return regions;
    }

    /**
     * Keeps the grid color's RGB and replaces its alpha. The percent is clamped to 0..100 and
     * scaled with integer division, so 50 gives 50*255/100 = 127 and an alpha of 0x7F000000.
     */
    public void setBackgroundAlpha(int alphaPercent) {
        int colorRgb = getBackgroundGridColor() & 0x00FFFFFF;
        if (alphaPercent < 0 ) {
            alphaPercent = 0;
        }
        else if (alphaPercent > 100) {
            alphaPercent = 100;
        }

        int alpha = (alphaPercent * 255 / 100) << 24;
        setBackgroundGridColor(colorRgb | alpha);
    }

    public void addRecognizedRegions(List<OcrBlock> regions) {
        recognizedRegions.addAll(regions);
    }

    public void setBookmark(boolean bookmark) {
        pageInfo.bookmark = bookmark;
        setDirty(true);
    }

    int getBackgroundColor() {
        return pageInfo.backgroundColor;
    }

    /**
     * Marking the page clean also turns off usn increments, as described at usnEnabled.
     */
    public void setDirty(boolean dirty) {
        this.dirty = dirty;
        if (!dirty) {
            setUsnEnabled(false);
        }
    }

    /**
     * Returns only the alpha byte of the grid color, still in place in the top byte.
     * setBackgroundColor relies on this to keep the alpha.
     */
    public int getGridColorRgb() {
        return (pageInfo.backgroundGridColor & 0xFF000000);
    }

    public void setImmediate(boolean flag) {
        this.immediate = flag;
    }

    int getBackgroundGridColor() {
        return pageInfo.backgroundGridColor;
    }

    /**
     * Works on a boxed Integer, so every change stores a new Integer object in stateFlags.
     */
    public void setContentLoaded(boolean flag) {
        if (flag) {
            stateFlags |= contentLoaded;
        }
        else {
            stateFlags &= ~contentLoaded;
        }
    }

    int getBackgroundGridInterval() {
        return pageInfo.backgroundGridInterval;
    }

    public void setInfoLoaded(boolean flag) {
        if (flag) {
            stateFlags |= infoLoaded;
        }
        else {
            stateFlags &= ~infoLoaded;
        }
    }

    int getBackgroundMode() {
        return pageInfo.backgroundMode;
    }

    public void setName(String name) {
        pageInfo.name = name;
        setDirty(true);
    }

    public void clearRecognizedRegions() {
        recognizedRegions.clear();
    }

    /**
     * Also works out whether the page is fixed-size from the note. Passing null clears the
     * reference but leaves pageInfo.limited as it was.
     */
    public void setNoteInfo(NoteInfo noteInfo) {
        if (noteInfo == null) {
            noteInfoRef = null;
        } else {
            noteInfoRef = new WeakReference<>(noteInfo);
            pageInfo.limited = PanelManager.isFixedPageMode(noteInfo);
        }
    }

    /**
     * Builds a copy through the inheriting constructor, then overwrites its list, actions, offset
     * and info. The material objects and the custom background page are shared with the original,
     * not copied, and the copy counts as loaded. It returns null once the manager is gone.
     */
    @Override
    public NotePage clone() {
        PanelManager manager = getManager();
        if (manager == null) {
            return null;
        }

        NotePage np = new NotePage(manager);
        np.materials = new MaterialList<>(this.materials);
        np.materials.setOnElementChangedListener(manager.getOnElementChangedListener());
        np.actionManager = actionManager.clone();
        np.offset = new TransformMatrix(offset);
        np.pageInfo = pageInfo.clone();
        np.resPath = this.resPath;
        np.pageInfo.customBackgroundId = pageInfo.customBackgroundId;
        np.dirty = this.dirty;
        np.setContentLoaded(true);
        np.setInfoLoaded(true);

        if (customBackgroundPage != null) {
            np.customBackgroundPage = customBackgroundPage;
        }
        return np;
    }

    public void setBackgroundGridColor(int backgroundGridColor) {
        pageInfo.backgroundGridColor = backgroundGridColor;
    }

    public void setBackgroundGridInterval(int backgroundGridInterval) {
        pageInfo.backgroundGridInterval = backgroundGridInterval;
    }

    public void setBackgroundMode(int backgroundMode) {
        pageInfo.backgroundMode = backgroundMode;
    }

    /**
     * Clears the list and the content flag at once, so a later loadContent reads the page again.
     * Freeing the old materials and recycling the bitmap happen on a new thread through
     * Utils.runInNewThread.
     */
    public void releaseInBackground() {

        final List<Material> releasedMaterials = new ArrayList<>(materials);
        final Bitmap releasedBitmap = bitmap;
        materials.clear();
        setContentLoaded(false);
        Utils.runInNewThread(20000, o -> {
            for (Material material: releasedMaterials) {
                material.free();
            }
            if (releasedBitmap != null && !releasedBitmap.isRecycled()) {
                releasedBitmap.recycle();
            }
        });
    }

    /**
     * Derives the grid RGB from the new background through PanelManager.calculateGridColor, while
     * keeping the current grid alpha byte.
     */
    public void setBackgroundColor(int backgroundColor) {
        pageInfo.backgroundColor = backgroundColor;
        int backgroundGridColor = getGridColorRgb();
        backgroundGridColor |= (PanelManager.calculateGridColor(backgroundColor) & 0xFFFFFF);
        pageInfo.backgroundGridColor = backgroundGridColor;
    }

    public List<Action> getActions() {
        List<Action> actions = new ArrayList<>(actionManager.getActions());
        return actions;
    }

    void setPageInfoJson(String json) {
        pageInfo = PageInfo.parse(json);
    }

    /**
     * Returns the page materials followed by any materials referenced only by actions. Duplicates
     * are dropped using equals, which takes one scan of the list per candidate.
     */
    public List<Material> getAllMaterials() {
        List<Material> allMaterials = new ArrayList<>(materials);
        List<Action> actions = new ArrayList<>(getActions());
        for (Action action: actions) {
            List<Material> actionMaterials = new ArrayList<>(action.getAllMaterials());
            for (Material material: actionMaterials) {
                if (!allMaterials.contains(material)) {
                    allMaterials.add(material);
                }
            }
        }

        return allMaterials;
    }

    /**
     * The id comes from FileUtils.getFileNameWithoutSuffix(path), and resPath is the parent path,
     * a "/", and that id.
     */
    public void setFile(String path) {
        this.filePath = path;
        pageInfo.id = FileUtils.getFileNameWithoutSuffix(path);
        this.resPath = FileUtils.getParentPath(path) + "/" + pageInfo.id;
    }

    /**
     * This is the reverse of setBackgroundAlpha and rounds down. For example, 0x7F gives
     * 127*100/255 = 49.
     */
    public int getBackgroundAlphaPercent() {
        return ((pageInfo.backgroundGridColor >> 24) & 0xFF) * 100 / 255;
    }

    public void setUsnEnabled(boolean usnEnabled) {
        this.usnEnabled = usnEnabled;
    }

    public NotePage getCustomBackgroundPage() {
        return customBackgroundPage;
    }

    public void setNoteVersion(int noteVersion) {
        pageInfo.noteVersion = noteVersion;
    }

    /**
     * Gives "" when there is no background page, or else the id followed by the background page's
     * usn, such as "bg1-3".
     */
    public String getCustomBackgroundKey() {
        if (customBackgroundPage == null) {
            return "";
        }

        return pageInfo.customBackgroundId + "-" + customBackgroundPage.getUsn();
    }

    /**
     * Rewrites only the page info at the end of a trailer-format file, leaving materials and
     * offset untouched. It refreshes the date but never changes usn. It returns false when content
     * is not loaded, the file is missing, or I/O fails, and returns true without writing when the
     * last int is not magicNumber.
     */
    public boolean updateStoredInfo() {
        try {
            if (!isContentLoaded()) {
                return false;
            }

            String path = getFilePath();

            File pageFile = new File(path);
            if (!pageFile.exists()) {
                return false;
            }

            FileSource pageSource = null;
            RandomAccessFile raf = null;

            try {
                pageSource = new FileSource(path);
                raf = new RandomAccessFile(path, "rw");

                long pos = pageSource.length();
                pageSource.seek(pos - 4);

                byte[] readInt = new byte[4];
                int requestMagicNumber = Utils.readInputStreamInt(pageSource, readInt);

                if (requestMagicNumber != NotePage.magicNumber) {
                    return true;
                }

                // The three ints before the magic number are the first trailer slot, the material
                // list position and the page info position. With the earlier example they sit at
                // 1050, 1054 and 1058 and hold whatever writePage stored, 85, 800 and 900.
                pageSource.seek(pos - 16);
                int offsetSize = Utils.readInputStreamInt(pageSource, readInt);
                int materialSize = Utils.readInputStreamInt(pageSource, readInt);
                int infoSize = Utils.readInputStreamInt(pageSource, readInt);

                // The reader is closed before the file is truncated through the second handle.
                pageSource.close();
                pageSource = null;

                // Cuts the file at the start of the old page info. In the example, 900 keeps the
                // offset and materials and drops the old info and trailer.
                raf.setLength(infoSize);
                raf.seek(infoSize);

                pageInfo.date = Utils.currentTime();
                String pageInfoStr = Utils.gsonToString(pageInfo);
                byte[] infoData = pageInfoStr.getBytes();
                // The info is written as a 4-byte length followed by the bytes, and readInfo reads
                // it back as a string.
                raf.write(Utils.intToByteArray(infoData.length));
                raf.write(infoData);
                // The old trailer values are written back unchanged except for the page info
                // position, which stays the same because the new info starts where the old one
                // did.
                raf.write(Utils.intToByteArray(offsetSize));
                raf.write(Utils.intToByteArray(materialSize));
                raf.write(Utils.intToByteArray(infoSize));
                raf.write(Utils.intToByteArray(NotePage.magicNumber));
                raf.close();
                raf = null;
            } catch (Exception e) {
                XLog.error("updatePageInfo: " + path, e);
                return false;
            } finally {
                try {
                    if (pageSource != null) {
                        pageSource.close();
                    }
                    if (raf != null) {
                        raf.close();
                    }
                } catch (Exception ignored) {
                }
            }

            return true;
        } catch (Exception e) {
            XLog.error("Page.saveInfo", e);
            return false;
        }
    }

    /**
     * Parses the sequential stream format, choosing the layout from pageInfo.noteVersion, so the
     * version has to be set before calling. Versions below addActionManager go to
     * readLegacyFormat. Unreadable materials and actions are skipped rather than failing the read,
     * and only an IOException returns false.
     */
    @Override
    public boolean readObject(DataReader input) {
        PanelManager manager = getManager();
        if (manager == null) {
            return false;
        }

        if (pageInfo.noteVersion < DataVersion.addActionManager.getValue()) {
            return readLegacyFormat(input);
        }

        byte[] readInt = new byte[4];
        try {

            byte[] key = NoteConstants2.noteKeyA;
            byte[] inKey = new byte[key.length];
            input.read(inKey);
            // A key mismatch returns true without reading any further, which leaves materials,
            // actions and offset as they were.
            if (!PanelUtils.compareBytes(key, inKey)) {
                return true;
            }

            int nElements = Utils.readInputStreamInt(input, readInt);

            List<Material> previousMaterials = new ArrayList<>();
            for (int i = 0; i < nElements; i++) {
                Class<?>[] paramsTypes = {PanelManager.class};
                try {
                    String className = Utils.readInputStreamString(input, readInt);

                    Class<?> clazz;
                    // Streams older than newNoteInfoStruct store fully qualified class names.
                    // Newer ones store short names that ActionRegistry maps to classes.
                    if (pageInfo.noteVersion < DataVersion.newNoteInfoStruct.getValue()) {
                        clazz = Class.forName(className);
                    } else {
                        clazz = ActionRegistry.getDrawable(className);
                    }

                    Material other = (Material) clazz.getDeclaredConstructor(paramsTypes).newInstance(manager);
                    other.setPanelManager(manager);
                    if (!immediate) {
                        other.setImmediate(false);
                    }
                    other.readObject(input);
                    other.setImmediate(true);
                    previousMaterials.add(other);
                } catch (Exception e) {
                    // skip materials that cannot be read
                }
            }

            // The page list is set to the first nElements materials that were read. Materials read
            // later for actions are appended only to previousMaterials.
            materials.clear();
            materials.addAll(previousMaterials);
            // A value of -1 or less marks the stream that writeMaterials produces, with no action
            // data after it. The page then gets only its offset and page info, plus a fresh action
            // holder.
            int moreElements = Utils.readInputStreamInt(input, readInt);

            if (moreElements <= -1) {
                offset.readObject(input);
                PageInfo pageInfoT = PageInfo.parse(Utils.readInputStreamString(input));
                if (pageInfoT != null) {
                    this.pageInfo = pageInfoT;
                }
                else {
                    // Unparsable page info is replaced by defaults, which also resets noteVersion
                    // and the background settings.
                    this.pageInfo = new PageInfo();
                }
                actionManager = new ActionHolder();
                return true;
            }

            // materials referenced only by actions
            for (int i = 0; i < moreElements; i++) {
                String className = Utils.readInputStreamString(input, readInt);

                Class<?>[] paramsTypes = {PanelManager.class};
                try {
                    Class<?> clazz;
                    if (pageInfo.noteVersion < DataVersion.newNoteInfoStruct.getValue()) {
                        clazz = Class.forName(className);
                    } else {
                        clazz = ActionRegistry.getDrawable(className);
                    }

                    Material other = (Material) clazz.getDeclaredConstructor(paramsTypes).newInstance(manager);
                    other.setPanelManager(manager);
                    if (!immediate) {
                        other.setImmediate(false);
                    }
                    other.readObject(input);
                    other.setImmediate(true);
                    previousMaterials.add(other);
                } catch (Exception e) {
                    // skip materials that cannot be read
                }
            }

            if (pageInfo.noteVersion >= DataVersion.addActionManager.getValue()) {
                actionManager.readObject(input);
            }

            int oldActionSize = Utils.readInputStreamInt(input, readInt);
            int actions = Utils.readInputStreamInt(input, readInt);

            ActionStack actionStack = actionManager.getStack();
            for (int i = 0; i < actions; i++) {
                String className = Utils.readInputStreamString(input, readInt);
                try {
                    Action action;
                    if (pageInfo.noteVersion < DataVersion.newNoteInfoStruct.getValue()) {
                        action = (Action) Class.forName(className).newInstance();
                    }
                    else {
                        action = (Action) ActionRegistry.getAction(className).newInstance();
                    }

                    action.setPanelManager(manager);
                    action.readObject(input);
                    action.linkMaterial(previousMaterials);
                    action.freeReadTemp();
                    actionStack.add(action);
                } catch (Exception e) {
                    // skip actions that cannot be read
                }
            }

            // As in the legacy reader, materials link back to actions only after the whole stack
            // is built. The stack index is set after that.
            for (Material material: previousMaterials) {
                material.linkActions(actionStack.actions);
            }

            actionStack.setIndex(oldActionSize);
            offset.readObject(input);
            if (pageInfo.noteVersion >= DataVersion.newNoteInfoStruct.getValue()) {
                Utils.readInputStreamInt(input, readInt); // ignore old board background color
                PageInfo pageInfoT = PageInfo.parse(Utils.readInputStreamString(input));
                if (pageInfoT != null) {
                    this.pageInfo = pageInfoT;
                }
                else {
                    this.pageInfo = new PageInfo();
                }
            } else {
                int oldBgColor = Utils.readInputStreamInt(input, readInt);
                setBackgroundColor(oldBgColor);
            }
        } catch (IOException e) {
            XLog.error("read material failed:" + Utils.getStackTrace(e));
            return false;
        }

        return true;
    }

    public List<OcrBlock> getRecognizedRegions() {
        return recognizedRegions;
    }

    /**
     * Appends the page to outSink in trailer format: offset JSON, each material's content, the
     * MaterialInfoList JSON, the page info JSON, and four ints. Positions are absolute sink sizes,
     * so the page should start at position 0 for readInfo. The call returns null if any material
     * fails to write, leaving partial output behind. It also bumps usn and the date.
     */
    public PageStorageInfo writePage(OutputSink outSink) throws IOException {
        Utils.currentTime();
        long startPos = outSink.size();
        List<Material> materials = new ArrayList<>(this.materials);
        String offsetStr = Utils.gsonToString(offset);
        List<MaterialStorageInfoShort> storageInfos = new ArrayList<>();
        Utils.writeOutputStreamString(outSink, offsetStr);

        if ((pageInfo.backgroundMode == BackgroundType.custom.ordinal()) && (customBackgroundPage != null)) {
            String path = getResPath() + "/" + customBackgroundFileName;
            File bgFile = new File(path);
            // The background file is written only when it is missing or its page is dirty.
            // Otherwise the existing cust.p is kept.
            if (!bgFile.exists() || customBackgroundPage.isDirty()) {
                bgFile.getParentFile().mkdirs();

                // A background stored with custom mode is switched to empty, so reading cust.p
                // later does not look for a background of its own.
                if (customBackgroundPage.pageInfo.backgroundMode == BackgroundType.custom.ordinal()) {
                    customBackgroundPage.pageInfo.backgroundMode = BackgroundType.empty.ordinal();
                }

                OutputSink outputSink = new BufferedFileOutputStream(bgFile);
                customBackgroundPage.setFile(path);
                // setFile gives the background page a resPath, and this line empties it again, so
                // the background's own materials resolve against an empty base path.
                customBackgroundPage.resPath = "";
                customBackgroundPage.writePage(outputSink);

                outputSink.close();
            }
        }

        PageStorageInfo info = new PageStorageInfo();
        for (Material material: materials) {
            String className = material.getName();
            long mStart = outSink.size();
            material.setResPath(resPath);
            String path = material.writeContent(outSink);
            if (path == null) {
                return null;
            }

            // The short entry records the class name, the start offset, the byte count and the
            // path returned by writeContent. readMaterials later seeks to the start offset.
            MaterialStorageInfoShort msi = new MaterialStorageInfoShort();
            msi.setN(className);
            msi.setS(mStart);
            msi.setC(outSink.size() - mStart);
            msi.setI(path);
            storageInfos.add(msi);
        }

        // start1 is where the material directory begins and goes into the second trailer slot from
        // the front. start2, taken after it, is where the page info begins.
        int start1 = outSink.size();
        MaterialInfoList infoList = new MaterialInfoList();
        infoList.setMs(storageInfos);

        String pageInfoString = Utils.gsonToString(infoList);
        Utils.writeOutputStreamString(outSink, pageInfoString);
        int start2 = outSink.size();

        // The page info id "cust" matches the base name of customBackgroundFileName, so the
        // background page never bumps its usn. usnEnabled can stop the bump for other pages too.
        if (!"cust".equals(pageInfo.id) && usnEnabled) {
            pageInfo.usn += 1;
        }
        pageInfo.date = Utils.currentTime();

        Utils.writeOutputStreamString(outSink, pageInfo.toString());
        // Trailer: 85, start1, start2, then the magic number, in that order. readInfo,
        // readMaterials and updateStoredInfo find these by offsets of 16, 12, 8 and 4 bytes from
        // the end.
        Utils.writeToStream(85, outSink);
        Utils.writeToStream(start1, outSink);
        Utils.writeToStream(start2, outSink);
        Utils.writeToStream(NotePage.magicNumber, outSink);
        outSink.flush();

        info.setStart(startPos);
        info.setCount(outSink.size() - startPos);
        // The custom background offsets are always zero here, so readContent, when given this
        // info, never reads an embedded background.
        info.setCustomBackgroundStart(0L);
        info.setCustomBackgroundEnd(0L);
        info.setCustomBackgroundInfoStart(0L);

        return info;
    }

    public String getId() {
        return pageInfo.id;
    }

    /**
     * Writes the stream format that readObject reads: key, material count, each material with its
     * class name, -1 (which sends readObject down its short branch), the offset, and then the page
     * info or a background color depending on noteVersion. No action data is written. Any
     * exception returns false.
     */
    public boolean writeMaterials(OutputSink outSink) {
        try {
            outSink.write(NoteConstants2.noteKeyA);
            List<Material> materials = new ArrayList<>(this.materials);
            int materialSize = materials.size();
            outSink.write(Utils.intToByteArray(materialSize));

            actionManager.getStack();
            XLog.dbg("write version: " + pageInfo.noteVersion);

            for (int i = 0; i < materialSize; i++) {
                Material material = materials.get(i);
                if (material != null) {
                    String className;
                    // Old versions store the full Java class name. Newer ones store the
                    // ActionRegistry name, which readObject maps back to a class.
                    if (pageInfo.noteVersion < DataVersion.newNoteInfoStruct.getValue()) {
                        className = material.getClass().getName().toString();
                    }
                    else {
                        className = ActionRegistry.getDrawableName(material.getClass());
                    }

                    Utils.writeOutputStreamString(outSink, className);
                    material.writeObject(outSink);
                }
            }
            outSink.write(Utils.intToByteArray(-1));

            offset.writeTo(outSink);

            if (pageInfo.noteVersion >= DataVersion.newNoteInfoStruct.getValue()) {
                Utils.writeOutputStreamString(outSink, pageInfo.toString());
            } else {
                PanelManager manager = getManager();

                if (manager != null) {
                    outSink.write(Utils.intToByteArray(manager.getBoardBackgroundColor()));
                }
                else {
                    outSink.write(Utils.intToByteArray(0));
                }
            }
        } catch (Exception e) {
            XLog.error("write material failed:" + Utils.getStackTrace(e));
            return false;
        }

        return true;
    }

    public PageInfo getPageInfo() {
        return pageInfo;
    }

    /**
     * Writes four items: the count from getAllMaterials (page plus action-only materials), the
     * action count, the current stack index, and the offset.
     */
    public boolean writeSummary(OutputSink outSink) throws IOException {
        List<Material> materials = getAllMaterials();
        int materialSize = materials.size();
        outSink.write(Utils.intToByteArray(materialSize));
        outSink.write(Utils.intToByteArray(actionManager.getActions().size()));
        outSink.write(Utils.intToByteArray(actionManager.getStack().getIndex()));
        offset.writeTo(outSink);
        return true;
    }

    /**
     * Returns the live list and not a copy, so changes made by callers go straight to the page and
     * its change listener.
     */
    public List<Material> getMaterials() {
        return materials;
    }

    public String getName() {
        return pageInfo.name;
    }

    public NoteInfo getNoteInfo() {
        if (noteInfoRef == null) {
            return null;
        }

        return noteInfoRef.get();
    }

    /**
     * Unlike getPageInfo, the result stays detached even when a later read replaces pageInfo.
     */
    public PageInfo getPageInfoCopy() {
        return pageInfo.clone();
    }

    public String getFilePath() {
        return filePath;
    }
}
