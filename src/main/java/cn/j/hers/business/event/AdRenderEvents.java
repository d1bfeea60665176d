/*
 * Groups the ad lifecycle events for close, render success, render failure and click. Each one
 * only passes its key to BaseEvent and holds no other data, so subscribers tell them apart by
 * class alone.
 */
package cn.j.hers.business.event;

/**
 * 广告推出事件
 */
public class AdRenderEvents {

    /**
     * 广告被关闭
     */
    public static class AdClosedEvent extends BaseEvent {

        public AdClosedEvent(long key) {
            super(key);
        }

    }

    /**
     * 广告渲染成功
     */
    public static class AdRenderSuccessEvent extends BaseEvent {
        public AdRenderSuccessEvent(long key) {
            super(key);
        }
    }

    /**
     * 广告渲染失败
     */
    public static class AdRenderFailEvent extends BaseEvent {

        public AdRenderFailEvent(long key) {
            super(key);
        }

    }

    /**
     * 广告被点击
     */
    public static class AdClickEvent extends BaseEvent {
        public AdClickEvent(long key) {
            super(key);
        }

    }
}
