/*
 * Tracker whose macro step fills the app-name placeholder in a report url and whose finishing step
 * leaves the url as it is.
 */
package cn.j.hers.business.ad.tracker.macro;

import cn.talrolor.hers.business.JcnBizApplication;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.hers.business.ad.action.BaseAdTracker;
import cn.j.hers.business.ad.model.BaseAdModel;

import java.net.URLEncoder;

/**
 * 应用相关宏
 *
 */

public class AppNameMacroTracker extends BaseAdTracker {

    private enum AppMacroType {

        APP("__APP__");

        private String macro;

        AppMacroType(String macro) {
            this.macro = macro;
        }
    }


    public AppNameMacroTracker(BaseAdModel model, int flag, String url, String triggerType) {
        super(model, flag, url, triggerType);
    }

    @Override
    protected String finishUrl(String url) {
        return url;
    }

    @Override
    protected String replaceMacros(String url) {
        // Each enum value is applied in turn. Adding a macro needs both a new constant and a
        // matching case, since the default case leaves the url untouched. The single-argument
        // URLEncoder.encode uses the platform default charset and turns spaces into plus signs.
        for (AppMacroType type: AppMacroType.values()) {
            switch (type) {
                case APP:
                    url = url.replace(type.macro, URLEncoder.encode(
                            ScreenUtils.getAppName(JcnBizApplication.getContext())));
                    break;

                default:
                    break;
            }
        }

        return url;
    }
}
