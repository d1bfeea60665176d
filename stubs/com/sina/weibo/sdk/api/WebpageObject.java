// Stand-in for the Sina Weibo SDK: the web page of a share message.
package com.sina.weibo.sdk.api;

public class WebpageObject {
    /** Default text. */
    public String a;
    /** Page URL. */
    public String c;
    /** Identifier of this object. */
    public String e;
    /** Title. */
    public String f;
    /** Description. */
    public String g;
    /** Thumbnail, JPEG bytes. */
    public byte[] h;
}
