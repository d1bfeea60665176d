/*
 * Shows up to five tag buttons, two on a first row and three on a second, filled in order from a
 * list of user tags. Callers pass the list with setUserTags and then call refresh, which hides
 * unused rows and buttons. Each button carries its fixed index as its view tag, and one shared
 * click handler reports that index to the registered listener.
 */
package cn.j.guang.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.j.guang.R;
import cn.jalrevik.guang.utils.StringFormatUtils;
import cn.j.hers.business.model.my.setting.UserTag;

import java.util.ArrayList;
import java.util.List;

/**
 * 标签选择layout
 * 
 */
public class TagOptionsRelativeLayout extends LinearLayout {

	private LinearLayout firstLineLayout, twoLineLayout;

	private List<UserTag> userTags;

	private ArrayList<Button> tagButtons = new ArrayList<Button>();
	/**
	 * Shared by every bound button; the view tag holds the button's position from 0 to 4, which
	 * matches the tag's index in userTags.
	 */
	private View.OnClickListener tagClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (listener != null) {
				listener.onItemClick((Integer) v.getTag());
			}
		}
	};

	private OnItemClickListener listener;

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public TagOptionsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews(context);
	}

	public TagOptionsRelativeLayout(Context context) {
		this(context, null);
	}

	private void initViews(Context context) {
		// The inflated row container is attached with wrap-content sizing, so the component grows
		// only as far as its visible rows need.
		RelativeLayout root = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.tag_options_layout, null);
		addView(root, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		firstLineLayout = (LinearLayout) root.findViewById(R.id.tag_options_firstline_layout);
		twoLineLayout = (LinearLayout) root.findViewById(R.id.tag_options_twoline_layout);

		// 获取button
		Button tagbtn = (Button) firstLineLayout.findViewById(R.id.tag_options_11_btn);
		// The indexes 0 to 4 follow the order in which buttons are added to tagButtons, so
		// tagButtons.get(i) and the tag value on that button agree.
		tagbtn.setTag(0);
		tagButtons.add(tagbtn);

		tagbtn = (Button) firstLineLayout.findViewById(R.id.tag_options_12_btn);
		tagbtn.setTag(1);
		tagButtons.add(tagbtn);

		tagbtn = (Button) twoLineLayout.findViewById(R.id.tag_options_21_btn);
		tagbtn.setTag(2);
		tagButtons.add(tagbtn);
		tagbtn = (Button) twoLineLayout.findViewById(R.id.tag_options_22_btn);
		tagbtn.setTag(3);
		tagButtons.add(tagbtn);
		tagbtn = (Button) twoLineLayout.findViewById(R.id.tag_options_23_btn);
		tagbtn.setTag(4);
		tagButtons.add(tagbtn);
	}

	public void setUserTags(List<UserTag> userTags) {
		this.userTags = userTags;
	}

	/**
	 * With an empty or null list, both rows are hidden and no button is touched.
	 */
	public void refresh() {
		if (StringFormatUtils.isListEmpty(userTags)) {
			this.firstLineLayout.setVisibility(GONE);
			this.twoLineLayout.setVisibility(GONE);
			return;
		}
		int size = this.userTags.size();
		List<UserTag> items = new ArrayList<UserTag>();

		if (size > 5) {
			while (items.size() > 5) {
				items.remove(5);
			}
			size = 5;
		}
		// One or two tags fit the first row; three or more need the second. For example, three
		// tags show both rows, bind buttons 0 to 2, and leave buttons 3 and 4 invisible.
		if (size <= 2) {
			this.firstLineLayout.setVisibility(VISIBLE);
			this.twoLineLayout.setVisibility(GONE);
		} else { // two line
			this.firstLineLayout.setVisibility(VISIBLE);
			this.twoLineLayout.setVisibility(VISIBLE);
		}
		Button tagbtn = null;
		int len = this.userTags.size();
		// Only the first five tags are bound because only five buttons exist.
		for (int i = 0; i < 5; i++) {
			if (i < len) {
				tagbtn = tagButtons.get(i);
				bindTag(tagbtn, this.userTags.get(i));
			} else {
				tagbtn = tagButtons.get(i);
				// INVISIBLE rather than GONE keeps the slot's space, so bound buttons stay in
				// place; the listener is cleared so an empty slot reports no index.
				tagbtn.setVisibility(View.INVISIBLE);
				tagbtn.setOnClickListener(null);
			}
		}
	}

	private void bindTag(Button tagbtn, UserTag usertag) {
		if (tagbtn == null)
			return;
		tagbtn.setBackgroundResource(usertag.getBackgroudDrawableId());
		tagbtn.setText(usertag.name);
		tagbtn.setVisibility(View.VISIBLE);
		tagbtn.setTextColor(usertag.getTextColorId(this.getResources()));
		tagbtn.setOnClickListener(tagClickListener);
	}

	public interface OnItemClickListener {
		public void onItemClick(int position);
	}
}
