/*
 * Uploads one recorded audio file under task type 1 and reports to an UploadCallback, passing the
 * RecordInfo as payload. In legacy mode it posts the file over HTTP to the forum's uploadVoice
 * endpoint and parses the JSON reply with Gson. Otherwise it hands the path to PostStateManager's
 * audio upload and acts only on callbacks whose mime type is "audio". On success the remote URL is
 * written into record.recordNetUrl before the listener is told. Errors go through the inherited
 * retryOrFail, and onFailure is the hook that reports a final failure.
 */
package cn.j.hers.business.transfer.upload;

import android.text.TextUtils;

import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.model.RecordInfo;
import cn.j.hers.business.model.post.UploadSNSEntity;
import cn.j.guang.library.util.ListUtils;
import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.upload.UploadCallback;
import cn.j.hers.business.util.PostStateManager;
import cn.j.hers.business.util.PostStateManager.UploadListener;
import cn.j.hers.business.util.UploadInfo;
import cn.j.hers.business.util.UrlSigner;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

public class RecordUploadTask extends UploadTask2 {
	private RecordInfo record;
	private UploadCallback<RecordInfo> listener;

	/**
	 * Handle of the non-legacy upload, kept so that cancel can stop it.
	 */
	private cn.j.hers.business.util.UploadTask uploadTask;

	public RecordUploadTask(RecordInfo record, UploadCallback<RecordInfo> listener) {
		super(1);
		this.record = record;
		this.listener = listener;
	}

	@Override
	public void execute(boolean isLegacy) {
		try {
			if (isLegacy) {
				StringBuilder url = new StringBuilder(AppConfig.forumUrl).append("/api/uploadVoice");
				ImageDownloader.getInstance().uploadFile(JcnBizApplication.getContext(), UrlSigner.appendCommonParams(url.toString()),
						record.localPath, callback);
			} else {
				uploadTask = PostStateManager.getInstance().uploadAudio(ListUtils.toList(new String[]{record.localPath}),
						recordCallback);
			}

			// Notify listener.
			if (listener != null) {
				// Sent only after the upload has been started; if starting throws, onStart is
				// skipped and the catch goes to retryOrFail.
				listener.onStart(getTaskType(), record);
			}
		} catch (Exception e) {
			e.printStackTrace();
            retryOrFail("");
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		// Cancels through the shared downloader for the app context, and also stops the
		// PostStateManager upload when one was started.
		ImageDownloader.getInstance().cancel(JcnBizApplication.getContext());
		if (uploadTask != null) {
			uploadTask.cancel();
			uploadTask = null;
		}
	}

	@Override
	protected void onFailure(String msg) {
		// Legacy listener.
		if (listener != null) {
			listener.onFailed(getTaskType(), record, msg);
		}
	}

	private DownloadCallback<String> callback = new DownloadCallback<String>() {

		@SuppressWarnings("EmptyMethod")
		@Override
		public void onStart() {

		}

		@Override
		public void onProgress(long progress, long total) {
			if (listener != null) {
				// Float division, so 512 of 2048 bytes gives 0.25; a total of 0 gives NaN or
				// Infinity rather than an exception.
				float rate = ((float) progress) / total;
				listener.onProgress(getTaskType(), record, rate);
			}
		}

		@Override
		public void onComplete(String response) {
			handleResponse(response);
		}

		@Override
		public void onError(int error, String msg) {
			if (TextUtils.isEmpty(msg)) {
				msg = "";
			}
			retryOrFail(msg);
		}

		public void handleResponse(String response) {
			Gson gson = new Gson();
			UploadSNSEntity data = null;
			try {
				data = gson.fromJson(response, UploadSNSEntity.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			// A reply that fails to parse, parses to null or carries a nonzero errcode is handled
			// as a failure and goes to retry.
			if (null == data || !(data.errcode == 0)) { // Fail
				retryOrFail("Server response error.");
				return;
			}

			// Success
			if (data.data != null && data.data.voices != null && data.data.voices.size() > 0) {
				// Only the first voice URL is kept; a reply with no voices still reports success
				// but leaves recordNetUrl unchanged.
				record.recordNetUrl = data.data.voices.get(0);
			}

			// Notify listener.
			if (listener != null) {
				listener.onSucceed(getTaskType(), record);
			}
		}

	};

	private UploadListener recordCallback = new UploadListener() {

		@Override
		public void onUploadSuccess(int taskType, String taskId, UploadInfo data, String result) {
			// Callbacks for other mime types are ignored, so success is reported only for the
			// audio upload.
			if ("audio".equals(data.mimeType)) {
				record.recordNetUrl = result;

				// Notify listener.
				if (listener != null) {
					listener.onSucceed(getTaskType(), record);
				}
			}
		}

		@Override
		public void onUploadFailure(int taskType, String taskId, UploadInfo data, String msg) {
            // Unlike success and progress, failures are not filtered by mime type.
            retryOrFail(msg);
		}

		@Override
		public void onUploadProgress(int taskType, String taskId, UploadInfo data, double progress) {
			if ("audio".equals(data.mimeType)) {
				if (listener != null) {
					listener.onProgress(getTaskType(), record, (float) progress);
				}
			}
		}

	};

}
