/*
 * Fetches native ads for the home screen, stream and post-recommendation areas from an HTTP bid
 * API. loadAds serialises a Request with Gson, parses the JSON reply into a Response, and hands
 * the first seat's bids to the inherited pool through addAds. lastFetchTime is shared state: it is
 * set on each non-empty result and decides expiry for every pooled bid. Impressions and clicks are
 * reported by firing text requests at the given URLs. Every load outcome is logged through
 * AdUtils.logAdRequest with the area and a batch size of one.
 */
package cn.j.hers.business.ad.adapters;

import android.content.Context;
import android.os.SystemClock;

import cn.j.guang.library.util.ListUtils;
import cn.j.guang.library.util.Logger;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.NativeAdService;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.AcelinkNativeAd;
import cn.j.hers.business.ad.model.ads.acelink.Request;
import cn.j.hers.business.ad.model.ads.acelink.Response;
import cn.j.hers.business.ad.model.ads.acelink.Response.SeatBid;
import cn.j.hers.business.ad.model.ads.acelink.Response.SeatBid.Bid;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.request.JsonBodyRequest;
import cn.j.hers.business.request.TextRequest;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

public class AcelinkAdProvider extends NativeAdService implements NativeAdProvider {

	/**
	 * Set only for homescreen, stream and postrecomm in the constructor; it stays null for any
	 * other area.
	 */
	private String placementId;
	private AdConfig.Area adType;
	/**
	 * Elapsed-realtime milliseconds of the last fetch that returned bids; 0 means nothing has been
	 * fetched, and isBidExpired then never reports expiry.
	 */
	private long lastFetchTime;

	public AcelinkAdProvider(Context context, AdManager adManager, AdConfig.Area adType) {
		super(context, adManager);
		this.adType = adType;
		// Home screen and stream share one slot id.
		if (adType == AdConfig.Area.homescreen || adType == AdConfig.Area.stream) {
			placementId = "YOUR_ACELINK_STREAM_SLOT_ID";
		} else if (adType == AdConfig.Area.postrecomm) {
			placementId = "YOUR_ACELINK_POST_SLOT_ID";
		}
	}

	@Override
	public void recordImpression(String url) {
		// The request is fire-and-forget: success and failure are only logged, and nothing is
		// retried.
		HttpClient.enqueueRequest(new TextRequest(url, true, new Listener<String>() {

			@Override
			public void onResponse(String response) {
				Logger.logDebug(tag, "recordImpression:" + response);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logDebug(tag, "recordImpression:error");
			}
		}), this);
	}

	@Override
	public void recordClick(String url) {
		// Same pattern as recordImpression, with a different log label.
		HttpClient.enqueueRequest(new TextRequest(url, true, new Listener<String>() {

			@Override
			public void onResponse(String response) {
				Logger.logDebug(tag, "recordClick:" + response);
			}
		}, new ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logDebug(tag, "recordClick:error");
			}
		}), this);
	}

	@Override
	protected boolean isAdExpired(Object ad) {
		return isBidExpired((Bid) ad);
	}

	/**
	 * 判断广告是否过期
	 */
	protected boolean isBidExpired(Bid bid) {
		// Uses elapsedRealtime, so wall-clock changes do not matter. The bid itself is not
		// consulted, so all pooled bids expire together. Example: fetched at 1,000,000 ms and
		// checked at 4,700,000 ms gives 3,700,000 > 3,600,000, so it is expired.
		long now = SystemClock.elapsedRealtime();
		return lastFetchTime > 0 && now - lastFetchTime > 60 * 60 * 1000;
	}

	@Override
	public void loadAds(final int count) {
		Object e = new Gson().toJson(Request.build(getContext(), "YOUR_ACELINK_APP_ID",
				placementId, count, getAreaType()));
		// native is a Java keyword and cannot be a field name, so the model field nativeAd is
		// renamed to the JSON key native before sending.
		final String str = e.toString().replace("\"nativeAd\":", "\"native\":");
		JsonBodyRequest re2 = new JsonBodyRequest("http://rtb.accuenmedia.com.cn/a/api",
				null, str, new Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				if(response != null){
					try {
						String responseString = response.toString();
							// Reverses the rename so Gson can map native back onto the nativeAd
							// field.
							responseString = responseString.replace("\"native\":",
									"\"nativeAd\":");
							Response result = new Gson().fromJson(responseString, Response.class);
							// Only the first seatbid is used; an empty seatbid or bid list falls
							// through to the failure path below.
							if (!ListUtils.isEmpty(result.getSeatbid())) {
								SeatBid seatBid = result.getSeatbid().get(0);
								if (!ListUtils.isEmpty(seatBid.getBid())) {
									// The timestamp is refreshed before the bids are pooled, so
									// newly added bids are not at once seen as expired.
									lastFetchTime = SystemClock.elapsedRealtime();
									addAds(seatBid.getBid());
									AdUtils.logAdRequest("ad_count_ace_",
											adType, getBatchSize(), seatBid.getBid().size());
									// Returning here skips the failure reporting that follows the
									// try block.
									return;
								}
							}
					} catch (JsonSyntaxException e1) {
							e1.printStackTrace();
						}
				}
				// Reached when the response is null, the JSON is malformed, or no bids came back.
				onLoadFailed("onADError");
				AdUtils.logAdRequest("ad_count_ace_", adType, getBatchSize(), 0);
			}

		}, new ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				onLoadFailed("onADError");
				AdUtils.logAdRequest("ad_count_ace_", adType, getBatchSize(), 0);
			}
		});
		HttpClient.enqueueWithRetry(re2, 1, this);
	}

	protected NativeAdModel createAdModel(final Bid unifiedAd) {
		return new AcelinkNativeAd(this, unifiedAd, getAreaType());
	}

	@Override
	protected NativeAdModel toModel(Object ad) {
		return createAdModel((Bid) ad);
	}

	@Override
	protected int getBatchSize() {
		// Used only as the requested count in the logAdRequest calls.
		return 1;
	}
	
	private int getAreaType() {
		// Maps postrecomm to 0 and every other area to 1; the value goes to both Request.build and
		// AcelinkNativeAd.
		return adType == AdConfig.Area.postrecomm ? 0 : 1;
	}
	
}
