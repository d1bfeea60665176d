/*
 * Declares a two-method callback for starting and stopping.
 */
package cn.j.guang.ui.view.mediaplayer;

public interface MediaPlayerCallback {
    void start();

    void stop();
}
