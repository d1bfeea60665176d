/*
 * Fetches dressing menus, AR lists, theme pages and single items over HTTP, and uploads a user
 * picture, handing every outcome to a caller-supplied view. Each load method builds its URL from
 * an entity's static builder and issues one request through HttpClient. It then routes the parsed
 * result or the VolleyError to the matching view callback. The presenter holds no fields, so
 * separate calls share no state. Picture upload has two stages: UploadManager sends the file
 * first, and only its success callback triggers submitUploadUrl, which reports the hosted picture
 * URL and the entity's identifiers to the server and shows that reply.
 */
package cn.j.hers.business.presenter.dressing;

import android.content.Context;

import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.upload.UploadCallback;
import cn.j.hers.business.upload.UploadManager;
import cn.j.hers.business.model.cosplay.ShiyiListEntity;
import cn.j.hers.business.model.cosplay.TakephotoEntity;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.PrefUtils;
import cn.j.hers.business.model.cos.DressingMenuEntity;
import cn.j.hers.business.model.cos.HuodongEntity;
import cn.j.hers.business.model.cos.HuodongResultEntity;
import cn.j.hers.business.presenter.cosplay.view.DressingMenuView;
import cn.j.hers.business.presenter.cosplay.view.HuodongView;
import cn.j.hers.business.presenter.cosplay.view.ShiyiListView;
import cn.j.hers.business.presenter.cosplay.view.TakephotoView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.net.URLEncoder;

/**
 * Has no fields; all per-call state lives in the final parameters captured by the anonymous
 * listeners of each method.
 */
public class DressingPresenter {

    /**
     * Requests menu entries for a model; the untyped listener receives an Object, so the cast
     * relies on the response matching the DressingMenuEntity class passed along with the URL.
     */
    public void loadDressingMenu(final Context context, final DressingMenuView view,
            String modelId, final String label1, final String menuId) {
        Response.Listener listener = new Response.Listener() {
            @Override
            public void onResponse(Object obj) {
                handleResponse((DressingMenuEntity) obj);
            }

            public void handleResponse(DressingMenuEntity menuEntity) {
                // Success goes to showMoreDressingMenu, whereas loadArList sends the same entity
                // type to showDressingMenu.
                view.showMoreDressingMenu(menuEntity);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure only calls onLoadFailed; the VolleyError itself is dropped.
                view.onLoadFailed();
            }
        };

        String url = DressingMenuEntity.buildDressingMenuUrl(modelId, label1, menuId);
        HttpClient.getObject(url, DressingMenuEntity.class, listener, errorListener, context);
    }

    /**
     * Same request flow as loadDressingMenu, except that arId is also handed to the URL builder
     * and success is routed to showDressingMenu.
     */
    public void loadArList(final Context context, final DressingMenuView view, String modelId,
            final String label1, final String menuId, String arId) {
        Response.Listener listener = new Response.Listener() {
            @Override
            public void onResponse(Object obj) {
                handleResponse((DressingMenuEntity) obj);
            }

            public void handleResponse(DressingMenuEntity menuEntity) {
                view.showDressingMenu(menuEntity);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                view.onLoadFailed();
            }
        };

        String url = DressingMenuEntity.buildARListUrl(modelId, label1, menuId, arId);
        HttpClient.getObject(url, DressingMenuEntity.class, listener, errorListener, context);
    }

    /**
     * Loads one page of a theme; last is not sent to the server but is echoed to the view on both
     * success and failure, so the view receives back the value it passed in.
     */
    public void loadDressingTheme(final Context context, final ShiyiListView view, String modelId,
            String themeId, final int last) {
        Response.Listener listener = new Response.Listener() {
            @Override
            public void onResponse(Object obj) {
                handleResponse((ShiyiListEntity) obj);
            }

            public void handleResponse(ShiyiListEntity list) {
                view.showShiyiListPage(list, last);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                view.showShiyiListErrorCode(error, last);
            }
        };

        String url = ShiyiListEntity.buildDressingThemeUrl(modelId, themeId);
        HttpClient.getObject(url, ShiyiListEntity.class, listener, errorListener, context);
    }

    /**
     * Unlocks a favorId; the reply has the same ShiyiListEntity type as a theme page but goes to
     * showShiyiList, and errors go to showShiyiListError with no page marker.
     */
    public void unlockDressingTheme(final Context context, final ShiyiListView view,
            String modelId,
            long favorId) {
        Response.Listener listener = new Response.Listener() {
            @Override
            public void onResponse(Object obj) {
                handleResponse((ShiyiListEntity) obj);
            }

            public void handleResponse(ShiyiListEntity list) {
                view.showShiyiList(list);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                view.showShiyiListError(error);
            }
        };

        String url = ShiyiListEntity.buildDressingThemeUnlockUrl(modelId, favorId);
        HttpClient.getObject(url, ShiyiListEntity.class, listener, errorListener, context);
    }

