/*
 * Plain data holder with just a title and content text for a tip.
 */
package cn.j.hers.business.model.post;

import cn.j.hers.business.model.BaseEntity;

public class TipEntity extends BaseEntity {

    private static final long serialVersionUID = -2507526104251503169L;

    public String title;
    public String content;

}
