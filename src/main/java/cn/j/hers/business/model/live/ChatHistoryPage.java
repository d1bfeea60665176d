/*
 * A time window of chat history for replay. buildQueryUrl requests messages between two
 * timestamps, init sets the window and room, and hit tells whether a playback offset falls inside
 * the window. findMathingMsg then drains messages that are due and moves startTime past them.
 * messages and chatRoom must be set, with messages in ascending time order, before hit or
 * findMathingMsg is called.
 */
package cn.j.hers.business.model.live;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.im.ChatRoom;

import java.util.ArrayList;

public class ChatHistoryPage extends BaseEntity {
   public long startTime;   // 当前页所要查找消息的开始时间
   public long endTime;     // 当前页所要查找消息的结束时间

   public ChatRoom chatRoom;
   public ArrayList<ChatHistoryMsg> messages;

   public void init(long startTime, long endTime, ChatRoom chatRoom) {
      this.chatRoom = chatRoom;
      this.startTime = startTime;
      this.endTime = endTime;
   }

   /**
    * Removes messages from the front while their offset from chatRoom.startTime is at most
    * offsetTime. With a room start of 1000, an offset of 500 and messages at 1200, 1500 and 1600,
    * the first two are returned and startTime becomes 1501. It stops at the first later message.
    */
   public ArrayList<ChatHistoryMsg> findMathingMsg(long offsetTime) {
      ArrayList<ChatHistoryMsg> matched = new ArrayList<>();
      while (true) {
         if (messages.size() <= 0 || offsetTime < messages.get(0).getOffsetTime(chatRoom.startTime))
            break;

         matched.add(messages.remove(0));
      }

      if (matched.size() > 0) {
         startTime = matched.get(matched.size() - 1).messageTimestamp + 1;
      }
      return matched;
   }

   /**
    * The offset is added to the room start, so the comparison is in absolute time, and both bounds
    * are inclusive.
    */
   public boolean hit(long offsetTime) {
      long timestamp = chatRoom.startTime + offsetTime;
      if (timestamp < startTime || timestamp > endTime)
         return false;
      return true;
   }

   public void clear() {
      messages.clear();
   }

   public static String buildQueryUrl(String chatRoomId, long startTimeStamp, long endTimeStamp) {
      StringBuilder baseUrl = new StringBuilder(AppConfig.forumUrl)
         .append("/api/queryMessageHistory")
         .append("?liveId=").append(chatRoomId)
         .append("&beginTimeStamp=").append(startTimeStamp)
         .append("&endTimeStamp=").append(endTimeStamp);
      return baseUrl.toString();
   }
}
