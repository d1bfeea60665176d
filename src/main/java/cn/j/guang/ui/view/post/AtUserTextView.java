/*
 * Displays text in which mentions are written as [at_user id=N]name[/at_user] markup, and turns
 * each one into a clickable span that shows only the name. Every setText passes through
 * applyAtSpans. For example, "hi [at_user id=5]Ann[/at_user]" is shown as "hi Ann" with a span
 * over "Ann".
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.j.guang.R;
import cn.j.guang.text.LinkDraweeTextView;
import cn.zendador.ui.helper.AtClickHelper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AtUserTextView extends EmojiTextView {

	private AtClickHelper.OnAtClickListener atClickListener;
	private Context context;

	public AtUserTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public AtUserTextView(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * A span captures the listener when setText builds it, so set the listener before the text.
	 * The movement method is what routes touches to the spans.
	 */
	public void setOnAtClickListener(AtClickHelper.OnAtClickListener atClickListener) {
		this.atClickListener = atClickListener;
		setMovementMethod(LinkDraweeTextView.LinkMovement.getInstance());
		setLongClickable(false);
	}

	@Override public void setText(CharSequence text, TextView.BufferType type) {
		super.setText(applyAtSpans(text), type);
	}

	// 高亮设置
	private boolean highlight = true;

	public void setHighLight(boolean set) {
		highlight = set;
	}

	private SpannableStringBuilder applyAtSpans(CharSequence editable) {
		int textColor = getSpanColor();
		SpannableStringBuilder spans = new SpannableStringBuilder(editable);
		Pattern pattern = Pattern.compile("\\[at_user id=(\\d*)\\]([^\\]]*)\\[/at_user\\]");
		Matcher matcher = pattern.matcher(editable);
		// This first pass only marks each tag. Replacing text here would shift the positions of
		// later matches, which are found in the unchanged original.
		while(matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			long uid;
			try {
				// An empty id fails to parse, and that tag stays as literal text.
				uid = Long.parseLong(matcher.group(1));
			}
			catch(NumberFormatException e) {
				continue;
			}
			String name = matcher.group(2);
			AtClickHelper span = new AtClickHelper(getContext(), uid, name, textColor, atClickListener);
			spans.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if(matcher.groupCount() > 0) {
			int len = editable.length();
			AtClickHelper[] toBeReplacedSpan = spans.getSpans(0, len, AtClickHelper.class);
			// The builder moves span bounds as earlier tags shrink, so each span's current range
			// is read just before it is replaced.
			for(AtClickHelper span : toBeReplacedSpan) {
				int start = spans.getSpanStart(span);
				int end = spans.getSpanEnd(span);
				String toReplace = span.getName();
				spans.replace(start, end, toReplace);
				spans.setSpan(span, start, start + toReplace.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spans;

	}

	private int getSpanColor() {
		int textColor;
		// setHighLight only affects spans built by later setText calls.
		if(highlight) {
			textColor = context.getResources().getColor(R.color.color_9D7A5E);
		}
		else {
			textColor = getCurrentTextColor();
		}
		return textColor;
	}

}
