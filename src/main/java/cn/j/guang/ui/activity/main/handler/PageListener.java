package cn.j.guang.ui.activity.main.handler;

public interface PageListener {

    /**
     * Called with the distance the drawer was dragged, for the page to scroll its list by.
     */
    void onDrawerOffsetChanged(int index);

    /**
     * Called with true when this page becomes the pager's current page, false when it is left.
     */
    void onPageSelectedChanged(boolean flag);
}
