/*
 * Reports energy-earning actions to the forum API and collects energy, passing the collect result
 * to an optional ResultCallback. generateEnergy ignores its outcome, since both of its listeners
 * are empty. collectEnergy turns a successful response into onResult with an amount and a link,
 * and any other outcome into onError; for type 0 it makes no callback. destroy clears the
 * callback, so responses that arrive afterwards are dropped by the null checks.
 */
package cn.j.hers.business.presenter.my;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.network.ApiResponse;
import cn.j.hers.business.network.HttpClient;
import cn.obrovel.business.presenter.BasePresenter;
import cn.j.hers.business.presenter.my.view.ResultCallback;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 能量值presenter
 *
 */
public class EnergyPresenter extends BasePresenter{
    /**
     * Null when built with the no-argument constructor or after destroy, so every use checks it
     * first.
     */
    ResultCallback callback;

    public EnergyPresenter(){}

    public EnergyPresenter(ResultCallback callback){
        this.callback = callback;
    }

    @Override
    public void destroy() {
        super.destroy();
        callback = null;
    }

    /**
     * 产生能量值
     * @param type  操作类型
     * @param postId    帖子id
     * @param adPos     广告position
     * @param adChannel     广告channel
     *
     */
    public void generateEnergy(int type,long postId,int adPos,String adChannel){
        // Builds ?type=..&postId=..&adPos=..&adChannel=.. by plain concatenation, so a null
        // adChannel becomes the text null.
        StringBuilder url = new StringBuilder(AppConfig.forumUrl);
        url.append("/api/generateEnergy")
                .append("?").append("type=").append(type)
                .append("&postId=").append(postId)
                .append("&adPos=").append(adPos)
                .append("&adChannel=").append(adChannel);

        HttpClient.postJson(url.toString(),(JSONObject) null,new Response.Listener(){
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {

            }

        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        },this);
    }

    public void collectEnergy(final int type){
        StringBuilder url= new StringBuilder(AppConfig.forumUrl);
        url.append("/api/collectEnergy")
                .append("?").append("type=").append(type);

        HttpClient.postJson(url.toString(),(JSONObject) null,new Response.Listener(){
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                // For type 0, both the success path and the error path return before reaching the
                // callback, so the collect runs with no reply to the caller.
                if(type==0){
                    return;
                }
                // errcode -1 and an empty message remain if parsing throws; otherwise a failed
                // response supplies its own code and message.
                int errcode = -1;
                String errMessage = "";
                try {
                    ApiResponse apiResponse = new ApiResponse(response);
                    if(apiResponse.isSuccess()){
                            // energyNum defaults to 0 and link to an empty string when the
                            // response omits them. For example, a response with only energyNum 5
                            // gives onResult(5, "").
                            int energyNum = 0;
                            String link="";
                            if(response.has("energyNum")) {
                                energyNum = response.getInt("energyNum");
                            }
                            if(response.has("link")){
                                link = response.getString("link");
                            }

                            if(callback!=null){
                                callback.onResult(energyNum,link);
                            }

                        return;
                    }else{
                        errcode = apiResponse.getCode();
                        errMessage = apiResponse.getMessage();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(callback!=null){
                    callback.onError(errcode,errMessage);
                }
            }

        }, new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                if(type==0){
                    return;
                }

                if(callback!=null){
                    // Transport failures use -1 with an empty message, the same values a parse
                    // failure produces.
                    callback.onError(-1,"");
                }
            }
        },this);
    }

}
