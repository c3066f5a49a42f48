/*
 * A mutable holder for a material's path, size, title and code, with plain getters and setters and
 * no validation or defaults.
 */
package com.obtenor.paint.material;

public class MaterialInfo {

    private String path;
    private int size;
    private String title;  //标题
    private String code;


    public String getPath() {
        return path;
    }

    public int getSize() {
        return size;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
