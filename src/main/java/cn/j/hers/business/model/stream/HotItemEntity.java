/*
 * Describes one hot entry, which the type constants mark as a group, user or tool, and can turn it
 * into a menu plugin entry.
 */
package cn.j.hers.business.model.stream;

import cn.j.hers.business.model.my.MenuPluginPluginEntity;

import java.io.Serializable;

public class HotItemEntity implements Serializable {
	public static final int TYPE_GROUP = 1;
	public static final int TYPE_USER = 2;
	public static final int TYPE_TOOL = 3;
	public static final String ID_MORE = "id_more";
	private static final long serialVersionUID = 969415176484718870L;
	public String name;
	public String reason;
	public String pic;
	public int pic_height;
	public int pic_width;
	public String id;
	public String schemaUri;
	public int typeId = 0;

	/**
	 * Copies id, schemaUri, pic and name into a new plugin entity and always sets its open type to
	 * "Webview"; reason, the picture size and typeId are not carried over.
	 */
	public MenuPluginPluginEntity convertToPluginEntity() {
		MenuPluginPluginEntity entity = new MenuPluginPluginEntity();
		entity.code = this.id;
		entity.url = this.schemaUri;
		entity.iconUrl = this.pic;
		entity.title = this.name;
		entity.openType = "Webview";
		return entity;
	}
}
