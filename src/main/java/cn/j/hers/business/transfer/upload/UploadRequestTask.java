/*
 * Uploads one album image for an AlbumUploadTask and reports progress, success and failure to the
 * UploadProgressView held by that task. Only the non-legacy mode does any work. It builds a signed
 * uploadAlbum URL carrying the user id, album, position, type, the file's MD5 and a change flag,
 * then passes this task to the downloader's uploadFileBlocking. The errcode in the JSON reply
 * chooses between success, which marks the album task uploaded, and the inherited retryOrFail.
 * onFailure reports a final failure to the view.
 */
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
	private AlbumUploadTask albumTask;

	public UploadRequestTask(AlbumUploadTask listener) {
		// Task type 10, with no path or listener of its own; all reporting goes through albumTask.
		super(10, null, null);
		this.albumTask = listener;
	}

	@Override
	public void execute(boolean isLegacy) {
		try {
			if (!isLegacy) {
				upload();
			}else {
				// Legacy mode is not supported here and fails at once, with no retry.
				onFailure("");
			}
		} catch (Exception e) {
			e.printStackTrace();
			retryOrFail("");
		}
	}

	@Override
	protected void onFailure(String message) {
		UploadProgressView ref = albumTask.listenerRef.get();
		if (ref != null) {
			ref.onUploadFailure(albumTask.filePath, message, albumTask.position);
		}
	}

    public void upload() throws Exception {
        String url = buildUploadUrl(albumTask.noChange);

		// Hands over this task, the URL and the file; replies come back through the callback
		// below.
		ImageDownloader.getInstance().uploadFileBlocking(this,
				url, new File(albumTask.filePath), callback);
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
			// If hashing fails, the id parameter is sent as an empty string.
			md5File = Md5Utils.md5File(new File(albumTask.filePath));

		} catch (Exception e) {
			e.printStackTrace();
		}
		// change is 0 when noChange is true and 1 otherwise; uid comes from the stored
		// "Member-miei" preference and is empty when that is unset.
		String url = String.format("%s%s&uid=%s&albumId=%s&number=%s&type=%s&id=%s&sourceId=%s&change=%s",
				AppConfig.mobileApiUrl, "/?method=uploadAlbum", PrefUtils.getPref("Member-miei", ""), albumTask.albumId, albumTask.position, albumTask.type, md5File, albumTask.sourceId,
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
			UploadProgressView ref = albumTask.listenerRef.get();
			if (ref != null) {
				float rate = ((float) progress) / total;
				// Values above 1, such as 1100 of 1000 bytes giving 1.1, are dropped instead of
				// being passed to the view.
				if (rate <= 1) {
					ref.updateProgress(albumTask.filePath, rate, albumTask.position);
				}
			}
		}

		@Override
		public void onComplete(String response) {
			handleResponse(response);
		}

		@Override
		public void onError(int error, String msg) {


			// Each transport error is logged as an event, tagged with the album task's statsTag,
			// before any retry.
			EventReporter.reportEventType(JcnBizApplication.getContext(),"dressing_album_upload_error",albumTask.statsTag);

			if (TextUtils.isEmpty(msg)) {
				msg = "";
			}
            retryOrFail(msg);
		}

		public void handleResponse(String response) {
			UploadProgressView ref = albumTask.listenerRef.get();
			try {
				JSONObject json = new JSONObject(response);
				// optInt gives 0 when errcode is missing, so a JSON object without that field
				// counts as success.
				int errcode = json.optInt("errcode");
				String errMessage = json.optString("errMessage");
				// The outcome is acted on only while the view reference gives non-null; with no
				// view, neither success nor retry happens and the response is only logged.
				if (ref != null) {
					if (errcode == 0) { // Success
                        albumTask.uploaded = true;
                        ref.onUploadSuccess(albumTask.filePath, response, albumTask.position);

					} else { // Fail : Server Response Error
                        retryOrFail(errMessage);
					}
				}
				Logger.logInfo("response:", response + "");
			} catch (Exception e) { // Fail : Unknown Error
                // Covers JSON parse errors as well as anything thrown by the view callbacks.
                retryOrFail(e.getMessage());
			}

		}
	};

}
