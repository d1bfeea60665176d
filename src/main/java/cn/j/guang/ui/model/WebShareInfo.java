/*
 * Share settings for a web page, carried encrypted in a url's j_si query parameter. build cuts
 * that parameter out, decrypts it through CipherHelper and maps the resulting JSON onto this class
 * with Gson. The nested PlatformShareInfo holds the url, image, title, description and result.
 * getCloneShareInfo hands out a copy of it, and convertToShareInfoEntity copies such an object
 * into the business-layer ShareInfoEntity.
 */
package cn.j.guang.ui.model;

import android.text.TextUtils;

import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.obrovel.business.service.CipherHelper;

import com.google.gson.Gson;

/**
* 网页分享信息，由链接中加密的j_si参数解析得到
*/
public class WebShareInfo {
    /**
     * Gson fills these fields by their names, so the decrypted JSON must use the keys shareInfo
     * and isShare.
     */
    private PlatformShareInfo shareInfo;
    private boolean isShare;

    public WebShareInfo(boolean isShare, PlatformShareInfo shareInfo) {
        this.isShare = isShare;
        this.shareInfo = shareInfo;
    }

    /**
     * 从url的j_si参数构建分享信息
     *
     * @param url 传入url
     * @return 返回WebShareInfo对象，无j_si或解密结果为空时返回null
     */
    public static WebShareInfo build(String url) throws Exception {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String j_si = null;
        try {
            // lastIndexOf takes the last j_si= in the url. A match at position 0 counts as no
            // match, because 0 fails every later index check.
            int index = url.lastIndexOf("j_si=");
            if (index > 0) {
                index = index + 5;
            }
            //截取j_si
            if (index > 0 && index < url.length()) {
                // For example, with ...?a=1&j_si=ABC&b=2, tmpStr is ABC&b=2 and the cut at the
                // ampersand leaves ABC. When there is no later parameter, indexOf gives -1 and the
                // whole rest of the url is taken.
                String tmpStr = url.substring(index, url.length());
                int endIndex = tmpStr.indexOf("&");
                if (endIndex <= 0) {
                    endIndex = tmpStr.length();
                }
                j_si = tmpStr.substring(0, endIndex);
            }

            if (TextUtils.isEmpty(j_si)) {
                return null;
            }
            //解密
            String json = CipherHelper.getInstance().decrypt(j_si);
            if (TextUtils.isEmpty(json)) {
                return null;
            }
            //序列化
            return new Gson().fromJson(json, WebShareInfo.class);
        } catch (Exception e) {
            // Any failure, whether from substring, decryption or Gson, surfaces as a new plain
            // Exception with no message, so callers learn only that parsing failed.
            throw new Exception();
        }
    }

    /**
     * Works on a copy, so the stored shareInfo keeps its blank fields. Returns null when nothing
     * was parsed or when the copy comes back null.
     */
    public PlatformShareInfo getCloneShareInfo(String defaultTitle, String defaultImgUrl, String defaultUrl) {
        if (shareInfo == null) {
            return null;
        }

        PlatformShareInfo cloneInfo = shareInfo.clone();
        if (cloneInfo != null) {
            // The blank checks read the original object, whose values the copy shares at this
            // point.
            if (TextUtils.isEmpty(shareInfo.getTitle())) {
                cloneInfo.setTitle(StringFormatUtils.nullToEmpty(defaultTitle));
            }
            if (TextUtils.isEmpty(shareInfo.getDesc())) {
                cloneInfo.setDesc(StringFormatUtils.nullToEmpty(defaultTitle));
            }
            if (TextUtils.isEmpty(shareInfo.getImg())) {
                cloneInfo.setImg(StringFormatUtils.nullToEmpty(defaultImgUrl));
            }
            if (TextUtils.isEmpty(shareInfo.getUrl())) {
                cloneInfo.setUrl(StringFormatUtils.nullToEmpty(defaultUrl));
            }
        }
        return cloneInfo;
    }

    /**
     * 将分享信息转为ShareInfoEntity
     *
     * @return shareInfoEntity
     */
    public ShareInfoEntity convertToShareInfoEntity(PlatformShareInfo shareInfo) {
        // Uses only the argument and not this object's own shareInfo. A null argument gives null.
        ShareInfoEntity shareInfoEntity = null;
        if (shareInfo != null) {
            shareInfoEntity = new ShareInfoEntity();
            shareInfoEntity.shareTitle = shareInfo.getTitle();
            shareInfoEntity.shareDesc = shareInfo.getDesc();
            shareInfoEntity.shareUrl = shareInfo.getUrl();
            shareInfoEntity.shareImage = shareInfo.getImg();
            shareInfoEntity.result = shareInfo.getResult();
        }
        return shareInfoEntity;
    }

    public PlatformShareInfo getShareInfo() {
        return shareInfo;
    }

    public void setShareInfo(PlatformShareInfo shareInfo) {
        this.shareInfo = shareInfo;
    }

    public boolean isShare() {
        return isShare;
    }

    public void setShare(boolean isShare) {
        this.isShare = isShare;
    }

    public static class PlatformShareInfo implements Cloneable {
        private String url;
        private String img;
        private String title;
        private String desc;
        private String result;

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getImg() {
            return img;
        }

        public void setImg(String img) {
            this.img = img;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDesc() {
            return desc;
        }

        public void setDesc(String desc) {
            this.desc = desc;
        }

        public String getResult() {
            return result;
        }

        public void setResult(String result) {
            this.result = result;
        }

        @Override
        protected PlatformShareInfo clone() {
            PlatformShareInfo o = null;

            try {
                o = (PlatformShareInfo) super.clone();
            } catch (CloneNotSupportedException e) {

            }
            return o;
        }
    }

}
