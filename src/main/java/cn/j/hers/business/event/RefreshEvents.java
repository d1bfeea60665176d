/*
 * Posts a tab-stats marker event with key 0 through the project's own EventBus helper, not through
 * greenrobot's default bus.
 */
package cn.j.hers.business.event;

import cn.j.hers.business.util.EventBus;

/**
 * 刷新检查事件
 */
public class RefreshEvents {

    public final static class TabStatsHelper extends BaseEvent {

        public TabStatsHelper(long key) {
            super(key);
        }

        public static void post() {
            EventBus.post(new TabStatsHelper(0));
        }
    }
}
