/*
 * Posts a bare count on the default EventBus. Unlike the other events in this package,
 * CounterEvent does not extend BaseEvent, so it has no key.
 */
package cn.j.hers.business.event;

import org.greenrobot.eventbus.EventBus;

/**
 * 计数
 */
public class CounterEvents {
    public static class CounterEvent {
        private int count;

        public void setCount(int count) {
            this.count = count;
        }

        public int getCount() {
            return count;
        }

        public static void post(int count) {
            CounterEvent event = new CounterEvent();
            event.setCount(count);
            EventBus.getDefault().post(event);
        }
    }
}
