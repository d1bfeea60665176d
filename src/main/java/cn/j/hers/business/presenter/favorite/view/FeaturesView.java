/*
 * Callbacks for feature plugins: a single plugin, menu plugins, a grouped feature list with status
 * and emptiness flags, and two error paths, one with a transaction id and response, one with a
 * code and message.
 */
package cn.j.hers.business.presenter.favorite.view;

import cn.j.hers.business.model.my.FeaturesEntity;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;
import cn.obrovel.business.presenter.BaseView;

import java.util.ArrayList;
import java.util.List;

public interface FeaturesView extends BaseView {

    void showPlugIn(FeaturesEntity.PlugInItem pluginInfo);

    void showMenuPlugins(ArrayList<MenuPluginPluginEntity> list);

    void showFailure(int transactionId, String response);

    void showCodeError(int code, String message);

    void showFeatures(List<FeaturesEntity.PluginClassifys> listClassifys, List<FeaturesEntity.PlugInItem> list, int status, boolean isEmpty);
}
