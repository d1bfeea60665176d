/*
 * Builds an editable row for one post link: a description field capped at 40 characters, a URL
 * field, a clear button for each, and a status view that checks the URL against the entity's
 * fliter. setPros binds a PostLinkItemEntity and writes edits straight back into its desctrition,
 * url and checkStatus fields through text watchers. While the URL field is unfocused it shows an
 * ellipsized copy sized to the screen, and it shows the full URL again on focus, with urlTruncated
 * recording which of the two is on screen. playHighlightAnimation flashes the description row if
 * it is empty, else the URL row, and does nothing until setPros has run.
 */
package cn.j.guang.ui.view.post;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.library.util.Logger;
import cn.j.guang.library.util.ScreenUtils;
import cn.j.guang.ui.view.text.UrlFliterTextview;
import cn.jalrevik.guang.utils.DialogUtils;
import cn.j.hers.business.model.my.setting.WhiteLinkEntity;
import cn.j.hers.business.model.post.PostLinkItemEntity;

public class LinkItemView extends LinearLayout {

	public View contentView;
	public TextView title;
	public EditText descEditText;
	public ImageView descDeleteButton;
	public UrlFliterTextview checkStatusView;
	public ImageView urlDeleteButton;
	public EditText urlEditText;
	/**
	 * Entity bound by setPros; it is null before that, which makes playHighlightAnimation return
	 * at once.
	 */
	PostLinkItemEntity linkEntity;
	public LinearLayout urlAnimView;
	public LinearLayout descAnimView;
	/**
	 * True while urlEditText holds the shortened display copy rather than linkItem.url, so the
	 * focus listener knows when to put the full text back.
	 */
	private boolean urlTruncated = false;

	public LinkItemView(Context context) {
		super(context);
		initViews();
	}

