/*
 * Serializable jump-target payload, where OP holds one of the three OPENTYPE values and SC, TP and
 * ID name the scheme or the detail type and id to open.
 */
package cn.j.hers.business.model.common;

import java.io.Serializable;

public class NotifyEntity implements Serializable {

    private static final long serialVersionUID = -7894137871948773523L;

    public static final String OPENTYPE_DETIAL = "Detail";
    public static final String OPENTYPE_DRESS = "Dress";
    public static final String OPENTYPE_SCHEME = "Scheme";

    public String OP;// 跳板类型，目前分为 Detail,Dress,以及 Scheme 三个值
    public String SC;// 目标Scheme
    public String TP;// 目标详情的类型
    public String ID;// 目标详情id
}
