/*
 * Wraps a native ad object of type T together with its exposure flag.
 */
package cn.j.hers.business.ad.model;

public interface NativeAdRef<T> {

    boolean isExposed();

    void setExposed();

    boolean isAdExists();

    T getNativeAd();

    void setNativeAd(T nativeAd);
}
