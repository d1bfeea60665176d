/*
 * Shows a splash ad and acts as a SplashAd itself, wrapping the provider-specific SplashAd built
 * for the current channel. show picks a channel, builds the provider and shows through a wrapping
 * listener. Whenever the provider reports a failure, showWithChannel is entered again with the
 * failed channel and moves on to the next one, until a channel has no successor or a CPT ad is
 * active. onDestroy sets a cancelled flag that silences every wrapped callback and destroys the
 * current provider; show clears the flag again. When the first pick is the self channel, the
 * channel after it is stored and preloaded ahead.
 */
package cn.j.hers.business.ad.loader;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import cn.j.hers.business.ad.AdException;
import cn.j.hers.business.ad.AdManager;
import cn.j.hers.business.ad.AdUtils;
import cn.j.hers.business.ad.SplashAd;
import cn.j.hers.business.ad.channel.AdConfig;
import cn.j.hers.business.ad.model.AdChannelEntity;
import cn.j.hers.business.ad.model.SplashAdModel;

import java.util.ArrayList;

public class SplashAdLoader extends BaseAdLoader<SplashAd> implements SplashAd {

    /**
     * Provider for the channel being shown; it is replaced on each retry and released by
     * onDestroy.
     */
    private SplashAd splashAd;
    /**
     * Next channel prepared when the first pick is the self channel; the first retry consumes it.
     */
    private AdChannelEntity pendingChannel;
    /**
     * Set by onDestroy and cleared by show. While it is true, every wrapped callback returns
     * early, including onAdFailed, which stops further retries.
     */
    private volatile boolean cancelled;

    public SplashAdLoader(AdManager adManager, ArrayList<AdChannelEntity> configs) {
        super(adManager, configs);
    }

    @Override
    public synchronized void onDestroy() {
        cancelled = true;
        if (splashAd != null) {
            splashAd.onDestroy();
            splashAd = null;
        }
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    @Override
    public synchronized void show(final Activity activity, final ViewGroup container, final Listener listener) {
        // Clearing the flag here lets a loader that was destroyed earlier be shown again.
        cancelled = false;
        if (!isEnabled(AdConfig.Area.splash)) {
            if (listener != null) {
                listener.onAdFailed("splash ad not enabled.");
            }
            return;
        }
        showWithChannel(activity, container, null, listener);
    }

    private synchronized void showWithChannel(final Activity activity, final ViewGroup container,
                                              AdChannelEntity channel, final Listener listener) {
        // A null channel means the first attempt; a non-null one is the channel that just failed.
        if (channel == null) {
            channel = pickChannel(AdConfig.Area.splash);
            if (channel == null) {
                if (listener != null) {
                    listener.onAdFailed("splash ad config invalid.");
                }
                return;
            }
            try {
                splashAd = loadAd(SplashAd.class, AdConfig.Area.splash, channel.channel, channel.accessType);
            } catch (AdException e) {
                // If the provider for the picked channel cannot be built, this method is
                // re-entered with that channel as the failed one, so the else branch moves on to
                // the next channel.
                showWithChannel(activity, container, channel, listener);
                return;
            }
            if (!hasCachedAd(AdConfig.Area.splash)) {
                //自有渠道时先取出下一个渠道并预加载
                pendingChannel = AdConfig.Channel.self.name().equals(channel.channel) ? resolveChannel(channel) : null;
                preload(activity);
            }
        } else {
            // With a valid CPT ad there is no rotation: a failure of the CPT channel goes straight
            // to the listener.
            if (hasCachedAd(AdConfig.Area.splash)) {
                if (listener != null) {
                    listener.onAdFailed(channel + " splash ad not enabled.");
                }
                return;
            }

            if (pendingChannel != null) {
                channel = pendingChannel;
                pendingChannel = null;
            } else {
                //从上次的channel后继续轮询
                channel = resolveChannel(channel);
            }

            try {
                splashAd = loadAd(SplashAd.class, AdConfig.Area.splash,
                        channel != null ? channel.channel : null,
                        channel != null ? channel.accessType : 0);
            } catch (AdException e) {
                if (listener != null) {
                    listener.onAdFailed(e.getMessage());
                }
                return;
            }
        }
        try {

            if (splashAd == null) {
                if (listener != null) {
                    listener.onAdFailed("splash ad service not enabled.");
                }
                return;
            }

            // Captured for the callback so that a failure resumes rotation after this channel.
            final AdChannelEntity fallback = channel;

            splashAd.show(activity, container, new Listener() {
                @Override
                public void onAdShown() {
                    if (isCancelled()) return;
                    if (listener != null) {
                        listener.onAdShown();
                    }
                }

                @Override
                public void onAdSkipped() {
                    if (isCancelled()) return;
                    if (listener != null) {
                        listener.onAdSkipped();
                    }
                }

                @Override
                public void onAdFailed(String reason) {
                    if (isCancelled()) return;
                    //尝试轮询
                    showWithChannel(activity, container, fallback, listener);
                }

                @Override
                public void onAdClicked() {
                    if (isCancelled()) return;
                    if (listener != null) {
                        listener.onAdClicked();
                    }
                }

                @Override
                public void onAdClosed() {
                    if (isCancelled()) return;
                    if (listener != null) {
                        listener.onAdClosed();
                    }
                }

                @Override
                public void onAdLoaded(SplashAdModel model) {
                    if (isCancelled()) return;
                    if (model != null) {
                        // The model gets the splash ad id for index 0; a null model is dropped
                        // without notifying the listener.
                        model.setKey(AdUtils.makeAdId(AdConfig.Area.splash, 0));
                        if (listener != null) {
                            listener.onAdLoaded(model);
                        }
                    }
                }
            });

        } catch (AdException e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onAdFailed(e.getMessage());
            }
        }
    }

    @Override
    public void preload(Context context) {
        // Only the pending channel is preloaded, so this does nothing unless the first pick was
        // the self channel and a next channel existed.
        if (pendingChannel != null) {
            try {
                loadAd(SplashAd.class, AdConfig.Area.splash, pendingChannel.channel, pendingChannel.accessType).preload(context);
            } catch (AdException e) {
                e.printStackTrace();
            }
        }
    }
}
