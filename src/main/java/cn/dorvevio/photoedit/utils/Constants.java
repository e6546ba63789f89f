/*
 * Holds one fixed folder path under the device's external storage root.
 */
package cn.dorvevio.photoedit.utils;

import android.os.Environment;

public class Constants {

    public static final String textTypePath = Environment.getExternalStorageDirectory()+"/PosterDesign/";
}
