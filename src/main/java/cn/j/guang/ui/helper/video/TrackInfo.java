/*
 * Holds the index, MIME type and MediaFormat of one video and one audio track.
 */
package cn.j.guang.ui.helper.video;

import android.media.MediaFormat;

public class TrackInfo {
    public int videoTrackIndex;
    public String videoTrackMime;
    public MediaFormat videoTrackFormat;
    public int audioTrackIndex;
    public String audioTrackMime;
    public MediaFormat audioTrackFormat;
}
