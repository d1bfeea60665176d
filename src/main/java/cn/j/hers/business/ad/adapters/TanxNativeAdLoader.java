/*
 * Serves two roles from one bid endpoint. As a NativeAdService it builds a Book request with one
 * Chapter per wanted ad and feeds the returned entries into the pool. As a SplashAd it fetches a
 * single entry, decodes its image through the Fresco pipeline and hands the result to a one-shot
 * listener. The splash methods share the loading, preloading and released flags, the cached entry
 * and the current image data source. When no entry comes back, a CPT ad stored for the slot is
 * used instead.
 */
package cn.j.hers.business.ad.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.view.ViewGroup;

import app.catalog.Catalog;
import app.catalog.Catalog.Book;
import app.catalog.Catalog.Book.Chapter;
import app.catalog.Catalog.Book.Edition;
import app.catalog.Catalog.Book.Edition.Size;
import app.catalog.Catalog.Book.Preface;
import app.catalog.Catalog.Section.Item;
import cn.talrolor.hers.business.AppConfig;
import cn.j.guang.library.util.DateFormatUtil;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.NetworkUtils;
import cn.j.guang.library.util.PrefUtils;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.NativeAdProvider;
import cn.j.hers.business.ad.NativeAdService;
import cn.j.hers.business.ad.SplashAd;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.request.BinaryAdRequestAlt;
import cn.j.hers.business.ad.model.NativeAdModel;
import cn.j.hers.business.ad.model.ads.CPTAd;
import cn.j.hers.business.ad.model.ads.TaobaoNativeAd;
import cn.j.hers.business.network.HttpClient;
import cn.j.hers.business.network.HttpRequestQueue;
import cn.j.hers.business.request.TextRequest;
import cn.j.hers.business.util.UrlSigner;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.Date;

public class TanxNativeAdLoader extends NativeAdService implements NativeAdProvider, SplashAd {
	public static final String TAG = "j";
	private static String BASE_URL = "http://ope.tanx.com/api";
	private String adPid;
	private AdConfig.Area adSlot;
	private AdConfig.Channel platform;
	/**
	 * Day string of the last batch that returned entries; isCachedExpired compares today against
	 * it, so while it is null every pooled ad counts as expired.
	 */
	private String lastRequestDate;

	private com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage> imageReference;
	/**
	 * Current image fetch; callbacks compare their data source with this one to tell the live
	 * fetch from a superseded one.
	 */
	private com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> imageDataSource;
	/**
	 * Splash entry kept for a later show; getCachedAd returns it only while its group equals
	 * today's formatted date.
	 */
	private Item.Entry cachedAd;
	private SplashAd.Listener listener;
	/**
	 * In-flight flag for the splash path only, separate from the base class's isLoading that
	 * loadAds checks.
	 */
	private boolean loading;
	/**
	 * Set by onDestroy and cleared by show; while it is set, a fetched entry or image goes to the
	 * cache instead of to a listener.
	 */
	private volatile boolean released;
	/**
	 * Marks the running splash load as a preload, so show starts its own request instead of
	 * returning early.
	 */
	private boolean preloading;

	/**
	 * Assigned only for the dongfeng channel outside dreMenuIndex; requestAd uses it as the splash
	 * chapter's pid.
	 */
	private String backupPid = "";

	public TanxNativeAdLoader(Context context, AdManager mAdManager, AdConfig.Area adArea, AdConfig.Channel adPlatform) {
		super(context, mAdManager);
		platform = adPlatform;
		adSlot = adArea;
		// adPid is chosen by channel and area; combinations not listed, such as taobao with
		// postcontent, leave it null.
		if (platform == AdConfig.Channel.taobao) {
			if (adSlot == AdConfig.Area.homescreen || adSlot == AdConfig.Area.stream) {
				adPid = "TANX_PID_STREAM";
			} else if (adSlot == AdConfig.Area.streamfixed) {
				adPid = "TANX_PID_STREAM_FIXED";
			}
		} else if (platform == AdConfig.Channel.dongfeng) {
			if (adSlot == AdConfig.Area.dreMenuIndex) {
				adPid = "TANX_PID_MENU_INDEX";
			} else {
				adPid = "TANX_PID_DEFAULT";
				backupPid = "TANX_PID_SPLASH";
			}
		}
	}

