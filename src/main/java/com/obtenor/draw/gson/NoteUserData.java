/*
 * Holds drawing and display settings, gesture options, cloud account fields, custom color lists
 * and a list of pens, in a shape annotated for Gson. Most members are plain accessors. The ones
 * with logic are the lazily made device id, the path check in setPath, pen lookup by PenType, and
 * the cloud user and password, which CloudCrypto encrypts and decrypts through the Encrypt and
 * Decrypt accessors. Pen keeps a color palette and a width palette for one pen, with the selected
 * index into each, and falls back to fixed values when an index is out of range.
 */
package com.obtenor.draw.gson;

import android.graphics.Color;

import com.obtenor.paint.PanelManager;
import com.obtenor.paint.gson.BackgroundType;
import com.obtenor.paint.utils.Utils;

import app.cloud.CloudCrypto;
import app.cloud.WebDavStorage;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NoteUserData {

    private String path = "";// should not only last part
    /**
     * Field initializers act as defaults: Gson builds instances through the implicit no-argument
     * constructor, so any key missing from stored JSON keeps the value given here.
     */
    private int backgroundColor = Color.WHITE;
    /**
     * Stored as a BackgroundType ordinal, so reordering or inserting constants in that enum
     * changes which type an already saved value names.
     */
    private int backgroundMode = BackgroundType.line.ordinal();
    private int backgroundDensity = 35;
    private int backgroundItemPosition = 0;
    private int eraseSize = 13;
    private int eraseMode = 1;
    private int penButtonEraseMode = 1;
    private int penPressureEraseMode = 1;
    private boolean eraseBack = false;
    private boolean enableDoubleClickZoom = true;
    /**
     * Starts empty; getDid fills it the first time it is read.
     */
    private String did = ""; // device id
    private boolean click4Jump = true;
    private boolean launchBookshelf = false;
    private boolean showPageButtons = true;
    private boolean showPenMenu = true;
    private boolean hideToolBar = false;
    private boolean moveAnyWhere = true;
    private int penCurveLevel = 1;
    private boolean addPageAndSet = true;
    private boolean doubleClickForUndo = true;//双击撤消或重做
    private boolean autoSyncNoteLatest = false;//打开笔记时自动与云端同步最新笔记
    private boolean beyondPaper = true;
    private boolean continousPages = true;
    private boolean addTemplateDefault = false;//template add default
    /**
     * The custom color lists start empty rather than null, and they are handed out and replaced by
     * reference, so edits to a returned list change this object.
     */
    private List<Integer> customColors = new ArrayList<>();
    private List<Integer> customBackgroundColors = new ArrayList<>();
    private List<Integer> customPenColors = new ArrayList<>();
    private int panelSwipeOrientation = 0;//0: ud, 1: lr
    private int darkMode = -1;//暗黑模式 0:light mode 1:dark mode -1:follow system
    /**
     * cloudUser and cloudPwd hold the encrypted form when set through setCloudUserEncrypt and
     * setCloudPasswordEncrypt; the plain setters store whatever they are given.
     */
    private String cloudUser = "";
    private String cloudPwd = "";
    private String cloudServer = "";
    private String cloudPath = "";
    private boolean fullScreen = false;
    private int handWriteMode = 0;//0:none 1:left 2:right
    private boolean captureNotification = false;


    /**
     * getPen indexes this list by PenType.toValue(), so list order must follow those values. Being
     * public, it can also be changed without the accessors.
     */
    public List<Pen> pens = new ArrayList<>();
    private int penIndex = 0;
    private boolean autoShape = true;
    private boolean stylusMode = false;
    private boolean pressureErase = true;
    private float pressureEraseThreshold = 0.45f;


    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getBackgroundDensity() {
        return backgroundDensity;
    }

    public int getBackgroundItemPosition() {
        return backgroundItemPosition;
    }

    public int getBackgroundMode() {
        return backgroundMode;
    }

    /**
     * Decrypts with a ServerInfo built from the stored cloudServer and an empty second argument.
     * cloudServer is the only stored value passed in, so changing it with setCloudServer changes
     * what decrypt receives.
     */
    public String getCloudPasswordDecrypt() {
        final WebDavStorage.Presets.ServerInfo serverInfo = new WebDavStorage.Presets.ServerInfo(this.cloudServer, "");
        return CloudCrypto.INSTANCE.decrypt(this.cloudPwd, serverInfo);
    }

    public String getCloudPath() {
        return cloudPath;
    }

    public String getCloudPwd() {
        return cloudPwd;
    }

    public String getCloudServer() {
        return cloudServer;
    }

    public String getCloudUser() {
        return cloudUser;
    }

    /**
     * Same scheme as getCloudPasswordDecrypt, applied to the stored cloudUser.
     */
    public String getCloudUserDecrypt() {
        final WebDavStorage.Presets.ServerInfo serverInfo = new WebDavStorage.Presets.ServerInfo(this.cloudServer, "");
        return CloudCrypto.INSTANCE.decrypt(this.cloudUser, serverInfo);
    }

    public List<Integer> getCustomBackgroundColors() {
        return customBackgroundColors;
    }

    public List<Integer> getCustomColors() {
        return customColors;
    }

    public List<Integer> getCustomPenColors() {
        return customPenColors;
    }

    public int getDarkMode() {
        return darkMode;
    }

    /**
     * Generates and stores an id from Utils.getUUID32 when did is null or empty, so later calls on
     * this instance return the same value.
     */
    public String getDid() {
        if (this.did == null || this.did.isEmpty()) {
            this.did = Utils.getUUID32();
        }
        return this.did;
    }

    public int getEraseMode() {
        return eraseMode;
    }

    public int getEraseSize() {
        return eraseSize;
    }

    public int getHandWriteMode() {
        return handWriteMode;
    }

    public int getPanelSwipeOrientation() {
        return panelSwipeOrientation;
    }

    public String getPath() {
        return path;
    }

    /**
     * Uses the pen type's toValue() as a list index and returns null when it is negative or not
     * below pens.size(). For example, with three pens a type whose value is 3 gives null.
     */
    public Pen getPen(PanelManager.PenType penType) {
        final int value = penType.toValue();
        Pen p = null;
        if (value >= 0 && value < this.pens.size()) {
            p = this.pens.get(value);
        }
        return p;
    }


    public int getPenButtonEraseMode() {
        return penButtonEraseMode;
    }

    /**
     * A missing pen yields index 0 instead of a null dereference; getPenWidthIndex does the same
     * for widths.
     */
    public int getPenColorIndex(PanelManager.PenType penType) {
        final Pen pen = getPen(penType);
        if (pen == null) return 0;
        return pen.getColorIndex();
    }

    public int getPenCurveLevel() {
        return penCurveLevel;
    }

    public int getPenIndex() {
        return penIndex;
    }

    public int getPenPressureEraseMode() {
        return penPressureEraseMode;
    }


    public int getPenWidthIndex(PanelManager.PenType penType) {
        final Pen pen = getPen(penType);
        if (pen == null) return 0;
        return pen.getWidthIndex();
    }

    public List<Pen> getPens() {
        return pens;
    }

    public float getPressureEraseThreshold() {
        return pressureEraseThreshold;
    }


    public boolean isAddPageAndSet() {
        return addPageAndSet;
    }

    public boolean isAddTemplateDefault() {
        return addTemplateDefault;
    }

    public boolean isAutoShape() {
        return autoShape;
    }

    public boolean isAutoSyncNoteLatest() {
        return autoSyncNoteLatest;
    }

    public boolean isBeyondPaper() {
        return beyondPaper;
    }

    public boolean isCaptureNotification() {
        return captureNotification;
    }

    public boolean isClick4Jump() {
        return click4Jump;
    }

    public boolean isContinousPages() {
        return continousPages;
    }

    public boolean isDoubleClickForUndo() {
        return doubleClickForUndo;
    }

    public boolean isEnableDoubleClickZoom() {
        return enableDoubleClickZoom;
    }

    public boolean isEraseBack() {
        return eraseBack;
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    public boolean isHideToolBar() {
        return hideToolBar;
    }

    public boolean isLaunchBookshelf() {
        return launchBookshelf;
    }

    public boolean isMoveAnyWhere() {
        return moveAnyWhere;
    }

    public boolean isPressureErase() {
        return pressureErase;
    }

    public boolean isShowPageButtons() {
        return showPageButtons;
    }

    public boolean isShowPenMenu() {
        return showPenMenu;
    }

    public boolean isStylusMode() {
        return stylusMode;
    }

    public void setAddPageAndSet(boolean addPageAndSet) {
        this.addPageAndSet = addPageAndSet;
    }

    public void setAddTemplateDefault(boolean addTemplateDefault) {
        this.addTemplateDefault = addTemplateDefault;
    }

    public void setAutoShape(boolean autoShape) {
        this.autoShape = autoShape;
    }

    public void setAutoSyncNoteLatest(boolean autoSyncNoteLatest) {
        this.autoSyncNoteLatest = autoSyncNoteLatest;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setBackgroundDensity(int backgroundDensity) {
        this.backgroundDensity = backgroundDensity;
    }

    public void setBackgroundItemPosition(int backgroundItemPosition) {
        this.backgroundItemPosition = backgroundItemPosition;
    }

    public void setBackgroundMode(int backgroundMode) {
        this.backgroundMode = backgroundMode;
    }

    public void setBeyondPaper(boolean beyondPaper) {
        this.beyondPaper = beyondPaper;
    }

    public void setCaptureNotification(boolean captureNotification) {
        this.captureNotification = captureNotification;
    }

    public void setClick4Jump(boolean click4Jump) {
        this.click4Jump = click4Jump;
    }

    /**
     * Encrypts with the caller's ServerInfo, while getCloudPasswordDecrypt later decrypts with one
     * built from cloudServer and an empty string.
     */
    public void setCloudPasswordEncrypt(String cloudPassword, WebDavStorage.Presets.ServerInfo serverInfo) {
        this.cloudPwd = CloudCrypto.INSTANCE.encrypt(cloudPassword, serverInfo);
    }

    public void setCloudPath(String cloudPath) {
        this.cloudPath = cloudPath;
    }

    public void setCloudPwd(String cloudPwd) {
        this.cloudPwd = cloudPwd;
    }

    public void setCloudServer(String cloudServer) {
        this.cloudServer = cloudServer;
    }

    public void setCloudUser(String cloudUser) {
        this.cloudUser = cloudUser;
    }

    /**
     * Same pairing as setCloudPasswordEncrypt; getCloudUserDecrypt reverses it.
     */
    public void setCloudUserEncrypt(String cloudUser, WebDavStorage.Presets.ServerInfo serverInfo) {
        this.cloudUser = CloudCrypto.INSTANCE.encrypt(cloudUser, serverInfo);
    }

    public void setContinousPages(boolean continousPages) {
        this.continousPages = continousPages;
    }

    public void setCustomBackgroundColors(List<Integer> customBackgroundColors) {
        this.customBackgroundColors = customBackgroundColors;
    }

    public void setCustomColors(List<Integer> customColors) {
        this.customColors = customColors;
    }

    public void setCustomPenColors(List<Integer> customPenColors) {
        this.customPenColors = customPenColors;
    }

    public void setDarkMode(int darkMode) {
        this.darkMode = darkMode;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setDoubleClickForUndo(boolean doubleClickForUndo) {
        this.doubleClickForUndo = doubleClickForUndo;
    }

    public void setEnableDoubleClickZoom(boolean enableDoubleClickZoom) {
        this.enableDoubleClickZoom = enableDoubleClickZoom;
    }

    public void setEraseBack(boolean eraseBack) {
        this.eraseBack = eraseBack;
    }

    public void setEraseMode(int eraseMode) {
        this.eraseMode = eraseMode;
    }

    public void setEraseSize(int eraseSize) {
        this.eraseSize = eraseSize;
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    public void setHandWriteMode(int handWriteMode) {
        this.handWriteMode = handWriteMode;
    }

    public void setHideToolBar(boolean hideToolBar) {
        this.hideToolBar = hideToolBar;
    }

    public void setLaunchBookshelf(boolean launchBookshelf) {
        this.launchBookshelf = launchBookshelf;
    }

    public void setMoveAnyWhere(boolean moveAnyWhere) {
        this.moveAnyWhere = moveAnyWhere;
    }

    public void setPanelSwipeOrientation(int panelSwipeOrientation) {
        this.panelSwipeOrientation = panelSwipeOrientation;
    }

    /**
     * Any other value is ignored without error and path keeps its previous value; a null argument
     * throws a NullPointerException from startsWith.
     */
    public void setPath(String path) {
        // only paths inside the note file directory are accepted
        if (path.startsWith(PanelManager.NOTE_FILE_DIR)) {
            this.path = path;
        }
    }

    public void setPenButtonEraseMode(int penButtonEraseMode) {
        this.penButtonEraseMode = penButtonEraseMode;
    }

    public void setPenCurveLevel(int penCurveLevel) {
        this.penCurveLevel = penCurveLevel;
    }

    public void setPenIndex(int penIndex) {
        this.penIndex = penIndex;
    }

    public void setPenPressureEraseMode(int penPressureEraseMode) {
        this.penPressureEraseMode = penPressureEraseMode;
    }

    /**
     * Replaces the whole list that getPen indexes into, by reference.
     */
    public void setPens(List<Pen> pens) {
        this.pens = pens;
    }

    public void setPressureErase(boolean pressureErase) {
        this.pressureErase = pressureErase;
    }

    public void setPressureEraseThreshold(float pressureEraseThreshold) {
        this.pressureEraseThreshold = pressureEraseThreshold;
    }

    public void setShowPageButtons(boolean showPageButtons) {
        this.showPageButtons = showPageButtons;
    }

    public void setShowPenMenu(boolean showPenMenu) {
        this.showPenMenu = showPenMenu;
    }

    public void setStylusMode(boolean stylusMode) {
        this.stylusMode = stylusMode;
    }


    /**
     * The saved setup of one pen: a palette of colors, a palette of widths, and the selected
     * position in each. The selected indexes are not checked when set. Reads fall back to
     * Color.WHITE or 2f, and writes are skipped, when an index lies outside its array.
     */
    public static class Pen {
        /**
         * Gson reads and writes this field under the JSON key type.
         */
        @SerializedName("type")
        private PanelManager.PenType type;
        private int colorIndex;
        private int widthIndex;
        private int[] colors;
        private float[] widths;

        /**
         * Gson also calls this constructor, so a stored pen without a type comes back as
         * TYPE_STEEL_PEN, and one without colors or widths keeps null arrays.
         */
        public Pen() {
            this.type = PanelManager.PenType.TYPE_STEEL_PEN;
            this.colorIndex = 0;
            this.widthIndex = 0;
            this.colors = null;
            this.widths = null;
        }

        /**
         * With four colors and colorIndex 5, the range check fails and Color.WHITE is returned
         * instead of throwing.
         */
        public int getColor() {
            if (this.colorIndex >= 0 && this.colorIndex < colors.length) {
                return this.colors[colorIndex];
            }
            return Color.WHITE;
        }

        /**
         * Looks up any palette slot without changing the selection, with the same Color.WHITE
         * fallback.
         */
        public int getColor(int index) {
            if (index >= 0 && index < colors.length) {
                return this.colors[index];
            }
            return Color.WHITE;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public int[] getColors() {
            return colors;
        }

        public PanelManager.PenType getType() {
            return type;
        }

        /**
         * Same pattern for widths, with 2f as the fallback; for example, widthIndex -1 returns 2f.
         */
        public float getWidth() {
            if (this.widthIndex >= 0 && this.widthIndex < this.widths.length) {
                return this.widths[this.widthIndex];
            }
            return 2f;
        }

        public float getWidth(int index) {
            if (index >= 0 && index < this.widths.length) {
                return this.widths[index];
            }
            return 2f;
        }

        public int getWidthIndex() {
            return widthIndex;
        }

        public float[] getWidths() {
            return widths;
        }

        /**
         * Overwrites the palette entry at the selected colorIndex in place, which also changes the
         * array returned by getColors; an out-of-range index leaves the array untouched.
         */
        public void setColor(int color) {
            if (this.colorIndex >= 0 && this.colorIndex < this.colors.length) {
                this.colors[colorIndex] = color;
            }
        }

        public void setColor(int i, int color) {
            if (i >= 0 && i < this.colors.length) {
                this.colors[i] = color;
            }
        }

        /**
         * Not checked against colors.length; an out-of-range value shows up later only as the
         * fallback in getColor and as skipped writes in setColor.
         */
        public void setColorIndex(int colorIndex) {
            this.colorIndex = colorIndex;
        }

        public void setColors(int[] colors) {
            this.colors = colors;
        }

        public void setType(PanelManager.PenType type) {
            this.type = type;
        }

        /**
         * Same as setColor but for the selected width slot, so the array returned by getWidths
         * changes in place.
         */
        public void setWidth(float width) {
            if (this.widthIndex >= 0 && this.widthIndex < this.widths.length) {
                this.widths[widthIndex] = width;
            }
        }

        public void setWidth(int i, float width) {
            if (i >= 0 && i < this.widths.length) {
                this.widths[i] = width;
            }
        }

        public void setWidthIndex(int widthIndex) {
            this.widthIndex = widthIndex;
        }

        public void setWidths(float[] widths) {
            this.widths = widths;
        }
    }
}
