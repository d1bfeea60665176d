// Stand-in for the Xiaomi MiPush SDK: a pushed message (title, description, content, topic or alias, extras).
package com.xiaomi.mipush.sdk;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MiPushMessage implements Serializable {
    private String title;
    private String description;
    private String content;
    private String topic;
    private String alias;
    private int notifyId;
    private boolean notified;
    private final HashMap<String, String> extra = new HashMap<>();

    public String getTitle() { return title; }

    public void setTitle(String title) { this.title = title; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getContent() { return content; }

    public void setContent(String content) { this.content = content; }

    /**
     * Unlike the SDK's class, topic, alias and notifyId have no setters here and notified has no
     * getter, so the first three always stay null or 0.
     */
    public String getTopic() { return topic; }

    public String getAlias() { return alias; }

    public int getNotifyId() { return notifyId; }

    public void setNotified(boolean notified) { this.notified = notified; }

    /** The extras, changeable in place. */
    public Map<String, String> getExtra() { return extra; }

    @Override
    public String toString() {
        return "MiPushMessage{title=" + title + ", description=" + description + ", content=" + content
                + ", topic=" + topic + ", alias=" + alias + ", notifyId=" + notifyId + ", notified=" + notified
                + ", extra=" + extra + "}";
    }
}
