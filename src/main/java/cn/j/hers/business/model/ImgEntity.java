/*
 * Serializable holder for one picture; the fields are public and can be read directly or through
 * the getters.
 */
package cn.j.hers.business.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One picture of a post or feed item as the server sends it: its url, its type (as passed to
 * ImageLoader, e.g. "gif") and its pixel size (0 when unknown).
 */
public class ImgEntity implements Serializable {
    public String url;
    public String type;
    public int width;
    public int height;

    public String getUrl() {
        return url;
    }

    public String getType() {
        return type;
    }

    /**
     * True for a null or empty url, so callers can skip the picture before loading it.
     */
    public boolean isUrlInvaild() {
        return TextUtils.isEmpty(url);
    }
}
