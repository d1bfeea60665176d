/*
 * Vote-options editor for the post bottom bar: a vertical container of single-line EditTexts, one
 * per option, followed by an add button. setVoteOptions seeds the rows, using two blank hinted
 * rows when the list is empty. The add button appends rows up to eight, and getVoteOptions reads
 * back the trimmed, non-empty texts in row order. Placeholder labels come from the
 * default_voteoption_idx string array, keyed by row position, and focusing any row calls the
 * OptionFocusListener.
 */
package cn.j.guang.ui.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import cn.j.guang.R;
import cn.j.guang.library.util.ActivityUtils;
import cn.jalrevik.guang.utils.StringFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
* 
* @action 发播发帖富文本投票 控件 
*
*/
public class BottombarOptionsLinearLayout extends LinearLayout 
{
	
	private LinearLayout addButton;;
	/**
	 * Maps a 0-based row position to the string array entry used to build that row's placeholder.
	 */
	private HashMap<Integer, String> optionHints = new HashMap<Integer, String>();
	private LayoutInflater inflater;
	private LinearLayout optionContainer;
	private OptionFocusListener optionFocusListener;
	
	public OptionFocusListener getOptionFocusChangeListener()
	{
		return optionFocusListener;
	}
	
	public void setOptionFocusChangeListener(OptionFocusListener listener)
	{
		optionFocusListener = listener;
	}

	public BottombarOptionsLinearLayout(Context context)
	{
		this(context, null);
	}

	public BottombarOptionsLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public BottombarOptionsLinearLayout(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);
		initView();
	}

	private void initView()
	{
		String[] optionsIdx = getResources().getStringArray(R.array.default_voteoption_idx);
		
		for (int i = 0; i < optionsIdx.length; i++)
		{
			optionHints.put(i, optionsIdx[i]);
		}
		inflater = LayoutInflater.from(getContext());

		addButton = (LinearLayout) inflater.inflate(R.layout.bottombar_vote_listitem_addbtn, null);

		LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.BOTTOM;
		addButton.setLayoutParams(params);
		addButton.setOnClickListener(addClickListener);
		optionContainer = new LinearLayout(getContext());
		optionContainer.setOrientation(LinearLayout.VERTICAL);
		optionContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// The container is added first, so new rows always appear above the add button.
		addView(optionContainer);
		addView(addButton);
		setBackgroundColor(ActivityUtils.getColor(getContext(), R.color.white_normal));
	}

	public void setVoteOptions(ArrayList<String> options)
	{
		boolean optionHint = false;
		// Null or empty input becomes two empty strings shown as hints, so a fresh vote starts
		// with two placeholder rows.
		if (StringFormatUtils.isListEmpty(options))
		{
			options = new ArrayList<String>();
			options.add("");
			options.add("");
			optionHint = true;
		}

		addOptions(options, optionHint);
		postInvalidate();
	}

	public void addOptions(ArrayList<String> options, boolean optionHint)
	{
		for (int i = 0; i < options.size(); i++)
		{
			addOption(options.get(i), optionHint);
		}
	}
	
	public EditText addOption()
	{
		return addOption(null);
	}

	public EditText addOption(String optionTxt)
	{
		return addOption(optionTxt,true);
	}

	/**
	 * Empty text is replaced by a placeholder labelled by the row's position, so the third row
	 * uses array entry 2. optionHint decides whether that string becomes a grey hint or real text;
	 * placeholders set as text are returned by getVoteOptions.
	 */
	public EditText addOption(String optionTxt, boolean optionHint) 
	{
		
		if (TextUtils.isEmpty(optionTxt))
		{
			optionTxt = "选项" + optionHints.get(optionContainer.getChildCount());
		}
		EditText createOptionEditText = createOptionEditText();
		if (optionHint)
		{
			createOptionEditText.setHint(optionTxt);
		} else
		{
			createOptionEditText.setText(optionTxt);
		}

		// From the third row on, gravity is cleared on this layout and on its own layout params.
		// The cast requires the parent to supply FrameLayout.LayoutParams, or a ClassCastException
		// follows.
		if (optionContainer.getChildCount() >= 2)
		{
			LinearLayout layout = this;
			layout.setGravity(Gravity.NO_GRAVITY);

			FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
			layoutParams.gravity = Gravity.NO_GRAVITY;
		}

		optionContainer.addView(createOptionEditText);
		return createOptionEditText;
	}

	/**
	 * Rows whose trimmed text is empty are skipped, so hint-only rows add nothing and the list can
	 * be shorter than the row count.
	 */
	public ArrayList<String> getVoteOptions()
	{
		if (null == optionContainer)
		{
			return null;
		}
		ArrayList<String> options = new ArrayList<String>();
		int childCount = optionContainer.getChildCount();
		for (int i = 0; i < childCount; i++)
		{
			EditText et = (EditText) optionContainer.getChildAt(i);
			String optionStr = et.getText().toString().trim();
			if (!TextUtils.isEmpty(optionStr))
			{
				options.add(optionStr);
			}
		}
		return options;
	}
	
	private OnClickListener addClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			int currentCount = optionContainer.getChildCount();
			// The limit of 8 is checked only here; setVoteOptions adds rows without it. Reaching
			// the limit hides and disables the add button, and nothing in this class shows it
			// again.
			final int maxOptionCount = 8;
			if (currentCount < maxOptionCount && optionContainer != null)
			{
				EditText editText = addOption();
				// Focus moves to the new row, which also fires focusChangeListener.
				editText.requestFocus();
				currentCount++;
				if (currentCount >= maxOptionCount)
				{
					addButton.setEnabled(false);
					addButton.setClickable(false);
					addButton.setVisibility(View.GONE);
				}
				postInvalidate();
			}
		}
	};

	private OnFocusChangeListener focusChangeListener = new OnFocusChangeListener()
	{
		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// Only gaining focus is reported; losing focus is ignored.
			if(hasFocus)
			{
				if(optionFocusListener != null)
				{
					optionFocusListener.onOptionFocused();
				}
			}
		}
	};

	private EditText createOptionEditText()
	{

		Context context = getContext();
		EditText editText = new EditText(context);
		// Each row is 45 dp tall with a 5 dp gap below it, centred text at 15 sp, and a single
		// line. An InputFilter caps it at 10 characters, which also cuts longer pasted text.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
				ActivityUtils.dipToPx(context, 45));
		layoutParams.setMargins(0, 0, 0,
				ActivityUtils.dipToPx(context, 5));
		editText.setLayoutParams(layoutParams);
		editText.setBackgroundColor(ActivityUtils.getColor(context,
				R.color.hers_white));
		editText.setGravity(Gravity.CENTER);
		editText.setTextColor(ActivityUtils.getColor(context, R.color.common_font_color));
		editText.setHintTextColor(ActivityUtils.getColor(context,
				R.color.groups_item_per_txt));
		editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		editText.setSingleLine();
		int maxChar = 10;
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxChar) });
		editText.setOnFocusChangeListener(focusChangeListener);

		return editText;
	}
	
	public interface OptionFocusListener
	{
		public void onOptionFocused();
	}
}
