/*
 * Callbacks for a live stream's start, playback position changes, end and error.
 */
package cn.j.hers.business.presenter.live.state;

public interface LiveStateView {
    void onLiveStart();

    void onProgressChanged(long currentPlayPosition);

    void onLiveEnd();

    void onLiveError();
}
