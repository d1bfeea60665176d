/*
 * Plain public-field holder for a customer-service notification's source, summary and t value.
 */
package cn.j.hers.business.model.common;

/**
 * 客服外接bd推送
 */
public class CustomerServiceNotifyEntity {
    public String f;// 来源
    public String m;// 简介
    public String t;
}
