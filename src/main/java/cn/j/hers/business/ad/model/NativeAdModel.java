/*
 * Adds the image lists, description, icon and layout template that a native ad item exposes to its
 * view.
 */
package cn.j.hers.business.ad.model;

import java.util.List;

public interface NativeAdModel extends AdModel {

    int TEMPLATE_ONE_IMG = 0;
    int TEMPLATE_THREE_IMG = 1;

    List<String> getImgUrls();
    List<String> getTextIcons();
    String getDesc();
    String getIconUrl();
    int getTemplate();
}
