/*
 * One stored chat message from a history query. convert turns it into an IMMessage, and
 * getOffsetTime places it relative to a base time.
 */
package cn.j.hers.business.model.live;

import cn.j.hers.business.model.im.IMMessage;

public class ChatHistoryMsg {
   public long forumUserId;
   public String forumUserNickName;
   public String forumUserHeadUrl;
   public int forumUserRole;
   public String messageContent;
   public long   messageTimestamp;

   public ChatHistoryMsg() {  }

   /**
    * With messageTimestamp 5000 and baseTime 2000 the result is 3000; ChatHistoryPage passes the
    * chat room's start time here.
    */
   public long getOffsetTime(long baseTime) {
      return messageTimestamp - baseTime;
   }

   /**
    * forumUserRole is not copied, so extUser.role stays null and isAnchor is false; type is txt
    * and from stays null.
    */
   public IMMessage convert() {
      IMMessage message = new IMMessage();
      message.message = messageContent;

      IMMessage.IMExtUser extUser = new IMMessage.IMExtUser();
      extUser.forumUserId     = forumUserId;
      extUser.forumUserHeadUrl = forumUserHeadUrl;
      extUser.forumNickName    = forumUserNickName;
      message.extUser = extUser;
      return message;
   }

   @Override
   public String toString() {
      return "ChatHistoryMsg{" +
              ", messageContent='" + messageContent + '\'' +
              ", messageTimestamp=" + messageTimestamp +
              '}';
   }
}
