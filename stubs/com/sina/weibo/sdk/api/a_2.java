// Stand-in for the Sina Weibo SDK: a share message (page, text and image, each optional).
package com.sina.weibo.sdk.api;

public class a_2 {
    public WebpageObject a;
    public TextObject b;
    public ImageObject c;
}
