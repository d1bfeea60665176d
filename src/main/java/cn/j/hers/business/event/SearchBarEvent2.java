/*
 * Same shape as SearchBarEvent, a key plus SearchBarInfo, but a separate class so subscribers can
 * listen for it alone.
 */
package cn.j.hers.business.event;

import cn.j.hers.business.model.search.SearchBarInfo;

public class SearchBarEvent2 extends BaseEvent {

    private SearchBarInfo info;

    public SearchBarEvent2(long key, SearchBarInfo info) {
        super(key);
        this.info = info;

    }

    public SearchBarInfo getInfo() {
        return info;
    }
}
