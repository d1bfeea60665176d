/*
 * Declares two calls, one to show and one to cancel a share loading indicator.
 */
package cn.j.hers.business.share2;

public interface ShareLoadingView {

    void showShareLoading();
    void cancelShareLoading();
}
