/*
 * Reuses all of WeChatShare's message building; only the scene set in the constructor differs, and
 * a later setScene call overrides it.
 */
package cn.j.hers.business.share;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.openapi.IWXAPI;

/**
 * WeChat share to the moments timeline.
 */
public class WxShare extends WeChatShare {

    public WxShare(IWXAPI wxApi) {
        super(wxApi);
        setScene(SendMessageToWX.Req.WXSceneTimeline);
    }
}
