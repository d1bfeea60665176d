/*
 * Adds a triggerType, which Gson can also fill from "data", for the TT effect models.
 */
package cn.j.guang.ui.helper.cosplay.model;

public class TTBaseModel extends BaseModel {

    private int triggerType;

    public int getTriggerType() {
        return triggerType;
    }

    public void setTriggerType(int triggerType) {
        this.triggerType = triggerType;
    }
}
