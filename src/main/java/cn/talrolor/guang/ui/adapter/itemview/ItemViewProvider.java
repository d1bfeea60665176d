/*
 * Declares a single method that hands out a BaseItemView.
 */
package cn.talrolor.guang.ui.adapter.itemview;

public interface ItemViewProvider {

    public BaseItemView getItemView();
}
