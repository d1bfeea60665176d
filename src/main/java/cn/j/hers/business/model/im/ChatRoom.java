/*
 * Plain data holder for one chat room: ids, start and end times, and a status.
 */
package cn.j.hers.business.model.im;

public class ChatRoom {
    public int id;
    public long startTime;
    public long endTime;
    public String imChatRoomId;
    public int status;
}
