/*
 * Base for items the app can open: the public fields hold the open type, target URL, title and
 * extra session data, and the getters hand them to code that works through the Openable interface.
 */
package cn.j.hers.business.model;

public abstract class AbsOpenable extends BaseEntity implements Openable {
    public String openType;
    public String url;
    public String title;
    /**
     * Not part of Openable, so callers reach it only through this class.
     */
    public String sessionData;

    public String getSessionData() {
        return sessionData;
    }

    @Override
    public String getOpenType() {
        return openType;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public void setSessionData(String sessionData) {
        this.sessionData = sessionData;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
