/*
 * View callbacks for plugin loading: two network-error cases, the loaded plugin entity, and a URL
 * to load.
 */
package cn.j.guang.ui.activity.jsbridge;

import cn.obrovel.business.presenter.BaseView;
import cn.j.hers.business.model.my.MenuPluginPluginEntity;

public interface PluginLoadListener extends BaseView {
    void onNetError();

    void onPluginNetError();

    void onPluginLoaded(MenuPluginPluginEntity resp);

    void onLoadUrlRequested(String url);
}
