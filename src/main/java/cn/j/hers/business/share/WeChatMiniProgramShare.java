/*
 * Sends a WeChat mini program card to a chat session through the IWXAPI inherited from
 * WeChatShare. shareMiniProgram checks its inputs and may wait for resolveLocalPath to download
 * the image and then re-enter itself. It then decodes a cropped thumbnail, fills the mini program
 * object and the message, and sends one request. It returns 0 when the request is sent, 1 when
 * WeChat is not installed and 2 for invalid inputs or a rejected request.
 */
package cn.j.hers.business.share;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.talrolor.hers.business.JcnBizApplication;
import cn.talrolor.hers.business.R;
import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.model.common.ShareInfoEntity;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.io.File;

public class WeChatMiniProgramShare extends WeChatShare {

    /**
     * Fixes the scene to a chat session; req.scene reads it back at send time.
     */
    public WeChatMiniProgramShare(IWXAPI wxApi) {
        super(wxApi);
        setScene(SendMessageToWX.Req.WXSceneSession);
    }

    @Override
    public int shareMiniProgram(final Activity activity, final String title, final String desc,
                                final String url, final String image,
                                final ShareInfoEntity.WXMiniProgram miniProgram) {

        if (wxApi == null || activity == null ||
                miniProgram == null || !miniProgram.isValid()) {
            return 2;
        }
        if (!wxApi.isWXAppInstalled()) {
            return 1;
        }

        // The callback re-enters shareMiniProgram with the downloaded file, or with an empty image
        // on error so that the default icon is used.
        final String localImage = resolveLocalPath(image, new DownloadCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(long contentLength, long downloaded) {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                shareMiniProgram(activity, title, desc, url, "", miniProgram);
            }

            @Override
            public void onComplete(Object result) {
                onDownloaded((File) result);
            }

            public void onDownloaded(File file) {
                shareMiniProgram(activity, title, desc, url, file.getAbsolutePath(), miniProgram);
            }
        });

        if ("download".equals(localImage)) {
            return 0;
        }

        boolean useCompat = miniProgram.isUseCompatMode();
        // Compat mode asks for a 500 by 435 box, otherwise 224 by 280. Because the decoder uses
        // scaleHeight as the width, the default thumbnail comes out 280 wide and 224 tall.
        int thumbWidth = useCompat ? 500 : 224;
        int thumbHeight = useCompat ? 435 : 280;
        Bitmap thumb;

        // A missing or empty local image falls back to the bundled share icon, cropped to the same
        // box.
        if (TextUtils.isEmpty(localImage) || !(new File(localImage).exists())) {
            // NOTE: decode bitmap
            thumb = ShareBitmapUtil.decodeThumbnailResource(JcnBizApplication
                    .getInstance(), R.drawable.weixin_share_icon, thumbWidth, thumbHeight, true);
        } else {
            thumb = ShareBitmapUtil.decodeThumbnailFileConfig(localImage,
                    thumbWidth, thumbHeight, true, false);
        }

        WXMiniProgramObject miniObject = new WXMiniProgramObject();
        miniObject.userName = miniProgram.getUserName();     // 原始ID
        miniObject.path = miniProgram.getPath();  // path是你的分享页面路径
        String mpUrl = miniProgram.getWebpageUrl();
        // The fallback order is the mini program's own page URL, then url, then the fixed download
        // page.
        if (TextUtils.isEmpty(mpUrl)) {
            mpUrl = TextUtils.isEmpty(url) ? "http://www.example/mobile/down/down-app" : url;
        }
        miniObject.webpageUrl = mpUrl;
        miniObject.withShareTicket = miniProgram.isWithShareTicket();
        miniObject.miniprogramType = miniProgram.getMiniprogramType();

        WXMediaMessage msg = new WXMediaMessage(miniObject);
        String encodeTitle = TextUtils.isEmpty(title) ? "\u5979\u793e\u533a" : title;
        // The title is cut to 128 characters, so a 150-character title keeps its first 128.
        if (!TextUtils.isEmpty(encodeTitle) &&
                encodeTitle.length() >= 128) {
            encodeTitle = encodeTitle.substring(0, 128);
        }
        msg.title = encodeTitle;
        String encodeDesc = TextUtils.isEmpty(title) ? "#\u5979\u793e\u533a\u00b7\u865a\u62df\u8bd5\u8863#" : desc;
        if (!TextUtils.isEmpty(encodeDesc) &&
                encodeDesc.length() >= 256) {
            encodeDesc = encodeDesc.substring(0, 256);
        }
        msg.description = encodeDesc;
        // compressUnder128K recycles thumb after encoding, so the bitmap must not be used after
        // this line.
        msg.thumbData = ShareBitmapUtil.compressUnder128K(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // createTransaction comes from the parent class.
        req.transaction = createTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        return wxApi.sendReq(req) ? 0 : 2;
    }
}
