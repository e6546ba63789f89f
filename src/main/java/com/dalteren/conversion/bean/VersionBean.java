/*
 * Reply to the version check: data gives the update flag, the new version's name and the package's
 * download address. The flag is an int, not a boolean.
 */
package com.dalteren.conversion.bean;

public class VersionBean extends StandardBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /** 1 when a newer version exists. */
        private int is_update;
        private String ver_no;
        private String url;

        public int getIs_update() {
            return is_update;
        }

        public String getVer_no() {
            return ver_no;
        }

        public String getUrl() {
            return url;
        }
    }
}
