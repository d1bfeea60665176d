package cn.j.hers.business.transfer.upload;

import android.text.TextUtils;

import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.presenter.cosplay.view.UploadProgressView;
import cn.j.hers.business.presenter.dressing.AlbumUploadQueue.AlbumUploadTask;
import cn.j.hers.business.util.EventReporter;
import cn.j.hers.business.util.UrlSigner;

import java.io.File;

import org.json.JSONObject;

public class UploadRequestTask extends UploadTask {
	private AlbumUploadTask listener3;

	public UploadRequestTask(AlbumUploadTask listener) {
		super(10, null, null);
		this.listener3 = listener;
	}

	@Override
	public void execute(boolean isLegacy) {
		try {
			if (!isLegacy) {
				upload();
			}else {
				onFailure("");
			}
		} catch (Exception e) {
			e.printStackTrace();
			retryOrFail("");
		}
	}

	@Override
	protected void onFailure(String message) {
		UploadProgressView ref = listener3.listenerRef.get();
		if (ref != null) {
			ref.onUploadFailure(message, listener3.filePath, listener3.position);
		}
	}

    public void upload() throws Exception {
        String url = buildUploadUrl(listener3.noChange);

		ImageDownloader.getInstance().uploadFileBlocking(this,
				url, new File(listener3.filePath), callback);
		Logger.logInfo("url:", url);
    }

	/**
	 * 上传分段素材
	 * @param noChange 是否改变图片
     */
	public String buildUploadUrl(boolean noChange) {
		// Create API URL.
		String md5File = "";
		try {
			md5File = Md5Utils.md5File(new File(listener3.filePath));

		} catch (Exception e) {
			e.printStackTrace();
		}
		String url = String.format("%s%s&uid=%s&albumId=%s&number=%s&type=%s&id=%s&sourceId=%s&change=%s",
				AppConfig.mobileApiUrl, "/?method=uploadAlbum", PrefUtils.getPref("Member-miei", ""), listener3.albumId, listener3.position, listener3.type, md5File, listener3.sourceId,
                noChange ? 0 :1);
		Logger.logInfo("url", url);
		return UrlSigner.appendCommonParams(url);
	}

	private DownloadCallback<String> callback = new DownloadCallback<String>() {

		@Override
		public void onStart() {

		}

		@Override
		public void onProgress(long progress, long total) {
			UploadProgressView ref = listener3.listenerRef.get();
			if (ref != null) {
				float rate = ((float) progress) / total;
				if (rate <= 1) {
					ref.updateProgress(listener3.filePath, rate, listener3.position);
				}
			}
		}

		@Override
		public void onComplete(String response) {
			handleResponse(response);
		}

		@Override
		public void onError(int error, String msg) {


			EventReporter.reportEventType(JcnBizApplication.getContext(),"dressing_album_upload_error",listener3.statsTag);

			if (TextUtils.isEmpty(msg)) {
				msg = "";
			}
            retryOrFail(msg);
		}

		public void handleResponse(String response) {
			UploadProgressView ref = listener3.listenerRef.get();
			try {
				JSONObject json = new JSONObject(response);
				int errcode = json.optInt("errcode");
				String errMessage = json.optString("errMessage");
				if (ref != null) {
					if (errcode == 0) { // Success
                        listener3.uploaded = true;
                        ref.onUploadSuccess(listener3.filePath, response, listener3.position);

					} else { // Fail : Server Response Error
                        retryOrFail(errMessage);
					}
				}
				Logger.logInfo("response:", response + "");
			} catch (Exception e) { // Fail : Unknown Error
                retryOrFail(e.getMessage());
			}

		}
	};

}
