package com.dalteren.conversion.bean;

/**
 * A crop page's source picture: its size in pixels, as label text, and its file.
 */
public class CropBean2 {
    private String width;
    private String height;
    private String path;

    public CropBean2(String width, String height, String path) {
        this.width = width;
        this.height = height;
        this.path = path;
    }

    public String getWidth() {
        return width;
    }

    public String getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }
}
