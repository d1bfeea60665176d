/*
 * Turns a string into the decimal text of its hashCode.
 */
package cn.jalrevik.guang.utils;

public class FileNameHasher {
    public String hashOf(String str) {
        return String.valueOf(str.hashCode());
    }
}