	public LinkItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}

	public void initViews() {
		// Inflated without a parent and then added at match-parent size, so the row fills this
		// LinearLayout.
		contentView = LayoutInflater.from(getContext()).inflate(R.layout.item_addpostlink, null);
		addView(contentView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		title = (TextView) contentView.findViewById(R.id.postlink_title);
		descEditText = (EditText) contentView.findViewById(R.id.postlink_desc);
		DialogUtils.setCustomLengthLimit(descEditText, 40);

		urlEditText = (EditText) contentView.findViewById(R.id.postlink_url);
		checkStatusView = (UrlFliterTextview) contentView.findViewById(R.id.postlink_checkstatus);

		urlAnimView = (LinearLayout) contentView.findViewById(R.id.animview);
		descAnimView = (LinearLayout) contentView.findViewById(R.id.animview_desc);

		descDeleteButton = (ImageView) contentView.findViewById(R.id.postlink_desc_delete);
		descDeleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				descEditText.setText("");
			}
		});

		urlDeleteButton = (ImageView) contentView.findViewById(R.id.postlink_url_delete);
		urlDeleteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				urlEditText.setText("");

			}
		});

	}

	/**
	 * Listeners are attached before the initial setText calls below, so those calls already run
	 * the watchers: the description is trimmed into linkItem and both clear buttons are shown or
	 * hidden to match.
	 */
	public void setPros(final PostLinkItemEntity linkItem) {

		descEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				// Stored trimmed, so an all-space description counts as empty and hides the clear
				// button.
				linkItem.desctrition = s.toString().trim();
				if (TextUtils.isEmpty(linkItem.desctrition)) {
					descDeleteButton.setVisibility(View.GONE);
				} else {
					descDeleteButton.setVisibility(View.VISIBLE);
				}
			}
		});

		urlEditText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			public void afterTextChanged(Editable s) {
				String src = s.toString().trim();
				Logger.logVerbose("tag- src-", src + "");
				if (!TextUtils.isEmpty(src)) {
					urlDeleteButton.setVisibility(View.VISIBLE);

					// Text holding an ellipsis is the shortened copy this view set itself, so it
					// must not overwrite linkItem.url.
					if (src.contains("…")) {
						return;
					}
					// An unchanged URL, such as the full text restored on focus, is not stored or
					// checked again.
					if (src.equals(linkItem.url)) {
						return;
					}
					int index = src.indexOf("http");
					if (index != -1) {
						if (index != 0) {
							src = src.substring(index);
							Logger.logVerbose("tag http", src + "");
						}
						index = src.indexOf(" ");
						if (index != -1) {
							src = src.substring(0, index);
							Logger.logVerbose("tag- space-", index + " " + src);
						}
						Logger.logVerbose("tag- final-", src + "");
						// If extraction changed the text, the field is rewritten and this pass
						// stops; setText fires the watcher again with the clean URL, and that
						// second pass stores and checks it.
						if (!s.toString().trim().equals(src)) {
							urlEditText.setText(src);
							urlEditText.setSelection(src.length());
							return;
						}

					}

				} else {
					urlDeleteButton.setVisibility(View.GONE);
				}
				Logger.logVerbose("tag afterTextChanged", "----- " + src);
				// Also reached for empty text, so clearing the field stores an empty url and runs
				// the check on it.
				linkItem.url = src;
				linkItem.checkStatus = checkUrlStatus(src, linkItem.fliter);
			}
		});

		urlEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (urlTruncated) {
						// The restored text equals linkItem.url, so the url watcher skips it.
						urlEditText.setText(linkItem.url);
						urlTruncated = false;
					}
				} else {
					// Available width is the screen width less 95 dp; the copy is shown only if it
					// was really shortened, which the ellipsis character shows.
					String ellipsized = (String) TextUtils.ellipsize(linkItem.url, urlEditText.getPaint(), ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(95), TextUtils.TruncateAt.END);
					if (!TextUtils.isEmpty(ellipsized) && ellipsized.contains("…")) {
						urlEditText.setText(ellipsized);
						urlTruncated = true;
					}
				}

			}
		});
		linkEntity = linkItem;
		title.setText(linkItem.title);
		descEditText.setText(linkItem.desctrition);
		// The first display follows the same rule as losing focus.
		String ellipsized = (String) TextUtils.ellipsize(linkItem.url, urlEditText.getPaint(), ScreenUtils.getScreenWidth() - ScreenUtils.dpToPx(95), TextUtils.TruncateAt.END);
		if (!TextUtils.isEmpty(ellipsized) && ellipsized.contains("…")) {
			urlEditText.setText(ellipsized);
			urlTruncated = true;
		} else {
			urlEditText.setText(linkItem.url);
		}
		// An empty URL keeps whatever checkStatus the entity already had.
		if (!TextUtils.isEmpty(linkItem.url)) {
			linkItem.checkStatus = checkUrlStatus(linkItem.url, linkItem.fliter);
		}
		checkStatusView.updateView();
	}

	public void playHighlightAnimation() {
		if (linkEntity == null) {
			return;
		}
		LinearLayout view = TextUtils.isEmpty(linkEntity.desctrition) ? descAnimView : urlAnimView;
		// Background goes from white_normal to url_link_red in 500 ms; one REVERSE repeat brings
		// it back, so a flash lasts 1000 ms, blended per colour channel by ArgbEvaluator.
		ObjectAnimator colorAnim = ObjectAnimator.ofInt(view, "backgroundColor", new int[] { getResources().getColor(R.color.white_normal), getResources().getColor(R.color.url_link_red) });
		colorAnim.setDuration(500);
		colorAnim.setEvaluator(new ArgbEvaluator());
		colorAnim.setRepeatCount(1);
		colorAnim.setRepeatMode(ValueAnimator.REVERSE);
		colorAnim.start();
	}

	/**
	 * Delegates to the status view; the int it returns is what gets stored in checkStatus.
	 */
	public int checkUrlStatus(String src, WhiteLinkEntity url) {
		return checkStatusView.checkLink(src, url);

	}

}
