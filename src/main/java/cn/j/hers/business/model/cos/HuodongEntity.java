/*
 * Describes a dressing activity and its optional result; toString joins the main fields with runs
 * of dashes and prints any unset field as null.
 */
package cn.j.hers.business.model.cos;

import cn.j.hers.business.model.BaseEntity;

/**
 * 挂件
 * 
 */
public class HuodongEntity extends BaseEntity {
    private static final long serialVersionUID = -5092458202692602550L;
    public int activityId;
    public int menuId;
    public String description;
    public String title;
    public String modelName;
    public long dre_id;
    public String endTime;
    public String Filedata;
    public HuodongResultEntity huodongResultEntity;

    @Override
    public String toString() {
        return description + "---" + title + "---" + menuId + "------"
                + activityId + "-----" + endTime + "----" + modelName
                + "-----" + dre_id + "---" + Filedata;
    }
}
