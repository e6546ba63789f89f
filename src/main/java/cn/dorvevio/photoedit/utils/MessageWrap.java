/*
 * Wraps one immutable int message; getInstance simply calls the constructor, so each call returns
 * a new object.
 */
package cn.dorvevio.photoedit.utils;

public class MessageWrap {

    public final int message;

    public static MessageWrap getInstance(int message){
        return new MessageWrap(message);
    }

    public MessageWrap(int message){
        this.message = message;
    }

}
