/*
 * Process-wide holder of push registration state: the device id, per-channel registration ids and
 * bind-success flags. The single instance is created eagerly and the constructor is private, so
 * code outside the class obtains it only through getInstance and shares its fields.
 */
package cn.j.hers.business.model.common;

import java.io.Serializable;

public class PushMsgEntity implements Serializable {
    private static final long serialVersionUID = 5612362455050457698L;
    private static PushMsgEntity pushMsgEntity = new PushMsgEntity();

    public String device_id;
    public String xiaomi_reg_id;
    public String getui_cid;

    @Deprecated
    public String baidu_app_id; // 百度
    @Deprecated
    public String baidu_user_id;
    @Deprecated
    public String baidu_channel_id;
    @Deprecated
    public boolean isBDBindReturnSucc;
    public boolean isXiaomiBindReturnSucc;
    public boolean isGetui; // 个推

    private PushMsgEntity() {
    }

    public static PushMsgEntity getInstance() {
        return pushMsgEntity;
    }
}
