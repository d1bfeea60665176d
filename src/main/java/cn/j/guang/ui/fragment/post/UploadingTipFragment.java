/*
 * Shows a pager of upload tips that WhiteLinkPresenter fetches and sends back through the TipView
 * methods showTips and showTipError. The root is hidden at setup and made visible only once a
 * non-empty list is present. showOrLoadTips asks for a load while no tips are held and otherwise
 * redisplays. The previous and next buttons move index, and showCurrentTip renders that entry and
 * refreshes which buttons are enabled.
 */
package cn.j.guang.ui.fragment.post;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.ListUtils;
import cn.j.guang.ui.fragment.BaseFragment;
import cn.jalrevik.guang.utils.ToastUtils;
import cn.j.hers.business.model.post.TipEntity;
import cn.j.hers.business.presenter.post.WhiteLinkPresenter;
import cn.j.hers.business.presenter.post.view.TipView;

import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class UploadingTipFragment extends BaseFragment implements View.OnClickListener, TipView {
	private ImageView beforeTitleIcon;
	private TextView titleView;
	private TextView contentView;
	private ImageView preButton;
	private ImageView nextButton;
	/**
	 * Position in tips; the buttons change it without bounds checks, so showCurrentTip ignores
	 * values outside the list.
	 */
	private int index;
	private List<TipEntity> tips;
	private WhiteLinkPresenter presenter;

	@Override
	protected void initView(View view) {
		contentView = (TextView) view.findViewById(R.id.uploading_tip_content);
		titleView = (TextView) view.findViewById(R.id.uploading_tip_title);
		preButton = (ImageView) view.findViewById(R.id.uploading_tip_pre);
		nextButton = (ImageView) view.findViewById(R.id.uploading_tip_next);
		beforeTitleIcon = (ImageView) view.findViewById(R.id.uploading_tip_before_title);
		preButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
	}
	
	@Override
	protected void initContentViews(View view) {
		super.initContentViews(view);
		setRootVisibility(View.GONE);
		index = 0;
		presenter = new WhiteLinkPresenter(this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_uploading_tip;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.uploading_tip_next:// 下一条 
			index++;
			showCurrentTip();
			MobclickAgent.onEvent(getActivity(), "post_tips_next");
			break;
		case R.id.uploading_tip_pre:// 上一条
			index--;
			showCurrentTip();
			break;
		default:
			break;
		}
	}

	public void showOrLoadTips() {
		// An empty result from the presenter leaves tips empty, so the next call requests a load
		// again.
		if (ListUtils.isEmpty(tips)) {
			presenter.loadTips();
		} else {
			showCurrentTip();
		}
	}

	private void showCurrentTip() {
		if (ListUtils.isEmpty(tips)) {
			return;
		}
		setRootVisibility(View.VISIBLE);
		// An out-of-range index leaves the previous tip text and button states on screen.
		if (index >= 0 && index < tips.size()) {
			TipEntity tip = tips.get(index);
			contentView.setText(tip.content);
			if (!TextUtils.isEmpty(tip.title)) {
				beforeTitleIcon.setVisibility(View.VISIBLE);
				titleView.setText(tip.title);
			} else {
				beforeTitleIcon.setVisibility(View.GONE);
				titleView.setText("");
			}

			updateButtons();
		}
	}

	private void updateButtons() {
		if (tips == null) {
			preButton.setEnabled(false);
			nextButton.setEnabled(false);
		} else {
			preButton.setEnabled(true);
			nextButton.setEnabled(true);
		}
		// Index 0 disables the previous button; the last index disables next, e.g. index 4 of 5
		// tips.
		if (index == 0)
			preButton.setEnabled(false);
		else if (index == tips.size() - 1)
			nextButton.setEnabled(false);
	}

	@Override
	public void showTips(List<TipEntity> tips) {
		// The list is replaced but index is kept, so a new list opens at the old position when
		// that position is in range.
		this.tips = tips;
		showCurrentTip();
	}

	@Override
	public void showTipError(int errorCode, String error) {
		// The error code and message are not shown; a fixed string resource is toasted instead.
		ToastUtils.showToast(getActivity(), R.string.text_alert_tips_error);
	}
}
