/*
 * Callbacks a competition detail screen implements so a presenter can deliver parsed detail, a raw
 * JSON list tied to a post id, or failures.
 */
package cn.j.hers.business.presenter.post.view;

import cn.j.hers.business.model.post.CompetitionDetialEntity;
import cn.obrovel.business.presenter.BaseView;

import org.json.JSONObject;

public interface CompetitionDetailView extends BaseView {

    void showCompetitionDetail(CompetitionDetialEntity competitionDetialEntity, boolean isFirstPage);

    void showCompetitionList(JSONObject jsonObject, int postId);

    void onLoadFailed();

    void onActionFailed();
}
