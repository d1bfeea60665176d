/*
 * Event holding a key and a SearchBarInfo payload; the constructor does not check the payload, so
 * it can be null.
 */
package cn.j.hers.business.event;

import cn.j.hers.business.model.search.SearchBarInfo;

public class SearchBarEvent extends BaseEvent {

    private SearchBarInfo info;

    public SearchBarEvent(long key, SearchBarInfo info) {
        super(key);
        this.info = info;

    }

    public SearchBarInfo getInfo() {
        return info;
    }
}
