// Stand-in for the Getui (igexin) push SDK: a push tag.
package com.igexin.sdk;

public class Tag {
    private String name;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }
}
