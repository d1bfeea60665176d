// Stand-in for the Getui (igexin) push SDK: a push tag (taken and not read: there is no push server to send it to).
package com.igexin.sdk;

public class Tag {
    public void setName(String name) { }
}
