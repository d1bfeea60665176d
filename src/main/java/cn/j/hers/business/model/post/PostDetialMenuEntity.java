/*
 * Describes one menu entry on the post-detail page by id, title, status and icon, with string
 * constants for the known ids and status values. isDescOrder counts the ORDER entry as descending
 * only when its title is the literal 倒序.
 */
package cn.j.hers.business.model.post;

import java.io.Serializable;

public class PostDetialMenuEntity implements Serializable {
    public String id;
    public String title;
    public String status;
    public boolean disabledAfterClick;
    public Object icon;

    /**
     * Menu ids are matched against id as exact, case-sensitive strings, so compare with these
     * constants rather than with their names.
     */
    public static final String MENU_ID_JUBAO = "JUBAO";
    public static final String MENU_ID_IMPOTRT = "COPY";

    public static final String MENU_ID_ORDER = "ORDER";
    public static final String MENU_ID_FAV = "FAV";
    public static final String MENU_ID_FLOWER = "FLOWER";
    public static final String MENU_ID_SHARE = "SHARE";

    public static final String MENU_ID_EXPORT = "REMOVE";
    public static final String MENU_ID_ZHIDING = "APPLY_STICK";
    public static final String MENU_ID_ZHIDING_CANCEL = "CANCEL_STICK";
    public static final String MENU_ID_JIAJING = "APPLY_ESSENCE";
    public static final String MENU_ID_JIAJING_CANCEL = "CANCEL_ESSENCE";


    /**
     * Values for the status field, compared as exact strings.
     */
    public static final String MENU_STATUS_DISABLED = "Disabled";
    public static final String MENU_STATUS_ENABLE = "Enable";
    public static final String MENU_STATUS_INBISIBLE = "Invisible";

    public PostDetialMenuEntity() {}

    public PostDetialMenuEntity(String id, String title, String status, Object icon) {
        this.id = id;
        this.title = title;
        this.status = status;
        this.icon = icon;
    }

    /**
     * Both checks call equals on the constant side, so a null id or title gives false rather than
     * an exception.
     */
    public boolean isDescOrder(){
        return MENU_ID_ORDER.equals(id) && "倒序".equals(title);
    }

}
