/*
 * Uploads a single file, compressing it first when it is an image, and reports progress and the
 * result string to an UploadCallback, using the original path for progress. Compression decodes
 * within 1080x1920, applies the EXIF rotation and re-encodes at quality 95. In legacy mode only
 * task types 0, 3 to 8 and 10 are accepted: the bytes are hashed into a vkey, written to a temp
 * file and posted to the forum's uploadPics endpoint, and the first picList entry is returned.
 * Otherwise the file, compressed when it is an image, is handed to PostStateManager on the main
 * thread, and for types 0, 3 and 4 the width and height are appended to the result. deleteTempFile
 * removes the copy, and errors flow to the inherited retryOrFail.
 */
package cn.j.hers.business.transfer.upload;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.model.post.UploadSNSEntity;
import cn.j.guang.library.util.BitmapDecodeOptions;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.HashUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.hers.business.network.DownloadCallback;
import cn.j.hers.business.network.ImageDownloader;
import cn.j.hers.business.upload.UploadCallback;
import cn.j.hers.business.util.PostStateManager;
import cn.j.hers.business.util.PostStateManager.UploadListener;
import cn.j.hers.business.util.UploadInfo;
import cn.j.hers.business.util.UrlSigner;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * base upload task 支持压缩处理
 * Handle the upload request of a single image.
 */
public class UploadTask extends UploadTask2 {

	/**
	 * Main-looper handler; the non-legacy upload call is posted through it.
	 */
	private Handler handler;

	/** Previous upload instance. */
	protected cn.j.hers.business.util.UploadTask uploadTask;
	/** Compressed file path. */
	protected String compressedPath;
	/** Original file path. */
	protected String path;
	/** Callback listener. */
	protected UploadCallback<String> listener;


	public UploadTask(int taskType, String path, UploadCallback<String> listener) {
		super(taskType);
		this.path = path;
		this.listener = listener;
		handler = new Handler(Looper.getMainLooper());
	}

	/**
	 * 压缩单张图片
	 * @return　图片的字节流
     */
	private byte[] compressImage(String path) throws Exception {
		// Compress image to specified size.
		BitmapDecodeOptions opts = new BitmapDecodeOptions(1080, 1920);
		Bitmap bmp = ImageUtils.decodeBitmap(path, opts);

		// Auto rotate image if exif is set.
		int angle = ImageUtils.getExifRotation(path);
		if (angle != 0) {
			// The rotated bitmap replaces bmp, so the encoded bytes hold the upright image.
			bmp = ImageUtils.rotateBitmapByAngle(angle, bmp);
		}

		// Write bitmap to byte stream.
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// The output format is chosen from the path by ImageUtils, so it can differ between
		// inputs.
		bmp.compress(ImageUtils.getCompressFormat(path), 95, byteStream);
		byte[] bytes = byteStream.toByteArray();
		byteStream.close();

		// Recycle bitmap to release memory.
		ImageUtils.recycleBitmapLegacy(bmp);
		return bytes;
	}

	/**
	 * 把图片、压缩成字节流
     */
	protected byte[] loadBytes(String path) throws Exception {
		// Non-images are read unchanged, so only images change size.
		return ImageUtils.isImageFile(path) ? compressImage(path) : FileUtils.readBytes(path);
	}

	/**
	 * 图片则压缩并保存为临时文件
	 */
	protected String compressIfNeeded(String path) throws Exception {
		// Non-images keep their original path, which makes deleteTempFile skip them later.
		return ImageUtils.isImageFile(path) ? saveTempFile(path, compressImage(path)) : path;
	}

	/**
	 * 生成临时压缩文件
     */
	protected String saveTempFile(String originalPath, byte[] bytes) throws Exception {
		// The temp path is generated from the original one under "hers/temp".
		String tempPath = ImageUtils.generateFilePath(originalPath, "hers/temp", false, 0);
		FileOutputStream os = new FileOutputStream(tempPath);
		os.write(bytes);
		os.flush();
		os.close();
		return tempPath;
	}

