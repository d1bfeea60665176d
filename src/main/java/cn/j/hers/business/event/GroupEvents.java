/*
 * Follow event that carries a key and a progress value, posted on the default greenrobot EventBus
 * through its static post helper.
 */
package cn.j.hers.business.event;

import org.greenrobot.eventbus.EventBus;

/**
 * 群组事件
 */
public class GroupEvents {

    /**
     * 关注
     */
    public static class FollowEvent extends BaseEvent {
        private int progress ;

        public int getProgress() {
            return progress;
        }

        public FollowEvent(long key , int progress) {
            super(key);
            this.progress = progress;
        }

        /**
         * The mark argument becomes the event key.
         */
        public static void post(long mark, int progress) {
            EventBus.getDefault().post(new FollowEvent(mark, progress));
        }
    }



}
