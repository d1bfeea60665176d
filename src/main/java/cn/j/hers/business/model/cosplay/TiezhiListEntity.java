/*
 * Response holder for the pasterList of ArTiezhiEntity entries and a separate count field.
 */
package cn.j.hers.business.model.cosplay;

import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.cos.ArTiezhiEntity;

import java.util.ArrayList;

public class TiezhiListEntity extends BaseEntity {
	public ArrayList<ArTiezhiEntity> pasterList;//表情列表

	/** 表情的数量 **/
	public int count;
}
