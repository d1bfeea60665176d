/*
 * Callbacks the stream screen implements to receive results: pages of the home list, the favorites
 * list and changes to it, a failed attention request, and a need to log in.
 */
package cn.jalrevik.guang.ui.activity.main;

import cn.obrovel.business.presenter.BaseView;
import cn.j.hers.business.model.stream.HomeListSnsEntity;
import cn.j.hers.business.model.stream.StreamFavoriteItem;

import java.util.ArrayList;

public interface StreamView extends BaseView {

    /**
     * start is the page offset; on success error is null, on failure home is null.
     */
    public void onHomeListResult(Exception error, HomeListSnsEntity home, int start);

    public void showFavorites(
            ArrayList<StreamFavoriteItem> favoriteItems);

    public void onFavoriteChanged(StreamFavoriteItem item, boolean update);

    public void onFavoriteUpdated(boolean isSuccess,
                                  StreamFavoriteItem streamFavoriteItem);

    public void onAttentionFailed();

    public void onLoginRequired();
}
