/*
 * Fetches native ads over HTTP. loadAds first waits for the async device string, serializes a
 * Request with Gson, and posts it with one retry to the bid URL. A response with result 0 and a
 * non-empty ad list goes into the pool via addAds, and any other outcome calls onLoadFailed. Each
 * completed request logs the batch size and the number of ads received.
 */
package cn.j.hers.business.ad.adapters;

import android.content.Context;

import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.NativeAdService;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.ShunfeiNativeAd;
import cn.j.hers.business.ad.model.ads.shunfei.Request;
import cn.j.hers.business.ad.model.ads.shunfei.Response;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.HttpRequestQueue;
import cn.j.hers.business.request.JsonBodyRequest;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

public class ShunfeiNativeAdLoader extends NativeAdService implements NativeAdProvider {
	private static String BID_URL = "http://i-mbv.biddingx.com/api/v1/bid";
	private AdConfig.Area adSlot;
	/**
	 * Set from the area in the constructor: stream and postcontent get distinct ids, and any other
	 * area leaves it at 0 while still sending requests.
	 */
	private int adId;

	public ShunfeiNativeAdLoader(Context context, AdManager mAdManager, AdConfig.Area adArea) {
		super(context, mAdManager);
		adSlot = adArea;
		if(adSlot == AdConfig.Area.stream){
			adId = 1578;
			
		}else if( adSlot == AdConfig.Area.postcontent){
			adId = 1580;
		}
	}

	/**
	 * The pool holds untyped ads, so both overrides cast to Response.Ad; any other object placed
	 * in the pool would throw ClassCastException here.
	 */
	@Override
	protected boolean isAdExpired(Object ad) {
		return isExpired((Response.Ad) ad);
	}

	@Override
	protected NativeAdModel toModel(Object ad) {
		return createModel((Response.Ad) ad);
	}

	protected boolean isExpired(Response.Ad ad) {
		return ad.isExpired();
	}

	@Override
	protected void loadAds(final int count) {
		if (isLoading()) {
			return;
		}
		HttpRequestQueue.getInstance().getIpAsync(new HttpRequestQueue.ConfigCallback() {

			@Override
			public void onSuccess(String device) {
				Gson gson = new Gson();
				String requestString = gson.toJson(Request.build(getContext(), 790, adId, device, 162, "SHUNFEI_SECRET"));
				// the anonymous callback itself is the request tag
				HttpClient.enqueueWithRetry(new JsonBodyRequest(BID_URL, null, requestString, new com.android.volley.Response.Listener() {

					@Override
					public void onResponse(Object obj) {
						handleResponse((JSONObject)obj);
					}
					public void handleResponse(JSONObject response) {
						if (response != null) {
							try {
								Gson gson = new Gson();
								Response nativeAdResponse = gson.fromJson(response.toString(), Response.class);
								// A non-zero result or an empty list falls through to the shared
								// failure path below, as does a JsonSyntaxException; only the
								// success branch returns early.
								if (nativeAdResponse.getResult() != 0 || ListUtils.isEmpty(nativeAdResponse.getAds())) {
									Logger.logError(tag, "NOADReturn");
								} else {
									addAds(nativeAdResponse.getAds());
									AdUtils.logAdRequest("ad_count_sf_", adSlot, getBatchSize(), nativeAdResponse.getAds().size());
									return;
								}
							} catch (JsonSyntaxException e) {
								e.printStackTrace();
								Logger.logError(tag, "NOADReturn");
							}
						} else {
							Logger.logError(tag, "onADError:");
						}
						// Reached for a null body, a bad result, an empty list or malformed JSON,
						// so all four are reported through onLoadFailed and logged as zero ads.
						onLoadFailed("onADError");
						AdUtils.logAdRequest("ad_count_sf_", adSlot, getBatchSize(), 0);
					}
				}, new com.android.volley.Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onLoadFailed("onADError");
						AdUtils.logAdRequest("ad_count_sf_", adSlot, getBatchSize(), 0);
					}
				}), 1, this);
			}

			@Override
			public void onFailure() {
				// When the device lookup fails, no request is sent and no count is logged.
				onLoadFailed("onADError");
			}
		});
	}

	protected NativeAdModel createModel(Response.Ad ad) {
		return new ShunfeiNativeAd(ad,this);
	}
	/**
	 * Logs report one requested ad per load, whatever count loadAds was given.
	 */
	@Override
	protected int getBatchSize() {
		return 1;
	}
}
