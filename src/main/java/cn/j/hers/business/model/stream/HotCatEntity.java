/*
 * Holds the hot-category lists, split into followed (attention) and other categories, and builds
 * the URL that requests them.
 */
package cn.j.hers.business.model.stream;

import android.os.Build;

import cn.talrolor.hers.business.AppConfig;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.util.UrlSigner;

import java.net.URLEncoder;
import java.util.ArrayList;

public class HotCatEntity extends BaseEntity {
	private static final long serialVersionUID = -588378259515738886L;

	public ArrayList<HotCatItemEntity> attentionList = new ArrayList<HotCatItemEntity>();

	public ArrayList<HotCatItemEntity> otherList = new ArrayList<HotCatItemEntity>();

	public static String buildHotCatUrl(String userId) {
		StringBuilder sbUri = new StringBuilder(AppConfig.forumUrl);
		sbUri.append("/api/getEntryMore");
		// appendFromParam adds the user parameters and turns the builder into a string; device
		// details are then added as further query parameters.
		String url = UrlSigner.appendFromParam(sbUri, userId);
		url += "&memory=" + ScreenUtils.getTotalMemory();// 内存大小
		url += "&cpu=" + ScreenUtils.getCpuInfoFirstValue();// cpu核数
		url += "&sdk=" + ScreenUtils.getSdkInt();// sdk版本
		// Brand and model are joined with no separator. Only this parameter is URL-encoded, with
		// the single-argument encoder that uses the platform default charset.
		url += "&brand=" + URLEncoder.encode(Build.BRAND + Build.MODEL);// 机型 品牌
		return url;
	}
}
