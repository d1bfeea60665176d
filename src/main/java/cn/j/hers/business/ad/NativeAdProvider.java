/*
 * Receives ad requests by long tag and supplies a native ad model.
 */
package cn.j.hers.business.ad;

import cn.j.hers.business.ad.model.NativeAdModel;

public interface NativeAdProvider {

    void onAdRequested(long tag);

    NativeAdModel getAdModel();

}
