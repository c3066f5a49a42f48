/*
 * Holds one file's data for the picker lists: name, path, an integer type, selection state, size,
 * progress, speed, page dimensions and modification time. It has plain getters and setters with no
 * validation.
 */
package app.filepicker.model;

public class FileItem {

    private String name;
    private String path;
    /**
     * In FileAdapter2's mode 0, values 0 to 7 pick the icon. FileScanner never sets it, so scanned
     * items keep 0.
     */
    private int type;
    /**
     * Both speed and progress start at 0 and change only through their setters.
     */
    private float speed = 0;
    private long size;
    private float progress = 0;
    /**
     * There is no setter, so isHidden returns the initial false.
     */
    private boolean hidden = false; //是否隐藏文件
    /**
     * Changed only through setSelected; it starts false as the field default.
     */
    private boolean selected;  //是否被选中
    /**
     * Page size of a note to be made from this item (the bookshelf's A4 note), 0 when unset.
     */
    private float width;
    /**
     * Paired with width and likewise 0 until set.
     */
    private float height;
    /** Last modified time of the file (ms), 0 when unset. */
    private long time;

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public int getType() {
        return type;
    }

    public float getSpeed() {
        return speed;
    }

    public long getSize() {
        return size;
    }

    public float getProgress() {
        return progress;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
