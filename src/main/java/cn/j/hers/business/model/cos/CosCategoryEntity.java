/*
 * Serializable holder for one category. id is public and the other fields are read through the
 * getters.
 */
package cn.j.hers.business.model.cos;

import java.io.Serializable;

/**
 * One cosplay category of the category list.
 */
public class CosCategoryEntity implements Serializable {
    public long id;
    private String title;
    private String description;
    private String imageUrl;
    private int number;

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getNumber() {
        return number;
    }
}
