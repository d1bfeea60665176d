// Stand-in for the Sina Weibo SDK: the image of a share message.
package com.sina.weibo.sdk.api;

public class ImageObject {
    /** Local path of the image. */
    public String b;
}
