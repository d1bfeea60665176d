/*
 * Keeps the paging and footer state of two post tabs, main and all, each with its own next-page
 * record, last-page flag, footer status, footer message, browse count and loaded flag. Callers
 * pass TAB_MAIN_POST or TAB_ALL_POST to pick the tab. reset clears both tabs at once and then
 * marks only the given tab as loaded.
 */
package cn.j.guang.ui.model;

public class PullListViewState {

    public static final int TAB_MAIN_POST=0;
    public static final int TAB_ALL_POST=1;

    //下一页记录
    private long mAllNextPageRecord;
    private long mMainNextPageRecord;
    //是否最后一页
    private volatile boolean isAllPostLast;
    private volatile boolean isMainPostLast=false;
    //底部状态
    private int mAllStatus;
    private int mMainStatus;
    //底部文字信息
    private String mAllMsg;
    private String mMainMsg;

    //浏览数量统计(保存当前浏览的数量)
    private int mBrowserAllPostCount;
    private int mBrowserMainPostCount;

    //是否加载过
    private volatile boolean isAllLoaded;
    private volatile boolean isMainLoaded;

    /**
     * Marks only the given tab as loaded and leaves the other tab's flag as it is, unlike
     * updatePostLoaded, which also clears the other flag.
     */
    public void setPostLoaded(int tab){
        switch (tab){
            case TAB_ALL_POST:
                isAllLoaded=true;
                break;
            case TAB_MAIN_POST:
                isMainLoaded=true;
                break;
        }
    }

    private void updatePostLoaded(int tab){
        switch (tab){
            case TAB_ALL_POST:
                isAllLoaded=true;
                isMainLoaded=false;
                break;
            case TAB_MAIN_POST:
                isAllLoaded=false;
                isMainLoaded=true;
                break;
        }
    }


    /**
     * Setters switch with no default, so a tab value other than 0 or 1 changes nothing.
     */
    public void setPostStatus(int tab,int status){
        switch (tab){
            case TAB_ALL_POST:
                mAllStatus=status;
                break;
            case TAB_MAIN_POST:
                mMainStatus=status;
                break;
        }
    }

    public void setPostMessage(int tab,String msg){
        switch (tab){
            case TAB_ALL_POST:
                mAllMsg=msg;
                break;
            case TAB_MAIN_POST:
                mMainMsg=msg;
                break;
        }
    }

    /**
     * Getters test only for TAB_MAIN_POST, so any other value, including an unknown one, reads the
     * all tab.
     */
    public String getPostMsgWithType(int tab){
        return tab==TAB_MAIN_POST?mMainMsg:mAllMsg;
    }

    public int getPostStatusWithType(int tab){
        return tab==TAB_MAIN_POST?mMainStatus:mAllStatus;
    }

    public int getBrowserPostCount(int tab){
        return tab==TAB_MAIN_POST?mBrowserMainPostCount:mBrowserAllPostCount;
    }

    /**
     * Clears paging for both tabs whatever tab is passed: next-page records and browse counts go
     * to 0, last-page flags to false, statuses to 1 and messages to null. The tab argument only
     * picks which loaded flag ends up true. For example, reset(TAB_MAIN_POST) leaves isMainLoaded
     * true and isAllLoaded false.
     */
    public void reset(int tab){
        isMainPostLast=false;
        isAllPostLast=false;
        mAllNextPageRecord=0;
        mMainNextPageRecord=0;
        mBrowserAllPostCount=0;
        mBrowserMainPostCount=0;
        mAllStatus=1;
        mMainStatus=1;
        mAllMsg=null;
        mMainMsg=null;
        updatePostLoaded(tab);

    }

    public void updateLast(int tab,boolean isLast){
        switch (tab){
            case TAB_ALL_POST:
                isAllPostLast=isLast;
                break;
            case TAB_MAIN_POST:
                isMainPostLast=isLast;
                break;
        }
    }

    public void setBrowserPostCount(int tab,int count){
        switch (tab){
            case TAB_ALL_POST:
                mBrowserAllPostCount=count;
                break;
            case TAB_MAIN_POST:
                mBrowserMainPostCount=count;
                break;
        }
    }

    /**
     * Adds to the current count instead of replacing it: after setBrowserPostCount(tab, 20) and
     * updateBrowserPostCount(tab, 10) the count is 30, and a negative value lowers it.
     */
    public void updateBrowserPostCount(int tab,int updateCount){
        switch (tab){
            case TAB_ALL_POST:
                mBrowserAllPostCount+=updateCount;
                break;
            case TAB_MAIN_POST:
                mBrowserMainPostCount+=updateCount;
                break;
        }
    }

    /**
     * Returns 0 until updateNextPageRecord is called, and again after reset.
     */
    public long getNextPageRecord(int tab){
        return tab==TAB_MAIN_POST?mMainNextPageRecord:mAllNextPageRecord;
    }

    public boolean isLast(int tab){
        return tab==TAB_MAIN_POST?isMainPostLast:isAllPostLast;
    }

    public boolean isLoaded(int tab){
        return tab==TAB_MAIN_POST?isMainLoaded:isAllLoaded;
    }


    public void updateNextPageRecord(int tab,long nextPageRecord){
        switch (tab){
            case TAB_ALL_POST:
                mAllNextPageRecord=nextPageRecord;
                break;
            case TAB_MAIN_POST:
                mMainNextPageRecord=nextPageRecord;
                break;
        }
    }

}
