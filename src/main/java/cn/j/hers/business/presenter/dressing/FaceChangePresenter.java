/*
 * Runs a face-change flow: it posts face landmark coordinates to the changeFace endpoint,
 * downloads the source and model images named in the reply, and combines them in the native
 * Myjni.doChangeFaceWithCosmetics call. The result is shown through CosplayPhotoView, and when the
 * server asks for it, copies of the result and of the original image are uploaded. startFaceChange
 * either uses parameters prefetched by an earlier request (pendingParams) or sets
 * waitingForResult, so that parseResponse calls startFaceChange again once the downloads finish.
 * Every startFaceChange also fires a new request, so the next call usually finds its parameters
 * ready. requestState prevents overlapping requests, and cancel stops further processing and
 * removes downloaded files.
 */
package cn.j.hers.business.presenter.dressing;

import android.graphics.Bitmap;

import cn.j.guang.jnilib.Myjni;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.ImageUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.Md5Utils;
import cn.j.guang.library.util.PrefUtils;
import cn.talrolor.hers.business.AppConfig;
import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.hers.business.model.common.ShareInfoEntity;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.upload.UploadManager;
import cn.j.hers.business.presenter.cosplay.view.CosplayPhotoView;
import cn.obrovel.business.service.StatsRecorder;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 换脸的请求者
 * 请求换脸参数 下载资源*2 执行本地so方法 并提交换脸结果图
 */
public class FaceChangePresenter {
    private String imagePath;//原图
    private String modelPath;//模特图
    private String itemId;
    private float[] landmarks;
    private CosplayPhotoView listener;
    /**
     * Sent as pageNo and incremented each time a request URL is built, starting from the
     * constructor's tempNum, so successive requests send e.g. 3, 4, 5.
     */
    private int sequence = 0;
    /**
     * Holds parameters whose images are already downloaded but not yet used. startFaceChange takes
     * them and clears this field.
     */
    private FaceChangeParams pendingParams;
    /**
     * It is reset only when a response or error arrives. A response that finds the presenter
     * cancelled returns first and leaves it at 1, so no further request is sent.
     */
    private int requestState = 0;//1 表示请求进行中
    /**
     * It also decides whether request and download errors reach the view, since they are shown
     * only while a caller is waiting.
     */
    private int waitingForResult = 0;//1 表示已调用换脸但参数尚未就绪
    private boolean cancelled;
    private boolean uploadEnabled = true;
    private boolean backgroundUploaded = false;
    /**
     * Computed lazily on first use and then reused as the id in changeFace URLs and as the
     * changeId of uploads. If the image cannot be hashed, the MD5 of the coordinate string is used
     * instead.
     */
    private String imageBase64;//原图的 md5 缓存

    /**
     * tempNum seeds the pageNo counter. id is sent as itemId in requests and recorded as the share
     * stat's typeId.
     */
    public FaceChangePresenter(String imagePath, String modelPath, float[] landmarks, CosplayPhotoView listener, int tempNum, String id) {
        this.imagePath = imagePath;//原图
        this.modelPath = modelPath;//模特图
        this.landmarks = landmarks;
        this.listener = listener;
        this.sequence = tempNum;
        itemId = id;
    }

    public void setUploadEnabled(boolean enabled) {
        uploadEnabled = enabled;
    }

    /**
     * Example: on the first call nothing is pending, so it only marks waiting and requests. When
     * parseResponse stores the params it sees the waiting flag and re-enters here, which consumes
     * the params on a worker thread and sends the next request. A second call then finds its
     * params already pending.
     */
    public void startFaceChange() {
        if (pendingParams != null) {
            final FaceChangeParams params = pendingParams;
            pendingParams = null;
            waitingForResult = 0;
            // The native step and bitmap decoding run on a worker thread, and any exception from
            // them is reported to the view through showImage.
            new Thread() {
                public void run() {
                    try {
                        processChangeFace(params);
                    } catch (Exception e) {
                        e.printStackTrace();

                        if (listener != null) {
                            listener.showImage("");
                        }
                    }
                }
            }.start();
        } else {
            waitingForResult = 1;
        }

        // It always tries to prefetch the next parameters. Nothing is sent while a request is in
        // flight or after cancel.
        requestChangeFace();
    }

