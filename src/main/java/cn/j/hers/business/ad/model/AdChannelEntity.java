/*
 * Holds one ad channel's settings (channel, access type, priority and share), with setters that
 * check their input before storing it and an ordering by share alone. The four-argument
 * constructor and the public fields skip those checks.
 */
package cn.j.hers.business.ad.model;

import cn.j.hers.business.ad.channel.AdConfig;

public class AdChannelEntity implements Comparable<AdChannelEntity> {

    public String channel;
    public int accessType;
    public AdConfig.Priority priority;
    public float proportion;

    /**
     * 默认构造方法
     */
    public AdChannelEntity() {
    }

    /**
     * 构造方法
     */
    public AdChannelEntity(String channel, int accessType, AdConfig.Priority priority, float proportion) {
        this.channel = channel;
        this.accessType = accessType;
        this.priority = priority;
        this.proportion = proportion;
    }

    /**
     * Both values are stored only when AdConfig accepts the pair. Otherwise neither field changes
     * and IllegalArgumentException is thrown.
     */
    public void setChannel(String channel, int accessType) {
        if (AdConfig.isChannelValid(channel, accessType)) {
            this.channel = channel;
            this.accessType = accessType;
        } else {
            throw new IllegalArgumentException(channel + " is invalid channel");
        }
    }

    /**
     * Zero and negatives are rejected. An accepted int is widened to float, so 3 is stored as 3.0.
     */
    public void setProportion(int proportion) {
        if (proportion > 0) {
            this.proportion = proportion;
        } else {
            throw new IllegalArgumentException(proportion + " is invalid proportion");
        }
    }

    public void setPriority(int priority) {
        this.priority = AdConfig.Priority.fromRank(priority);
    }

    @Override
    public int compareTo(AdChannelEntity another) {
        if (this.proportion > another.proportion) {
            return 1;
        } else if (this.proportion == another.proportion) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public String toString() {
        return "AdChannelEntity{" +
                "channel=" + channel +
                ", accessType=" + accessType +
                ", priority=" + priority +
                ", proportion=" + proportion +
                '}';
    }
}
