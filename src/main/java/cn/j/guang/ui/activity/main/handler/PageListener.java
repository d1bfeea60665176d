package cn.j.guang.ui.activity.main.handler;

public interface PageListener {

    /**
     * Called with the new index.
     */
    void onIndexChanged(int index);

    /**
     * Called when the boolean flag changes.
     */
    void onFlagChanged(boolean flag);
}
