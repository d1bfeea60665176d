/*
 * Event types for login, link-button status and live status. Each is posted on the default
 * greenrobot EventBus and has a static post helper that builds the event and sends it in one call.
 */
package cn.j.hers.business.event;

import cn.j.hers.business.model.group.GroupDetailEntity;

import org.greenrobot.eventbus.EventBus;

public class BusinessEvents {

    public final static class LoginEvent extends BaseEvent {
        public int index;

        public LoginEvent(long key, int index) {
            super(key);
            this.index = index;
        }


        /**
         * Shortcut for the default bus; the posted event carries the key and index unchanged.
         */
        public static void post(long key, int index) {
            LoginEvent instance = new LoginEvent(key, index);
            EventBus.getDefault().post(instance);
        }

    }

    public static final class LinkStatusStore extends BaseEvent {
        private final GroupDetailEntity.LinkBtnStatus status;

        public LinkStatusStore(long key, GroupDetailEntity.LinkBtnStatus status) {
            super(key);
            this.status = status;
        }

        public GroupDetailEntity.LinkBtnStatus getStatus() {
            return status;
        }

        /**
         * Always posts with key 0, so a subscriber that filters on the key cannot tell senders
         * apart.
         */
        public static void post(GroupDetailEntity.LinkBtnStatus status) {
            EventBus.getDefault().post(new LinkStatusStore(0, status));
        }
    }

    public static final class LiveStatusEvent extends BaseEvent {
        private boolean flag;

        public LiveStatusEvent(boolean flag, long key) {
            super(key);
            this.flag = flag;
        }

        public boolean isSuccess() {
            return flag;
        }

        /**
         * The flag comes before the key here, unlike the other constructors in this file.
         */
        public static void post(boolean flag, long key) {
            EventBus.getDefault().post(new LiveStatusEvent(flag, key));
        }
    }

}
