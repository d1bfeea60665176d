package cn.j.hers.business.model.live;

/**
 * 聊天信息链接
 */
public class ChatLinkMsg {
   public String msgText;      // 消息内容
   public String linkText;     // 关键字
   public String linkUrl;      // 链接
}
