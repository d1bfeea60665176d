/*
 * Text part of a multi-part post. The draft value is the inherited string value, but the post
 * value is read from the separate editable field, so text held in editable and text added through
 * append are kept apart.
 */
package cn.j.guang.ui.model;

import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import cn.jalrevik.guang.utils.RichTextUtils;

public class TextContentItem extends MultiContentItem {
	public Editable editable = new SpannableStringBuilder();

	public TextContentItem() {
		this("");
	}

	public TextContentItem(String content) {
		super(content);
	}

	/**
	 * 增加文字
	 */
	public void append(CharSequence content) {
		// Input is appended only when it is non-empty and only when value is already non-null.
		if (TextUtils.isEmpty(content)) {
			return;
		}

		if (value != null) {
			value = value + content;
		}
	}

	public boolean isEmpty() {
		return TextUtils.isEmpty(value);
	}

	@Override
	public String getPostValue() {
		// 读取editable中的值
		return RichTextUtils.editableToString(editable);
	}

	@Override
	public String getDraftValue() {
		return value;
	}

	@Override
	public void onClearDraft() {

	}

	@Override
	public void onSaveDraft() {

	}
}
