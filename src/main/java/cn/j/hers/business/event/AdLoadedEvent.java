/*
 * Event that carries a loaded ad's id, stored both as the base key and as itemId.
 */
package cn.j.hers.business.event;

/**
 * 广告加载事件
 */
public class AdLoadedEvent extends BaseEvent {

    private long itemId;

    public AdLoadedEvent(long key) {
        super(key);
        itemId = key;
    }

    public long getItemId() {
        return itemId;
    }
}
