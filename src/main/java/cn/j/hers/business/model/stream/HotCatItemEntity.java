/*
 * Holds one hot category: its title, two type values and its list of hot items.
 */
package cn.j.hers.business.model.stream;

import java.util.ArrayList;

public class HotCatItemEntity {
	public String title;
	public int type;
	public int typeId;
	public ArrayList<HotItemEntity> items;
}