    private void requestChangeFace() {
        if (requestState == 1 || cancelled) {
            return;
        }

        requestState = 1;

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(final JSONObject response) {
                // Parsing includes two blocking HttpURLConnection downloads, so it runs on a new
                // thread rather than on the thread that delivers the response.
                new Thread() {
                    public void run() {
                        try {
                            if (cancelled) {
                                return;
                            }

                            requestState = 0;
                            parseResponse(response);
                        } catch (Exception e) {
                            e.printStackTrace();

                            // This catches the "download failed" exception and a reply without an
                            // items array. Both are shown only if a caller is waiting.
                            if (FaceChangePresenter.this.listener != null && waitingForResult == 1) {
                                FaceChangePresenter.this.listener.showImage(e.getMessage());
                            }
                        }
                    }
                }.start();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                requestState = 0;

                if (FaceChangePresenter.this.listener != null && waitingForResult == 1) {
                    FaceChangePresenter.this.listener.showImage(error.toString());
                }
            }
        };

        // The coordinates are sent as form data. Building the URL consumes one pageNo value.
        HttpClient.postForm(buildChangeFaceUrl("", ""), buildRequestParams(), listener, errorListener, JcnBizApplication.getContext());
    }

    private void processChangeFace(FaceChangeParams params) {
        // Cancellation can arrive after the params were taken from pendingParams, so this check
        // also removes their downloads.
        if (cancelled) {
            new File(params.sourceResultPath).delete();
            new File(params.modelResultPath).delete();
            return;
        }

        if (params.sourceResultPath == null || params.modelResultPath == null) {
            if (listener != null) {
                listener.showImage("");
            }

            return;
        }

        ShareInfoEntity shareEntity = new ShareInfoEntity();
        shareEntity.from = "dressing";
        shareEntity.typeId = itemId;
        shareEntity.itemId = params.itemId;
        // The "model_show" stat is recorded before the native call, so it is counted whether or
        // not that call succeeds.
        StatsRecorder.recordShareStat(JcnBizApplication.getContext(),
                "model_show",
                shareEntity, -1);

        String resultFile = ImageUtils.generateFilePath("", "hers/change_face", false, 0);
        // The native call returns 0 on success. Any other value is passed to the view as text in
        // the else branch below.
        int result = Myjni.doChangeFaceWithCosmetics(imagePath, modelPath, landmarks, params.sourceResultPath, params.modelResultPath, parseCoordinates(params.coordinates), resultFile, params.color);
        if (listener == null) {
            return;
        }

        if (result == 0) {
            Bitmap bitmap = ImageUtils.decodeSampledBitmap(resultFile);
            listener.showImageWithBitmap(resultFile, bitmap, params);

            // The result and the original are first copied into separate upload_bg files because
            // UploadTask deletes its file after uploading. Without the copies, resultFile and the
            // user's original image would be removed.
            if (params.viewEffect == 1 && uploadEnabled) {
                String bgImage = ImageUtils.generateFilePath("", "hers/upload_bg", false, 0);
                try {
                    FileUtils.copyFile(new File(resultFile), new File(bgImage));
                } catch (Exception e) {
                }

                // 原图只上传一次
                if (!backgroundUploaded) {
                    backgroundUploaded = true;
                    String bgSrcImage = ImageUtils.generateFilePath("", "hers/upload_bg", false, 0);
                    try {
                        FileUtils.copyFile(new File(imagePath), new File(bgSrcImage));
                    } catch (Exception e) {
                    }

                    // type is empty, sourceId is the item id from the reply, and changeId is the
                    // original image's MD5 or its fallback.
                    submitUpload(bgSrcImage, "", params.itemId, encodeSourceImage());
                }

                submitUpload(bgImage, "", params.itemId, encodeSourceImage());
            }

            new File(params.sourceResultPath).delete();
            new File(params.modelResultPath).delete();
        } else {
            listener.showImage("" + result);
        }

    }

    /**
     * Requests already in flight check the flag when they respond and when processing starts.
     * Exceptions, such as pending params without paths, are ignored.
     */
    public void cancel() {
        try {
            cancelled = true;

            if (pendingParams != null) {
                new File(pendingParams.sourceResultPath).delete();
                new File(pendingParams.modelResultPath).delete();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Only the first element of items is used. A missing items array makes optJSONArray return
     * null, and the resulting exception reaches the caller thread's catch block.
     */
    private void parseResponse(JSONObject result) {
        FaceChangeParams params = new FaceChangeParams();
        Logger.log("result", result.toString());
        int viewEffect = result.optInt("viewEffect");
        int isSave = result.optInt("isSave");
        Gson gson = new Gson();
        ShareInfoEntity.WXMiniProgram miniProgram = gson.fromJson(result.optString("wxMiniProgramShare"), ShareInfoEntity.WXMiniProgram.class);

        JSONObject items = result.optJSONArray("items").optJSONObject(0);
        String sourceUrl = items.optString("sourceUrl");
        String modelUrl = items.optString("modelUrl");
        String coordinates = items.optString("coordinates");
        String itemId = items.optString("");
        // optInt gives 0 for a missing channel, so missing colours become {0,0,0}. The {-1,-1,-1}
        // default is kept only when at least one channel is sent as -1.
        int red = items.optInt("red");
        int green = items.optInt("green");
        int blue = items.optInt("blue");
        if (red != -1 && green != -1 && blue != -1) {
            params.color[0] = red;
            params.color[1] = green;
            params.color[2] = blue;
        }

        String sourceResultPath = ImageUtils.generateFilePath("", "hers/change_face", false, 0);
        boolean downloaded = downloadFile(sourceUrl, sourceResultPath);

        String modelResultPath = ImageUtils.generateFilePath("", "hers/change_face", false, 0);
        // The compound &= always evaluates its right side, so the model image is still downloaded
        // after the source fails. Both files are then deleted below.
        downloaded &= downloadFile(modelUrl, modelResultPath);

        // Cancellation returns quietly, while a failed download throws so that a waiting caller is
        // told.
        if (cancelled || !downloaded) {
            new File(sourceResultPath).delete();
            new File(modelResultPath).delete();
            if (!cancelled) {
                throw new IllegalStateException("download failed");
            }
            return;
        }

        params.sourceUrl = sourceUrl;
        params.itemId = itemId;
        params.sourceResultPath = sourceResultPath;
        params.coordinates = coordinates;
        params.modelUrl = modelUrl;
        params.modelResultPath = modelResultPath;
        params.isSave = isSave;
        params.viewEffect = viewEffect;
        params.miniProgramShare = miniProgram;

        // The params are stored even when nobody waits, so the next startFaceChange can start
        // processing immediately.
        pendingParams = params;

        // 之前已请求换脸但参数未就绪，现在继续
        if (waitingForResult == 1) {
            startFaceChange();
        }
    }

    // 下载资源
    private boolean downloadFile(String url, String path) {
        InputStream inputStream = null;
        try {
            URL resourceUrl = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) resourceUrl.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod("GET");

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                File file = new File(path);
                FileUtils.saveStream(inputStream, file);
                return true;
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return false;
    }

    /**
     * Both semicolons and commas separate values, e.g. "1.5,2;3,4" gives [1.5, 2, 3, 4]. Tokens
     * that fail to parse become 0 through parseFloat.
     */
    private float[] parseCoordinates(String coordinates) {
        coordinates = coordinates.replaceAll(";", ",");
        String[] values = coordinates.split(",");
        float[] coords = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            coords[i] = parseFloat(values[i]);
        }
        return coords;
    }

    private float parseFloat(String s) {
        try {
            return Float.parseFloat(s);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return 0;
    }

    private String encodeSourceImage() {
        if (imageBase64 == null) {
            try {
                imageBase64 = Md5Utils.md5File(new File(imagePath));
            } catch (Exception e) {
                imageBase64 = Md5Utils.md5(encodeCoordinates());
            }
        }

        return imageBase64;
    }

    /**
     * 拼接换脸请求地址并签名
     */
    public String buildChangeFaceUrl(String math, String source) {
        String url = String.format("%s%s&uid=%s&pageNo=%s&pageSize=%s&id=%s&itemId=%s",
                AppConfig.mobileApiUrl,
                "/?method=changeFace",
                PrefUtils.getString("Member-miei", ""),
                "" + sequence++,
                "1",
                encodeSourceImage(),
                itemId);
        Logger.log("url", url);
        url = UrlSigner.appendFromAndSessionParam(new StringBuilder(url), math, source);
        return url;
    }

    /**
     * landmarks must have an even length and are written as x,y pairs joined by semicolons. For
     * example, {1, 2, 3, 4} gives "1.0,2.0;3.0,4.0".
     */
    public String encodeCoordinates() {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < landmarks.length; i += 2) {
            buffer.append(landmarks[i]).append(",").append(landmarks[i + 1]).append(";");
        }

        String result = buffer.toString();
        if (result.length() > 0) {//去掉末尾的分号
            result = result.substring(0, result.length() - 1);
        }

        return result;
    }

    public HashMap<String, String> buildRequestParams() {
        HashMap<String, String> params = new HashMap<String, String>();
        String coordinates = encodeCoordinates();
        params.put("coordinates", coordinates);
        Logger.log("coordinates==", encodeCoordinates());
        return params;
    }

    /**
     * The image is copied to a temporary file, and that copy is uploaded with a fresh random id.
     * The id is returned at once, before the upload finishes. The temporary copy is deleted after
     * either callback fires.
     */
    public static String uploadImageAsync(String imagePath, final UploadCallback callback) {

        final String tempImagePath = ImageUtils.generateFilePath("", "hers/upload_bg", false, 0);
        try {
            FileUtils.copyFile(new File(imagePath), new File(tempImagePath));
        } catch (Exception e) {
        }

        String id = generateUuid(tempImagePath);

        UploadManager.getInstance().createFileRequestWithExtra(9, tempImagePath, id, new cn.j.hers.business.upload.UploadCallback<String>() {
            @Override
            public void onSucceed(int taskId, String url) {
                callback.onUploaded(url);

                try {
                    FileUtils.deleteOrThrow(new File(tempImagePath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailed(int taskId, String url, String message) {
                callback.onUploadFailed(message);

                try {
                    FileUtils.deleteOrThrow(new File(tempImagePath));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStart(int taskId, String url) {
            }

            @Override
            public void onProgress(int taskId, String url, float progress) {
            }
        });

        return id;
    }

    /**
     * path is ignored, so every call returns a new random UUID.
     */
    public static String generateUuid(String path) {
        return UUID.randomUUID().toString();
    }

    /**
     * This is fire-and-forget: the task runs on the shared executor and reports nothing back to
     * this presenter.
     */
    public void submitUpload(String filePath, String type, String sourceId, String changeId) {
        UploadTask task = new UploadTask(filePath, type, sourceId, changeId);
        JcnBizApplication.getExecutor().execute(task);
    }

    /**
     * The name matches the upload package's generic UploadCallback, which is why the anonymous
     * classes in this file use its fully qualified name.
     */
    public interface UploadCallback {

        void onUploadFailed(String message);

        void onUploaded(String url);
    }

    // 上传图片后把地址提交给服务端
    public static class UploadTask implements Runnable {
        public String filePath;
        public String type;
        public String sourceId;
        public String changeId;

        public UploadTask(String filePath, String type, String sourceId, String changeId) {
            this.filePath = filePath;
            this.type = type;
            this.sourceId = sourceId;
            this.changeId = changeId;
        }

        @Override
        public void run() {
            UploadManager.getInstance().createFileRequest(8, filePath, new cn.j.hers.business.upload.UploadCallback<String>() {
                @Override
                public void onSucceed(int taskId, String url) {
                    // The change request is queued before the local file is deleted, and it needs
                    // only the remote URL.
                    submitChange(url);
                    FileUtils.delete(new File(filePath));
                }

                @Override
                public void onFailed(int taskId, String url, String message) {
                    Logger.log("uploadResult:", message);
                }

                @Override
                public void onStart(int taskId, String url) {
                }

                @Override
                public void onProgress(int taskId, String url, float progress) {
                }
            });
        }

        private void submitChange(String url) {
            HttpClient.getString(buildUploadUrl(url), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.log("uploadResult:", response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, null);
        }

        /**
         * Only the image URL is URL-encoded; the other values are inserted as they are.
         */
        private String buildUploadUrl(String image) {
            String url = String.format("%s%s&uid=%s&sourceId=%s&type=%s&id=%s&image=%s",
                    AppConfig.mobileApiUrl,
                    "/?method=uploadChange",
                    PrefUtils.getString("Member-miei", ""),
                    sourceId,
                    type,
                    changeId,
                    URLEncoder.encode(image));
            Logger.log("url", url);
            return url;
        }
    }

    /**
     * 换脸参数
     */
    public static class FaceChangeParams {
        public int[] color = {-1, -1, -1};
        public String sourceUrl;//源件地址
        public String modelUrl;//模型地址
        public String itemId;
        public String coordinates;
        public String sourceResultPath;//源件本地路径
        public String modelResultPath;//模型本地路径
        public int isSave;
        public int viewEffect;
        public ShareInfoEntity.WXMiniProgram miniProgramShare;
    }
}
