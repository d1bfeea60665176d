// Stand-in for the Pangle (bytedance) ad SDK: the description of an ad request (kept as given; the stand-in serves no ad).
package com.bytedance.sdk.openadsdk;

public class AdSlot {
    private String codeId;
    private int adCount = 1;
    private int width;
    private int height;

    public String getCodeId() { return codeId; }

    public int getAdCount() { return adCount; }

    public static class Builder {
        private final AdSlot slot = new AdSlot();

        public Builder setCodeId(String codeId) { slot.codeId = codeId; return this; }

        public Builder setSupportDeepLink(boolean support) { return this; }

        public Builder setAdCount(int count) { slot.adCount = count; return this; }

        public Builder setImageAcceptedSize(int width, int height) { slot.width = width; slot.height = height; return this; }

        public Builder setUserID(String userId) { return this; }

        public Builder setOrientation(int orientation) { return this; }

        public Builder setDownloadType(int type) { return this; }

        public Builder setSplashButtonType(int type) { return this; }

        public AdSlot build() { return slot; }
    }
}
