/*
 * Reply that describes the signed-in user: data holds the membership type and the free uses left,
 * next to code and msg.
 */
package com.dalteren.conversion.bean;

public class UserInfo extends StandardBean {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /** 2 is a member. */
        private int type;
        /** Free uses left. */
        private int free_num;

        public int getType() {
            return type;
        }

        public int getFree_num() {
            return free_num;
        }
    }
}