    /**
     * Unlike the other loads, the body is fetched as a raw JsonObject and mapped to
     * TakephotoEntity here.
     */
    public void loadDressingItem(final Context context, final TakephotoView view, long itemId) {
        Response.Listener listener = new Response.Listener() {
            @Override
            public void onResponse(Object obj) {
                handleResponse((JsonObject) obj);
            }

            public void handleResponse(JsonObject json) {
                // A new Gson instance per reply; Gson leaves absent fields at their defaults,
                // while a field of the wrong JSON type throws from inside the listener.
                TakephotoEntity takephoto = new Gson().fromJson(json, TakephotoEntity.class);
                view.showTakephoto(takephoto);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                view.showTakephotoError(error);
            }
        };

        String url = TakephotoEntity.buildDressingItemUrl(itemId);
        HttpClient.getJsonObject(url, listener, errorListener, context);
    }


    /**
     * Starts the upload of imgEntity.Filedata; the callback receives url as an Object, and each
     * override casts it to String before delegating to the typed helpers below.
     */
    public void uploadImage(final Context context, final HuodongView view,
            final HuodongEntity imgEntity) {
        UploadManager.getInstance().createFileRequest(5, imgEntity.Filedata, new UploadCallback() {

            @Override
            public void onStart(int sourceEnum, Object url) {
                onUploadStart(sourceEnum, (String) url);
            }

            @Override
            public void onSucceed(int sourceEnum, Object url) {
                onUploadSucceed(sourceEnum, (String) url);
            }

            @Override
            public void onProgress(int sourceEnum, Object url, float percent) {
                onUploadProgress(sourceEnum, (String) url, percent);
            }

            @Override
            public void onFailed(int sourceEnum, Object url, String error) {
                onUploadFailed(sourceEnum, (String) url, error);
            }

            // Start is ignored; the view shows nothing until the first progress report.
            public void onUploadStart(int sourceEnum, String url) {
            }

            public void onUploadProgress(int sourceEnum, String url, float percent) {
                // percent is passed straight through, so its scale is whatever UploadManager
                // reports.
                view.showProgress(percent);
            }

            public void onUploadSucceed(int sourceEnum, String url) {
                // The hosted URL is reported to the server only after the file upload succeeds, so
                // a failed upload never reaches submitUploadUrl.
                submitUploadUrl(context, url, imgEntity, view);
            }

            public void onUploadFailed(int sourceEnum, String url, String error) {
                // The uploader's error text is shown unchanged.
                view.showUploadFailed(error);
            }
        });
    }

    /**
     * Registers an uploaded picture with the activity backend through a GET request. Its query
     * carries the picture URL, the entity's menuId, activityId, modelName and dre_id, and the
     * stored client uid. The reply is mapped to HuodongResultEntity.
     */
    private void submitUploadUrl(Context context, String url, HuodongEntity imgEntity, final HuodongView view) {
        // 上传结果到后台
        String upResult = String.format("%s/dressing/activity/uploadPicUrl", "http://www.service.example");
        StringBuilder buffer = new StringBuilder(upResult);
        // Every query value, including the stored client uid, is URL-encoded.
        // URLEncoder.encode without a charset uses the platform default encoding.
        buffer.append("?pic_url=").append(URLEncoder.encode(url))
                .append("&").append("menu_id=").append(URLEncoder.encode(String.valueOf(imgEntity.menuId)))
                .append("&").append("activity_id=").append(URLEncoder.encode(String.valueOf(imgEntity.activityId)))
                .append("&").append("model_name=").append(URLEncoder.encode(String.valueOf(imgEntity.modelName)))
                .append("&").append("dre_id=").append(URLEncoder.encode(String.valueOf(imgEntity.dre_id)))
                .append("&").append("client_uid=").append(URLEncoder.encode(PrefUtils.get("Member-miei", "")))

        ;
        // Logs the whole entity through its toString before the request goes out.
        Logger.log("upload img", "" + imgEntity.toString());
        HttpClient.getObject(buffer.toString(), HuodongResultEntity.class,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        HuodongResultEntity result = (HuodongResultEntity) response;
                        handleResponse(result);
                    }

                    public void handleResponse(HuodongResultEntity result) {
                        // A null result is reported as 无数据, while any VolleyError is reported as
                        // 上传失败！. Both go through showUploadFailed, so the view gets the same
                        // method in either case.
                        if (result != null) {
                            view.showHuodongResult(result);
                        } else {
                            view.showUploadFailed("无数据");
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        view.showUploadFailed("上传失败！");
                    }
                }, context);

    }
}
