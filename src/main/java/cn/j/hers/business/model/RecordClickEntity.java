/*
 * Plain record of one click event for behavior tracking; the two filled constructors cover
 * different reporting shapes, one carrying actionFrom and the other carrying from, rate and
 * userId.
 */
package cn.j.hers.business.model;

public class RecordClickEntity {
    public String action; // 行为事件
    public String typeId; // 类型ID
    public String subTypeId; // 子类型ID
    public String itemId; // 该条目的ID
    public String showTemplate; // 展现方式
    /**
     * Starts as an empty string, so the second constructor leaves it non-null.
     */
    public String actionFrom = "";
    public String rate;
    public String userId;
    public String from = "";

    public RecordClickEntity() {
    }

    /**
     * Leaves from as an empty string and rate and userId as null.
     */
    public RecordClickEntity(String action, String typeId, String subTypeId,
                             String itemId, String showTemplate, String actionFrom) {
        this.action = action;
        this.typeId = typeId;
        this.subTypeId = subTypeId;
        this.itemId = itemId;
        this.showTemplate = showTemplate;
        this.actionFrom = actionFrom;
    }

    /**
     * Leaves actionFrom as an empty string.
     */
    public RecordClickEntity(String action, String typeId, String subTypeId,
                             String itemId, String showTemplate, String from, String rate, String userId) {
        this.action = action;
        this.typeId = typeId;
        this.subTypeId = subTypeId;
        this.itemId = itemId;
        this.showTemplate = showTemplate;
        this.rate = rate;
        this.userId = userId;
        this.from = from;
    }
}
