package com.dalteren.conversion.bean;

import java.io.Serializable;

/**
 * One converted, cropped or retouched picture: its file, the name shown for it and its size in
 * pixels.
 */
public class TransformResultBean implements Serializable {
    private String path;
    private String imageName;
    private String theWidth;
    private String theHeight;

    public TransformResultBean(String path, String imageName, String theWidth, String theHeight) {
        this.path = path;
        this.imageName = imageName;
        this.theWidth = theWidth;
        this.theHeight = theHeight;
    }

    public String getPath() {
        return path;
    }

    public String getImageName() {
        return imageName;
    }

    public String getTheWidth() {
        return theWidth;
    }

    public String getTheHeight() {
        return theHeight;
    }
}