	/**
	 * 主要实现upload的逻辑
     */
	@Override
	public void execute(boolean isLegacy) {
		try {
			if (isLegacy) {
				switch (getTaskType()) {
					case 0:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 10: {
						// Non-image files are also written to a temp copy below, so in legacy mode
						// compressedPath always differs from path and the copy is deleted when the
						// upload ends.
						byte[] bytes = loadBytes(path);
						// The hash is taken from exactly the bytes that get uploaded and goes into
						// the URL as vkey.
						int key = HashUtils.hashBytes(bytes);
						String url = String.format("%s%s?vkey=%s", AppConfig.forumUrl, "/api/uploadPics", key);
						compressedPath = saveTempFile(path, bytes);
						ImageDownloader.getInstance().uploadFile(JcnBizApplication.getContext(), UrlSigner.appendCommonParams(url),
								compressedPath, callback);
						Logger.logVerbose(tag, getTaskType()+"]:" + path);
						break;
					}
					default:
						// Any other task type fails at once, with no retry.
						onFailure("");
						break;
				}
			} else {
				// Compression runs on the calling thread; only the upload call is posted to the
				// main thread.
				compressedPath = compressIfNeeded(path);
				// Start the upload on the main thread.
		        if (handler == null) {
					handler = new Handler(Looper.getMainLooper());
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The returned handle is stored so that cancel can stop this upload.
						uploadTask = PostStateManager.getInstance().uploadImages(ListUtils.toList(new String[]{compressedPath}),
								imageCallback);
						Logger.logVerbose(tag, "" + path);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
            retryOrFail("");
		}
	}

	@Override
	public void cancel() {
		super.cancel();
		ImageDownloader.getInstance().cancel(JcnBizApplication.getContext());
		if (uploadTask != null) {
			uploadTask.cancel();
			uploadTask = null;
		}
	}

	/**
	 * Delete compressed file.
	 */
	protected void deleteTempFile() {
		// Nothing is deleted when no copy was made, meaning compressedPath equals path; a null
		// compressedPath makes the File constructor throw, which is caught here.
		if (!path.equals(compressedPath)) {
			try {
				FileUtils.deleteFile(new File(compressedPath));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Callback of the legacy upload.
	 */
	private DownloadCallback<String> callback = new DownloadCallback<String>() {

		@SuppressWarnings("EmptyMethod")
		@Override
		public void onStart() {

		}

		@Override
		public void onProgress(long progress, long total) {
			if (listener != null) {
				// For example 300 of 1200 bytes gives 0.25, sent with the original path.
				float rate = ((float) progress) / total;
				listener.onProgress(getTaskType(), path, rate);
			}
		}

		@Override
		public void onComplete(String response) {
			// The temp copy is removed before parsing, so it is gone whether the reply means
			// success or failure.
			deleteTempFile();
			handleResponse(response);
		}

		@Override
		public void onError(int error, String msg) {
			deleteTempFile();
			if (TextUtils.isEmpty(msg)) {
				msg = "";
			}
			retryOrFail(msg);
		}

		/**
		 * 解析上传结果, 获取图片路径
		 * @param response
		 */
		public void handleResponse(String response) {
			Gson gson = new Gson();
			UploadSNSEntity data = null;
			try {
				data = gson.fromJson(response, UploadSNSEntity.class);
			} catch (JsonSyntaxException e) {
				e.printStackTrace();
			}
			// A reply that fails to parse, parses to null or carries a nonzero errcode goes to
			// retry.
			if (null == data || !(data.errcode == 0)) { // Fail
                retryOrFail("Server response error.");
				return;
			}

			// Success
			String result = "";
			// With no picList entries, the listener still gets success, with an empty string.
			if (data.data != null && data.data.picList != null && data.data.picList.size() > 0) {
				result = data.data.picList.get(0);
				Logger.logVerbose(tag, result + "");
				// Keep only the first comma-separated value.
				switch (getTaskType()) {
					case 5:
					case 6:
					case 7:
					case 8:
					case 10: {
						if (!TextUtils.isEmpty(result)) {
							// For example "url,640,480" becomes "url"; types 0, 3 and 4 keep the
							// whole entry.
							result = result.split(",")[0];
						}
						break;
					}
				}
			}

			// Notify listener.
			if (listener != null) {
				listener.onSucceed(getTaskType(), result);
			}
		}
	};

	private UploadListener imageCallback = new UploadListener() {
		@Override
		public void onUploadSuccess(int taskType, String taskId, UploadInfo data, String result) {
			// Callbacks for other mime types are ignored, so nothing is reported for them.
			if ("image".equals(data.mimeType)) {
				switch (getTaskType()) {
					case 0:
                    case 3:
					case 4: {
						try {
							// Append image width and height.
							BitmapDecodeOptions opts = ImageUtils.readImageSize(compressedPath);
							result += "," + opts.getWidth() + "," + opts.getHeight();
							deleteTempFile();
						} catch (Exception e) {
							e.printStackTrace();
							// If reading the size fails, the result goes out without it.
							result += "";
						}
						break;
					}
					default:
						break;
				}

				// Notify listener.
				if (listener != null) {
					listener.onSucceed(getTaskType(), result);
				}
			}
		}

		@Override
		public void onUploadFailure(int taskType, String taskId, UploadInfo data, String msg) {
			// Failures of any mime type delete the copy and go to retry.
			deleteTempFile();
            retryOrFail(msg);
		}

		@Override
		public void onUploadProgress(int taskType, String taskId, UploadInfo data, double progress) {
			if ("image".equals(data.mimeType)) {
				if (listener != null) {
					listener.onProgress(getTaskType(), path, (float) progress);
				}
			}
		}
	};

	@Override
	protected void onFailure(String msg) {
		// Legacy listener.
		if (listener != null) {
			// Reports the original path, not the compressed copy.
			listener.onFailed(getTaskType(), path, msg);
		}
	}

}
