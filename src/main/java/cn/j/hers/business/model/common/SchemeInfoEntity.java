/*
 * Serializable holder for a parsed scheme url, with getValue to look up a query value by its key.
 */
package cn.j.hers.business.model.common;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

/**
 * A parsed scheme url (see UrlSigner.parseSchemeInfo): list holds the segments, requestHost the
 * second one (the page), requestUri the rest joined as "&key=value&key2=value2".
 */
public class SchemeInfoEntity implements Serializable {
    public String requestHost;
    public String requestUri;
    public List<String> list;

    /**
     * The value of the "key=value" segment with the given key, or "" when there is none.
     */
    public String getValue(String key) {
        if (list == null || TextUtils.isEmpty(key)) {
            return "";
        }
        String prefix = key + "=";
        for (int i = 2; i < list.size(); i++) {
            String segment = list.get(i);
            if (segment != null && segment.startsWith(prefix)) {
                return segment.substring(prefix.length());
            }
        }
        return "";
    }
}
