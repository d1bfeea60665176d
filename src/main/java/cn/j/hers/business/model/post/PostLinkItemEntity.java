/*
 * One link slot in a post, holding a position from 0 to 3, the checked link data, a description
 * and a URL; convert renders it as a [link=...] tag.
 */
package cn.j.hers.business.model.post;

import cn.j.hers.business.model.BaseEntity;
import cn.j.hers.business.model.my.setting.WhiteLinkEntity;

public class PostLinkItemEntity extends BaseEntity {

    public int position;//链接位置 0,1,2,3

    public WhiteLinkEntity fliter;// 检测后的数据

    public String desctrition = "";//链接描述
    public String url = "";//链接地址
    public String title;//链接标题
    public int checkStatus;// 检测状态


    public PostLinkItemEntity() {
    }

    public PostLinkItemEntity(WhiteLinkEntity e){
        fliter = e;
    }

    @Override
    public String toString() {
        return desctrition + " " + url;
    }

    /**
     * With the default empty fields the result is "[link=][/link]"; url and desctrition are
     * inserted exactly as they are.
     */
    public String convert() {
        return "[link=" + url + "]" + desctrition + "[/link]";
    }

    public int getPosition() {
        return position;
    }

    /**
     * Positions 0 to 3 set a matching title label; any other value keeps the previous title, which
     * is null on a new entity.
     */
    public void setPosition(int actionType) {
        this.position = actionType;

        switch (position){
            case 0:
                title = "链接一";
                break;
            case 1:
                title = "链接二";
                break;
            case 2:
                title = "链接三";
                break;
            case 3:
                title = "链接四";
                break;
        }
    }


}
