/*
 * Result data for an activity: a target URL, a type name, a width and height, a status and a share
 * flag stored as an int.
 */
package cn.j.hers.business.model.cos;

import cn.j.hers.business.model.BaseEntity;

public class HuodongResultEntity extends BaseEntity {

    private static final long serialVersionUID = 7815119759466470239L;
    public String gotoUrl;
    public String typeName;
    public int height;
    public int status;
    public int width;
    public int canShare;

}
