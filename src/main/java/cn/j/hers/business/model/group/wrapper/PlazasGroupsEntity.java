/*
 * Holds a page of plaza groups and builds the paged request URL for it, with signing parameters
 * added by UrlSigner.
 */
package cn.j.hers.business.model.group.wrapper;

import cn.talrolor.hers.business.AppConfig;
import cn.j.hers.business.util.UrlSigner;
import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.group.GroupEntity;

import java.util.List;

public class PlazasGroupsEntity extends BaseEntity {
	public List<GroupEntity> groups;

	/**
	 * Builds "/api/plazasGroups?pageSize=..&pageRecord=..&groupId=..", where groupId takes the
	 * _systemTime argument, then returns what appendFromAndSessionParam makes of it with sign and
	 * signVersion.
	 */
	public static String buildUrl(int pageSize, String pageRecord, String _systemTime, String sign, String signVersion) {
			StringBuilder baseUrl = new StringBuilder().append(AppConfig.forumUrl).append(
					"/api/plazasGroups").append("?pageSize=").append(pageSize);

			// A null pageRecord is written as the text "null" by StringBuilder.
			baseUrl.append("&pageRecord=").append(pageRecord);
			baseUrl.append("&groupId=").append(_systemTime);

			return UrlSigner.appendFromAndSessionParam(baseUrl, sign, signVersion);
	}
}
