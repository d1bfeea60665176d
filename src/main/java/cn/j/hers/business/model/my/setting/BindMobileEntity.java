/*
 * Carries the settings data about a bound mobile number: whether one is bound, mobileNumber and
 * mobileNumberReal side by side, the time left before it may be set again, and a schema string. It
 * is a plain serializable bean with one getter and setter per field and no logic of its own.
 */
package cn.j.hers.business.model.my.setting;

import cn.j.hers.business.model.BaseEntity;

/**
 * 已绑定的手机号码以及下次可设置的剩余时间
 *
 */
public class BindMobileEntity extends BaseEntity{
    private static final long serialVersionUID = -575018673684627456L;
    private boolean hasBind;
    private String mobileNumber;
    /**
     * Held as a String, so this class does no arithmetic on it and any formatting comes from
     * whoever sets it.
     */
    private String remainingTime;
    private String schema;

    private String mobileNumberReal;

    public boolean getHasBind() {
        return hasBind;
    }

    public void setHasBind(boolean hasBind) {
        this.hasBind = hasBind;
    }

    public String getMobileNumber() {
        return mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getRemainingTime() {
        return remainingTime;
    }

    public void setRemainingTime(String remainingTime) {
        this.remainingTime = remainingTime;
    }

    public String getMobileNumberReal() {
        return mobileNumberReal;
    }

    public void setMobileNumberReal(String mobileNumberReal) {
        this.mobileNumberReal = mobileNumberReal;
    }
}
