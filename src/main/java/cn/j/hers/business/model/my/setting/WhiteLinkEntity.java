/*
 * Decides whether a URL is allowed by a link whitelist made of domain entries and full-URL
 * entries, with linkWhiteOn turning the whitelist check on or off. getAllWhiteLink merges both
 * lists once and caches the result, and checkUrl tests each entry against the URL's host or
 * against the whole URL.
 */
package cn.j.hers.business.model.my.setting;

import android.text.TextUtils;
import android.webkit.URLUtil;

import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;

import java.util.ArrayList;

public class WhiteLinkEntity extends BaseEntity {
    private static final long serialVersionUID = -6126320139292333429L;

    public boolean linkWhiteOn;
    //    白名单 域名
    public ArrayList<String> domainLinkList;
    //    全域链接白名单
    public ArrayList<String> fullPathLinkList;

    public ArrayList<String> allLinkList;


    /**
     * 得到所有白名单URL链接
     * <p>
     *
     * @return 所有白名单URL链接 <p>
     */
    public ArrayList<String> getAllWhiteLink() {
        // Built on the first call and cached, so later edits to domainLinkList or fullPathLinkList
        // are not seen; both lists must be non-null when this first runs.
        if (allLinkList == null) {
            allLinkList = new ArrayList<>();
            allLinkList.addAll(domainLinkList);
            allLinkList.addAll(fullPathLinkList);
        }
        return allLinkList;
    }

    /**
     * 判断url 是否在白名单中
     * <p>
     *
     * @param url 原始URL
     * @return url 是否在白名单中 true 通过检查 <p>
     */
    public boolean checkUrl(String url) {
        ArrayList<String> mLinks = getAllWhiteLink();
        boolean isPass = false;
        // A URL that is not http or https, or has no host, fails even when linkWhiteOn is false.
        if (URLUtil.isNetworkUrl(url)) {
            final String Host = UrlSigner.extractHost(url);
            if (!TextUtils.isEmpty(Host)) {
                if (!linkWhiteOn) {
                    isPass = true;
                } else {
                    for (String s : mLinks) {
                        if (matchesDomain(Host, s) || url.equals(s)) {
                            isPass = true;
                            break;
                        }
                    }
                }
            }
        }
        return isPass;
    }

    private static boolean matchesDomain(String host, String domain) {
        // An entry .example.com matches a.example.com and example.com; an entry example.com
        // matches example.com and a.example.com but not badexample.com.
        if (domain.startsWith(".")) {
            return host.endsWith(domain) || host.equals(domain.substring(1));
        }
        return host.equals(domain) || host.endsWith("." + domain);
    }
}
