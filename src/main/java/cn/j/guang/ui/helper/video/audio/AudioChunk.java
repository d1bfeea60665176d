/*
 * Holds one decoded PCM frame: its byte count, presentation timestamp in microseconds, and the
 * bytes themselves.
 */
package cn.j.guang.ui.helper.video.audio;

public class AudioChunk {

    public int size;
    public long timeUs;
    public byte[] data;

}
