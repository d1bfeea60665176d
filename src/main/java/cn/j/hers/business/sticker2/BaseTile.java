/*
 * Base for sticker tiles that hold a name. Subclasses supply label and uri, and getBracketedName
 * wraps the label in brackets, giving empty text for an empty label.
 */
package cn.j.hers.business.sticker2;

import android.text.TextUtils;

public abstract class BaseTile {

    public String getName() {
        return name;
    }

    private String name;

    public BaseTile(String index) {
        this.name = index;
    }

    public String getBracketedName() {
        String label = label();
        return TextUtils.isEmpty(label) ? "" : "["+label+"]";
    }

    public abstract String label();

    public abstract String uri();

}
