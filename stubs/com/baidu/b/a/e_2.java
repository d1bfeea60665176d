// Stand-in for the Baidu native ad SDK: one native ad response (the stand-in never hands one out).
package com.baidu.b.a;

import android.content.Context;
import android.view.View;

public class e_2 {
    private final String title;
    private final String desc;
    private final String iconUrl;
    private final String imageUrl;
    private final boolean app;

    public e_2(String title, String desc, String iconUrl, String imageUrl, boolean app) {
        this.title = title;
        this.desc = desc;
        this.iconUrl = iconUrl;
        this.imageUrl = imageUrl;
        this.app = app;
    }

    /** Title. */
    public String a() { return title; }

    /** Description. */
    public String b() { return desc; }

    /** Icon URL. */
    public String c() { return iconUrl; }

    /** Main image URL. */
    public String d() { return imageUrl; }

    /** Whether the ad downloads an app. */
    public boolean e() { return app; }

    /** Whether the ad may still be shown. */
    public boolean a(Context context) { return true; }

    /** Records an impression on the view. */
    public void a(View view) { }

    /** Records a click on the view. */
    public void b(View view) { }
}
