/*
 * Edits the option texts of a new vote in a vertical container of up to twelve rows, each with an
 * EditText and a clear icon, followed by an add button. Rows come from the add button, from Enter
 * in the last row, or from setVoteOptions. Each row's EditText is tagged with its 0-based index,
 * which also selects its hint. Adding the twelfth row hides the add button, and nothing in this
 * class removes rows or shows the button again. getVoteOptions reads the trimmed texts back and
 * skips empty rows.
 */
package cn.j.guang.ui.view.post;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class VoteOptsEditView extends LinearLayout {

	private LayoutInflater inflater;

	private LinearLayout optionContainer;
	private LinearLayout addButton;

	/**
	 * Hint suffixes from the default_voteoption_idx string array, keyed by row index; a row's hint
	 * is "选项" plus the entry for its index.
	 */
	private HashMap<Integer, String> defaultHints = new HashMap<Integer, String>();

	public interface OnOptionFocusListener {
		void onOptionFocused();
	}

	public OnOptionFocusListener getOptionFocusChangeListener() {
		return optionFocusListener;
	}

	public void setOptionFocusChangeListener(OnOptionFocusListener optionFocusListener) {
		this.optionFocusListener = optionFocusListener;
	}

	private OnOptionFocusListener optionFocusListener;

	public VoteOptsEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public VoteOptsEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public VoteOptsEditView(Context context) {
		this(context, null);
	}

	/**
	 * Pressing Enter in the last row, while fewer than twelve rows exist, adds an empty row and
	 * focuses it. E.g. with three rows, Enter in the row tagged 2 adds a fourth, while Enter in
	 * row 0 does nothing. Returning false lets the EditText still handle the key.
	 */
	private OnKeyListener optionKeyListener = new OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
				int total = optionContainer.getChildCount();
				if (total < 12) {
					if ((Integer) v.getTag() == total - 1) {
						View addOptionView = addOption("");
						if (addOptionView != null) {
							addOptionView.requestFocus();
							VoteOptsEditView.this.postInvalidate();
						}
					}
				}
			}
			return false;
		}
	};

	/**
	 * Loads the hints, then adds the option container before the add button so the button follows
	 * the rows.
	 */
	private void init() {
		String[] defaultHintStrs = getResources().getStringArray(R.array.default_voteoption_idx);
		for (int i = 0; i < defaultHintStrs.length; i++) {
			defaultHints.put(i, defaultHintStrs[i]);
		}

		inflater = LayoutInflater.from(getContext());
		addButton = (LinearLayout) inflater.inflate(R.layout.vote_opts_add_layout, null);
		LayoutParams addButtonLp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		addButton.setLayoutParams(addButtonLp);
		addButton.setOnClickListener(addClickListener);
		optionContainer = new LinearLayout(this.getContext());
		optionContainer.setOrientation(LinearLayout.VERTICAL);
		LayoutParams containerLp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		optionContainer.setLayoutParams(containerLp);
		addView(optionContainer);
		addView(addButton);
	}

	private OnClickListener addClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			View addOptionView = addOption("");
			if (addOptionView != null) {
				addOptionView.requestFocus();
				VoteOptsEditView.this.postInvalidate();
			}
		}
	};

	private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				if (optionFocusListener != null) {
					optionFocusListener.onOptionFocused();
				}
			}
		}
	};

	/**
	 * Appends a row whose index is the current row count and returns it, or returns null once
	 * twelve rows exist. Adding the twelfth row disables and hides the add button.
	 */
	public View addOption(String defaultText) {
		int total = optionContainer.getChildCount();
		if (total >= 12) {
			return null;
		}

		View optionView = createOptionView(defaultText, total);
		optionContainer.addView(optionView);
		if (++total >= 12) {
			addButton.setEnabled(false);
			addButton.setClickable(false);
			addButton.setVisibility(View.GONE);
		}

		return optionView;
	}

	/**
	 * Adds one row per entry after any existing rows, padding so that at least two are added. An
	 * empty list becomes two blank rows, and a one-item list gets a blank entry appended to the
	 * caller's own list.
	 */
	public void setVoteOptions(ArrayList<String> options) {
		if (StringFormatUtils.isListEmpty(options)) {
			options = new ArrayList<String>();
			options.add("");
			options.add("");
		} else if (options.size() == 1) {
			options.add("");
		}

		for (int i = 0; i < options.size(); i++) {
			addOption(options.get(i));
		}
		postInvalidate();
	}

	/**
	 * Returns null only if the container was never created. Blank rows are left out, so the result
	 * can be shorter than the row count.
	 */
	public ArrayList<String> getVoteOptions() {
		if (optionContainer == null) return null;
		ArrayList<String> results = new ArrayList<String>();

		int total = optionContainer.getChildCount();
		for (int i = 0; i < total; i++) {

			EditText optionText = (EditText) optionContainer.getChildAt(i).findViewById(R.id.vote_opt_et);
			String text = optionText.getText().toString().trim();

			if (!TextUtils.isEmpty(text)) {
				results.add(text);
			}
		}
		return results;

	}

	/**
	 * Empties the text of every row but keeps the rows, so the row count and the add button's
	 * state are unchanged.
	 */
	public void clearOptions() {
		if (optionContainer == null) return;
		int total = optionContainer.getChildCount();

		for (int i = 0; i < total; i++) {
			EditText optionText = (EditText) optionContainer.getChildAt(i).findViewById(R.id.vote_opt_et);
			optionText.setText("");
		}
	}

	/**
	 * idx is the row's position; it becomes the tag that the Enter handler compares and the key
	 * for the hint.
	 */
	private View createOptionView(String defaultText, int idx) {
		Context context = getContext();
		View optionView = LayoutInflater.from(context).inflate(R.layout.vote_opt_edit_layout, null);
		LayoutParams optionViewLp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		optionViewLp.setMargins(0, 0, 0, ActivityUtils.dipToPx(context, 10.0F));
		optionView.setLayoutParams(optionViewLp);

		final EditText editText = (EditText) optionView.findViewById(R.id.vote_opt_et);
		final ImageView clearButton = (ImageView) optionView.findViewById(R.id.vote_opt_clear_ic);

		final String hint = "选项" + defaultHints.get(idx);
		editText.setHint(hint);

		editText.setTag(idx); // tag contains the position
		editText.setOnKeyListener(optionKeyListener);

		// While an empty row has focus its hint is cleared, and the hint comes back when the row
		// loses focus still empty.
		editText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && editText.getText().length() == 0) {
					editText.setHint("");
				} else if (!hasFocus && editText.getText().length() == 0) {
					editText.setHint(hint);
				}

				if (hasFocus) {
					if (optionFocusListener != null) {
						optionFocusListener.onOptionFocused();
					}
				}
			}
		});

		editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Shows the clear icon only while there is text; when the text becomes empty, the hint
			// follows the same focus rule.
			@Override
			public void afterTextChanged(Editable s) {
				if (editText.getText().length() > 0) {
					clearButton.setVisibility(VISIBLE);
				} else {
					clearButton.setVisibility(GONE);
					if (editText.isFocused()) {
						editText.setHint("");
					} else {
						editText.setHint(hint);
					}
				}
			}
		});

		clearButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				editText.setText("");
			}
		});

		// The text is set after the watcher is attached, so a row created with text starts with
		// its clear icon visible.
		if (!TextUtils.isEmpty(defaultText)) {
			editText.setText(defaultText);
		}
		return optionView;
	}
}
