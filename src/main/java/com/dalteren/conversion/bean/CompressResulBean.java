package com.dalteren.conversion.bean;

import java.io.Serializable;

/**
 * One compressed picture: its file and its size in KB.
 */
public class CompressResulBean implements Serializable {
    private String path;
    private String imageSize;

    public CompressResulBean(String path, String imageSize) {
        this.path = path;
        this.imageSize = imageSize;
    }

    public String getPath() {
        return path;
    }

    public String getImageSize() {
        return imageSize;
    }
}
