/*
 * Receives a page of chat history messages and whether more remain.
 */
package cn.j.hers.business.presenter.live.detail;

import cn.j.hers.business.model.live.ChatHistoryMsg;

import java.util.List;

public interface ChatHistoryView {
    void appendChatHistory(List<ChatHistoryMsg> messages, boolean hasMore);
}
