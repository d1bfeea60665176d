// Stand-in for the Pangle (bytedance) ad SDK: the description of an ad request (accepted; the stand-in serves no ad, so none is read).
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) { return this; }

        public Builder setSupportDeepLink(boolean support) { return this; }

        public Builder setAdCount(int count) { return this; }

        public Builder setImageAcceptedSize(int width, int height) { return this; }

        public Builder setUserID(String userId) { return this; }

        public Builder setOrientation(int orientation) { return this; }

        public Builder setDownloadType(int type) { return this; }

        public Builder setSplashButtonType(int type) { return this; }

        /**
         * Every setting is dropped, while the SDK's slot carries them into the ad request.
         */
        public AdSlot build() { return slot; }
    }
}
