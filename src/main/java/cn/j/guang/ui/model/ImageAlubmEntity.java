/*
 * Serializable record of one image's id with its full-size and thumbnail paths.
 */
package cn.j.guang.ui.model;

import java.io.Serializable;

public class ImageAlubmEntity implements Serializable{

    public String photopath;//大图目录
    public String thumbpath;//缩略图目录
    public int image_id;//id
}
