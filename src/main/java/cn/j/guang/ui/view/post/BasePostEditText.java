/*
 * Editor for post text with mention support. A freshly typed '@' notifies the AtListener, and
 * insertAtUser then swaps that '@' for a placeholder span. setPostContent turns [at_user
 * id=N]name[/at_user] markup into the same spans, and getPostText serialises the result through
 * RichTextUtils. With clipboard monitoring on, a paste appends the clipboard text at the end and
 * re-applies emotion spans, and isPasting reports true while that text is written.
 */
package cn.j.guang.ui.view.post;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import cn.j.guang.ui.model.TextContentItem;
import cn.j.guang.ui.emotion.view.EmotionSpans;
import cn.zendador.ui.helper.TextPlaceholderSpan;
import cn.jalrevik.guang.utils.RichTextUtils;
import cn.j.hers.business.model.user.User;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BasePostEditText extends EditText {

	private Context context;
	private AtListener atListener;
	private long lastAtTime;

	public BasePostEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	private boolean clipboardMonitorEnabled;
	public void setEnableClipbordMonitor(boolean set){
		clipboardMonitorEnabled = set;
	}

	public BasePostEditText(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {
		this.context = context;
		// Starting the clock at creation means an '@' typed within 1.5 seconds of construction is
		// ignored too.
		lastAtTime = System.currentTimeMillis();
		addTextChangedListener(textWatcher);

	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			// before 0 and count 1 means exactly one character was inserted, so typing '@'
			// qualifies but inserting longer text that contains it does not.
			if(before == 0 && count == 1 && s.charAt(start) == '@') {
				long time = System.currentTimeMillis();
				// Calls closer than 1500 ms are dropped without moving lastAtTime. An '@' at 1000
				// ms fires, one at 2000 ms is dropped, and one at 2600 ms fires.
				if(time - lastAtTime < 1500) { return; }
				lastAtTime = time;
				if(atListener != null) {
					atListener.onAt();
				}
			}
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override public void afterTextChanged(Editable s) {

		}
	};

	public void setAtListener(AtListener atListener) {
		this.atListener = atListener;
	}

	public void insertAtUser(User user) {
		// Only the character just before the cursor is checked. Nothing changes if the cursor is
		// at 0, that character isn't '@', or user is null.
		int cursorIndex = getSelectionStart();
		if(cursorIndex > 0) {
			cursorIndex--;
			Editable editable = getText();
			char at = editable.charAt(cursorIndex);
			if(at == '@' && user != null) {
				String name = User.getAtString(user.nickName);
				TextPlaceholderSpan span = createMentionSpan(user.id, name);
				editable.replace(cursorIndex, cursorIndex + 1, name);
				editable.setSpan(span, cursorIndex, cursorIndex + name.length() - 1,
					Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	public void setPostContent(Editable editable) {
		setText(applyAtSpans(editable), BufferType.EDITABLE);
	}

	public void setPostContent(TextContentItem content) {
		Editable editable = applyAtSpans(content.editable);
		// The item's plain value is overwritten with the converted text, so it no longer holds the
		// markup.
		content.value = editable.toString();
		setText(editable, BufferType.EDITABLE);
	}

	private TextPlaceholderSpan createMentionSpan(long key, String name) {
		return new TextPlaceholderSpan(getContext(), key, name, getTextSize());
	}

	/**
	 * Changes the given Editable in place and returns that same object.
	 */
	private Editable applyAtSpans(Editable editable) {
		Pattern pattern = Pattern.compile("\\[at_user id=(\\d*)\\]([^\\]]*)\\[/at_user\\]");
		Matcher matcher = pattern.matcher(editable);
		while(matcher.find()) {
			int start = matcher.start();
			int end = matcher.end();
			long uid;
			try {
				uid = Long.parseLong(matcher.group(1));
			} catch(NumberFormatException e) {
				continue;
			}
			String name = matcher.group(2);
			TextPlaceholderSpan span = createMentionSpan(uid, name);
			editable.setSpan(span, start, end, Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if(matcher.groupCount() > 0) {
			int len = editable.length();
			TextPlaceholderSpan[] toBeReplacedSpan = editable.getSpans(0, len,
				TextPlaceholderSpan.class);
			for(TextPlaceholderSpan span : toBeReplacedSpan) {
				int start = editable.getSpanStart(span);
				int end = editable.getSpanEnd(span);
				String toReplace = span.getName();
				// replace span range.
				if(end < editable.length() && editable.charAt(end) == ' ') {
					end += 1;
				}
				editable.replace(start, end, toReplace);
				editable.setSpan(span, start, start + toReplace.length() - 1,
					Editable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return editable;
	}

	public String getPostText() {
		return RichTextUtils.editableToString(getText());
	}

	public boolean hasMentionSpans() {
		Editable text = getText();
		TextPlaceholderSpan[] spans = text.getSpans(0, text.toString().length(), TextPlaceholderSpan.class);
		return spans != null && spans.length > 0;
	}

	@Override public boolean onTextContextMenuItem(int id) {
		// Only paste is intercepted, and only after setEnableClipbordMonitor(true). Other actions,
		// and a clip with no items, fall through to the default handling.
		if(id == android.R.id.paste && this.getContext() != null && clipboardMonitorEnabled) {
			ClipboardManager clipboardManager = (ClipboardManager) this.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clipData = clipboardManager.getPrimaryClip();

			if(clipData != null) {
				int itemCount = clipData.getItemCount();
				if(itemCount > 0) {
					CharSequence clipText = null;
					// Only the last clip item is used. An item without text pastes nothing, yet it
					// still replaces the default paste.
					ClipData.Item lastItemInClipboard = clipData.getItemAt(itemCount - 1);
					if(lastItemInClipboard != null && lastItemInClipboard.getText() != null) {
						clipText = lastItemInClipboard.getText();
					}
					else {
						clipText = "";
					}

					Editable editable = this.getText();
					if(editable == null) {
						editable = Editable.Factory.getInstance().newEditable(clipText);
					}
					else {
						// The clip goes to the end of the text whatever the cursor or selection,
						// and the cursor then moves to the end.
						editable = editable.append(clipText);
					}

					if(editable != null) {
						int selection = editable.length();
						pasting = true;
						setText(EmotionSpans.applyEmotionSpansInRange(editable, 0, selection));
						setSelection(selection);
						pasting = false;
					}
					// Returning true stops the default paste from inserting the text a second
					// time.
					return true;
				}
			}
		}
		return super.onTextContextMenuItem(id);
	};

	private boolean pasting;

	/** True while a paste is being written into the text. */
	public boolean isPasting() {
		return pasting;
	}

	public interface AtListener {
		void onAt();
	}

}
