/*
 * Represents one image inside a multi-part post, backed by a LvjingImageEntity that the
 * constructor builds from the given value. Posting wraps the entity's preferred path in an image
 * tag. Drafts wrap the entity's uuid instead, and the entity is saved or deleted through
 * LvjingImageDao. Every draft method uses the same entity, so replacing it with
 * setLvjingImageEntity changes both the uuid a draft refers to and the record that gets saved.
 */
package cn.j.guang.ui.model;

import cn.talrolor.hers.business.login.LvjingImageDao;
import cn.j.hers.business.model.post.LvjingImageEntity;
import cn.j.hers.business.model.post.PostDetailBaseItemEntity;
import cn.j.hers.business.model.post.SnsPostEntity;

public class ImgContentItem extends MultiContentItem {
      public String imgUrl;
      public PostDetailBaseItemEntity.NewPicUrlsEntity newPicUrlsEntity;
      //需要做草稿功能的补充实体
      public LvjingImageEntity lvjingImageEntity;

    public ImgContentItem(String value) {
          super(value);
        // The entity is created eagerly with an empty second argument, so getDraftValue and the
        // DAO calls have an object to work with from the start.
        this.lvjingImageEntity = new LvjingImageEntity(value,"");
      }

      @Override
    public String getPostValue() {
        //生成图片标签
        return SnsPostEntity.buildImgTag(getPreferedValue());
    }

    @Override
    public String getDraftValue() {
          //返回uuid
        return SnsPostEntity.buildImgTag(lvjingImageEntity.uuid);
    }

    @Override
    public void onSaveDraft() {
        LvjingImageDao.getInstance().save(lvjingImageEntity);
    }

    @Override
    public void onClearDraft() {
        //支持删除草稿的处理。
        LvjingImageDao.getInstance().deleteByUuid(lvjingImageEntity);
    }

    public String getPreferedValue() {
          //value，存储的图片地址（可以是本地的，也可以是远程的）。
        return this.lvjingImageEntity != null?this.lvjingImageEntity.getPreferedPath():value;
    }
    public LvjingImageEntity getLvjingImageEntity() {
        //返回滤镜图片信息
        return lvjingImageEntity;
    }

    public void setLvjingImageEntity(LvjingImageEntity lvjingImageEntity) {
        this.lvjingImageEntity = lvjingImageEntity;
    }
}