	@Override
	public void recordImpression(String url) {
		// Sends the tracking URL as a text request tagged with this loader and only logs the reply
		// or the error; nothing is retried.
		HttpClient.enqueueRequest(new TextRequest(url, true, new Response.Listener() {
			@Override
			public void onResponse(Object r) {
				handleResponse((String) r);
			}

			public void handleResponse(String response) {
				Logger.logInfo(TAG, "recordImpression:" + response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logInfo(TAG, "recordImpression:error");
			}
		}), this);
	}

	@Override
	public void recordClick(String url) {
		HttpClient.enqueueRequest(new TextRequest(url, true, new Response.Listener() {
			@Override
			public void onResponse(Object r) {
				handleResponse((String) r);
			}

			public void handleResponse(String response) {
				Logger.logInfo(TAG, "recordClick:" + response);
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logInfo(TAG, "recordClick:error");
			}
		}), this);
	}

	@Override
	protected boolean isAdExpired(Object ad) {
		return isCachedExpired((Item.Entry) ad);
	}

	/**
	 * Does not look at the entry: expiry is by day, so all ads from the last batch expire together
	 * at the first check after the date changes, e.g. a batch fetched one day is stale at any
	 * check the next day.
	 */
	protected boolean isCachedExpired(Item.Entry ad) {
		return !DateFormatUtil.formatDate(new Date()).equals(lastRequestDate);
	}

	@Override
	protected NativeAdModel toModel(Object ad) {
		return createModel((Item.Entry) ad);
	}

	protected TaobaoNativeAd createModel(Item.Entry ad) {
		return new TaobaoNativeAd(TanxNativeAdLoader.this, ad, platform);
	}

	@Override
	protected void loadAds(final int count) {
		if (isLoading()) {
			return;
		}
		HttpRequestQueue.getInstance().getIpAsync(new HttpRequestQueue.ConfigCallback() {
			@Override
			public void onSuccess(String device) {
				Book.BookBuilder request = newBidRequest();
				// One chapter per requested ad, indexed 0 to count-1 and all with the same adPid;
				// a count of 0 sends a request with no chapters.
				for (int i = 0; i < count; i++) {
					Chapter chapter = Chapter.createBuilder().setPid(adPid).setIndex(i).build();
					request.addChapters(chapter);
				}
				fillBidRequest(request, device);
				Catalog.Book book = request.build();
				// the anonymous callback itself is the request tag
				HttpClient.enqueueWithRetry(new BinaryAdRequestAlt(BASE_URL, book, new Response.Listener() {
					@Override
					public void onResponse(Object r) {
						handleResponse((Catalog.Section) r);
					}

					public void handleResponse(Catalog.Section section) {
						// Only a zero priority with entries in the first item counts as success; a
						// non-zero priority, no items or an empty first item all reach the shared
						// failure path below.
						if (section.getPriority() == 0) {
							if (section.getItemsCount() > 0) {
								Catalog.Section.Item item = section.getItems(0);
								if (item.getEntriesCount() > 0) {
									// The day is stamped before addAds, so isAdExpired treats
									// these entries as fresh until the date changes.
									lastRequestDate = DateFormatUtil.formatDate(new Date());
									addAds(item.getEntriesList());
									if (platform == AdConfig.Channel.dongfeng) {
										AdUtils.logAdRequest("ad_count_df_", adSlot, getBatchSize(), item.getEntriesCount());
									} else if (platform == AdConfig.Channel.taobao) {
										AdUtils.logAdRequest("ad_count_tb_", adSlot, getBatchSize(), item.getEntriesCount());
									}

									return;
								}
							}
							Logger.logError(TAG, "NOADReturn");
						} else {
							Logger.logError(TAG, "onADError:" + section.getPriority());
						}
						onLoadFailed("onADError");
						// Counts are logged only for the dongfeng and taobao channels; any other
						// channel is reported through onLoadFailed alone.
						if (platform == AdConfig.Channel.dongfeng) {
							AdUtils.logAdRequest("ad_count_df_", adSlot, getBatchSize(), 0);
						} else if (platform == AdConfig.Channel.taobao) {
							AdUtils.logAdRequest("ad_count_tb_", adSlot, getBatchSize(), 0);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						onLoadFailed("onADError");
						if (platform == AdConfig.Channel.dongfeng) {
							AdUtils.logAdRequest("ad_count_df_", adSlot, getBatchSize(), 0);
						} else if (platform == AdConfig.Channel.taobao) {
							AdUtils.logAdRequest("ad_count_tb_", adSlot, getBatchSize(), 0);
						}
					}
				}), 1, this);
			}

			@Override
			public void onFailure() {
				onLoadFailed("onADError");
			}
		});
	}

	@Override
	protected NativeAdModel getFallbackAd() {
		// Wraps the CPT ad stored for this slot and channel name in the same model type as bid
		// ads, or returns null when there is none.
		CPTAd ad = getCptAd(adSlot, platform.name());
		return ad != null ? new TaobaoNativeAd(TanxNativeAdLoader.this, ad, platform) : null;
	}

	private Book.BookBuilder newBidRequest() {
		// Each request gets a fresh UUID title, and the draft flag follows AppConfig.isDebug.
		return Book.createBuilder().setVersion(1).setTitle(UrlSigner.generateUuid()).setDraft(AppConfig.isDebug);
	}

	private void fillBidRequest(Book.BookBuilder bookBuilder, String content) {
		Preface preface = Preface.createBuilder().setName(ScreenUtils.getAppName(getContext())).setPackageName(getContext().getPackageName()).setCategory("101201").build();
		bookBuilder.setPreface(preface);
		Edition.EditionBuilder editionBuilder = Edition.createBuilder().setDevice(content).setPubDate(NetworkUtils.getIpAddress(getContext())).setPrinter(NetworkUtils.getNetworkType(getContext()).getValue()).setIssn(NetworkUtils.getOperator(getContext()).getValue()).setPrintRun(
				NetworkUtils.getDeviceId(getContext())).setVolume(NetworkUtils.getMacAddress(getContext())).setPages(0).setBinding(Build.BRAND).setCopyright(Build.MODEL).setLocale("Android").setNote(Build.VERSION.RELEASE).setWeight(
				(int) ScreenUtils.getDensity()).setHeight((int) ScreenUtils.getScreenHeight()).setWidth((int) ScreenUtils.getScreenWidth()).setDepth(1);
		// Location is optional: empty or unparsable stored coordinates throw
		// NumberFormatException, and the request goes out without a Size.
		try {
			String longitude = PrefUtils.getString("Location_Longitude", "");
			String latitude = PrefUtils.getString("Location_Latitude", "");
			editionBuilder.setSize(Size.createBuilder().setLongitude(Double.parseDouble(longitude)).setLatitude(Double.parseDouble(latitude)).build());
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		bookBuilder.setEdition(editionBuilder.build());
	}

	@Override
	public void onDestroy() {
		// Requests already in flight still complete after this, and because released is set their
		// results go to the cache instead of to a listener.
		released = true;
		loading = false;
		listener = null;
	}

	public boolean isReleased() {
		return released;
	}

	private SplashAd.Listener getListener() {
		return listener;
	}

	@Override
	public void preload(final Context context) {
		// Nothing to do while today's cached entry exists or any splash load is running.
		if (getCachedAd() != null) {
			return;
		}
		if (loading) {
			return;
		}
		loading = true;
		preloading = true;
		HttpRequestQueue.getInstance().getIpAsync(new HttpRequestQueue.ConfigCallback() {
			@Override
			public void onSuccess(String device) {
				// cached=true makes the result only fill the cache, so no listener is told.
				requestAd(device, true);
			}

			@Override
			public void onFailure() {
				loading = false;
			}
		});
	}

	/**
	 * 显示启动页
	 */
	@Override
	public void show(final Activity activity, final ViewGroup prompter, final SplashAd.Listener listener) {
		final TanxNativeAdLoader loader = TanxNativeAdLoader.this;
		loader.released = false;
		loader.listener = listener;
		// The listener is stored before this check, so a splash load already in flight will report
		// to this caller. A preload in flight only fills the cache, so a request is still made here.
		if (loader.loading && !loader.preloading) {
			return;
		}
		// From here this call owns the load; clearing preloading means a second show made during
		// it returns at the check above.
		loader.preloading = false;
		loader.loading = true;
		boolean cached = false;//缓存显示
		final Item.Entry cache = loader.getCachedAd();
		// A cached entry is shown at once through loadImage and consumed, and the new request then
		// only refills the cache; without one, the request's result is what gets shown.
		if (cache != null) {
			cached = true;
			final TaobaoNativeAd model = loader.createModel(cache);
			loader.loadImage(model);
			loader.setCachedAd(null);
		}

		final boolean useCached = cached;
		HttpRequestQueue.getInstance().getIpAsync(new HttpRequestQueue.ConfigCallback() {
			@Override
			public void onSuccess(String device) {
				requestAd(device, useCached);
			}

			@Override
			public void onFailure() {
				// A failed device lookup ends the load, and a listener that is still waiting is
				// told exactly once.
				loading = false;
				if (getListener() != null) {
					getListener().onAdFailed("onFail");
					loader.listener = null;
				}
			}
		});
	}

	private void requestAd(String device, final boolean cached) {
		Book.BookBuilder request = newBidRequest();
		// Asks for one 800x1200 entry dated today; the cached flag decides where a successful
		// result goes.
		Chapter chapter = Chapter.createBuilder().setPid(backupPid).setIndex(0).setWidth(800).setHeight(1200).setDate(DateFormatUtil.formatDate(new Date())).build();
		request.addChapters(chapter);
		fillBidRequest(request, device);
		Catalog.Book book = request.build();

		HttpClient.enqueueWithRetry(new BinaryAdRequestAlt(BASE_URL, book, new Response.Listener() {
			@Override
			public void onResponse(Object r) {
				handleResponse((Catalog.Section) r);
			}

			public void handleResponse(Catalog.Section section) {
				if (section.getPriority() == 0) {
					if (section.getItemsCount() > 0) {
						Catalog.Section.Item item = section.getItems(0);
						if (item.getEntriesCount() > 0) {
							// The result goes to the cache when an ad is already being shown or
							// the loader is released; otherwise it is shown and a second request
							// with cached=true refills the cache. Example: show with no cache
							// displays entry A, then fetches and caches entry B.
							if (cached || isReleased()) {
								setCachedAd(item.getEntries(0));// 广告被缓存
								cacheImage(createModel(item.getEntries(0)).getMainImgUrl());
								loading = false;
							} else {
								loadImage(createModel(item.getEntries(0)));//广告没有被缓存
								requestAd(device, true);
							}
							if (platform == AdConfig.Channel.dongfeng) {
								AdUtils.logAdRequest("ad_count_df_", AdConfig.Area.splash, 1, 1);
							}
							return;
						}
					}
					Logger.logError(TAG, "NOADReturn");
				} else {
					Logger.logError(TAG, "onADError:" + section.getPriority());
				}
				// Any failure falls back to a CPT splash ad, following the same cached rule as a
				// successful entry.
				loadSplash(cached);
				if (platform == AdConfig.Channel.dongfeng) {
					AdUtils.logAdRequest("ad_count_df_", AdConfig.Area.splash, 1, 0);
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Logger.logError(TAG, "onADError:");
				loadSplash(cached);
				if (platform == AdConfig.Channel.dongfeng) {
					AdUtils.logAdRequest("ad_count_df_", AdConfig.Area.splash, 1, 0);
				}
			}
		}), 1, TanxNativeAdLoader.this);

	}

	private void loadSplash(boolean cached) {
		final CPTAd ad = getCptAd(AdConfig.Area.splash, platform.name());// 获取兜底广告
		TaobaoNativeAd nativeAd = null;
		if (ad != null) {
			nativeAd = new TaobaoNativeAd(TanxNativeAdLoader.this, ad, platform);
		}
		// If there is no fallback either and no ad is being shown, the pending listener is told of
		// the failure exactly once.
		if (nativeAd != null) {
			// A fallback found while caching or released only has its image cached; unlike a bid
			// entry, it is not stored in cachedAd.
			if (cached || isReleased()) {
				cacheImage(nativeAd.getMainImgUrl());
				loading = false;
			} else {
				loadImage(nativeAd);
			}
		} else {
			loading = false;
			if (!cached && getListener() != null) {
				getListener().onAdFailed("onFail");
				listener = null;
			}
		}
	}

	private Item.Entry getCachedAd() {
		// Returns null for a missing entry or one whose group is not today's date, so an entry
		// from an earlier day is never reused even though it stays in the field.
		return cachedAd != null && DateFormatUtil.formatDate(new Date()).equals(cachedAd.getGroup()) ? cachedAd : null;
	}

	private void setCachedAd(Item.Entry ad) {
		cachedAd = ad;
	}

	private void loadImage(final TaobaoNativeAd nativeAd) {
		// Starts a decoded-image fetch that replaces imageDataSource and subscribes on the
		// UI-thread executor; the subscriber checks against imageDataSource so only the latest
		// fetch can reach the listener.
		com.facebook.imagepipeline.request.ImageRequest request = com.facebook.imagepipeline.request.ImageRequest.fromUri(nativeAd.getMainImgUrl());
		imageDataSource = com.facebook.imagepipeline.core.ImagePipelineFactory.getInstance().getImagePipeline().fetchDecodedImage(request, null);
		com.facebook.datasource.BaseDataSubscriber<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> subscriber = new com.facebook.datasource.BaseDataSubscriber<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>>() {

			@Override
			protected void onNewResultImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
				// Any result ends the splash load, even one from a superseded fetch.
				loading = false;
				com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage> ref = dataSource.getResult();
				if (ref != null) {
					imageReference = ref;
					// A newer loadImage call has replaced the data source, so this result is
					// closed and dropped.
					if (dataSource != imageDataSource) {
						releaseImage(dataSource, ref);
						return;
					}
					Bitmap bitmap = null;
					try {
						com.facebook.imagepipeline.image.CloseableImage resultImage = ref.get();
						// A non-static image makes this cast throw; the exception is caught and
						// handled like a missing bitmap, which closes the source and reports
						// failure.
						bitmap = ((com.facebook.imagepipeline.image.CloseableStaticBitmap) resultImage).getUnderlyingBitmap();
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (bitmap != null) {
						/**
						 * 如果当前广告是非缓存广告，则被缓存
						 */
						if (isReleased()) {
							setCachedAd(nativeAd.getAd());
							return;
						} else {
							// fresco返回Bitmap对象为应用非缓存或者缓存广告
							nativeAd.setDrawable(bitmap);
							// The listener is cleared after one delivery, so later results from
							// the same fetch do not call it again.
							if (getListener() != null) {
								getListener().onAdLoaded(nativeAd);
								listener = null;
							}
						}
					} else {
						releaseImage(dataSource, null);
						return;
					}

					// The data source is closed only once it reports finished; an intermediate
					// result leaves it open for the final one.
					if (dataSource.isFinished()) {
						imageDataSource.close();
						imageDataSource = null;
					}
				} else {
					if (dataSource.isFinished()) {
						releaseImage(dataSource, null);
					}
				}
			}

			@Override
			protected void onFailureImpl(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> dataSource) {
				// A failed fetch ends the load and, for the current source, reports the failure
				// once to a waiting listener.
				loading = false;
				releaseImage(dataSource, null);
			}

		};
		imageDataSource.subscribe(subscriber, com.facebook.common.executors.UiThreadImmediateExecutorService.getInstance());
	}

	private void releaseImage(com.facebook.datasource.DataSource<com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage>> requestDataSource, com.facebook.common.references.CloseableReference<com.facebook.imagepipeline.image.CloseableImage> requestReference) {
		// A stale data source is closed without touching the current one or the listener. The
		// current one is closed and cleared, and any failure is reported once to the waiting listener.
		if (requestDataSource != imageDataSource) {
			requestDataSource.close();
			com.facebook.common.references.CloseableReference.closeSafely(requestReference);
			return;
		} else {
			if (imageDataSource != null) {
				imageDataSource.close();
				imageDataSource = null;
			}
		}
		if (requestReference != null) {
			com.facebook.common.references.CloseableReference.closeSafely(requestReference);
		}
		if (getListener() != null) {
			getListener().onAdFailed("onFail");
			listener = null;
		}
	}

	@Override
	protected int getBatchSize() {
		return 1;
	}

}
