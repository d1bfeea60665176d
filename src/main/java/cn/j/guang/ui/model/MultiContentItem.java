package cn.j.guang.ui.model;

/**
 * One part of a post's content (text, image or sticker): value is its raw content; the post value
 * is what is sent, the draft value what a draft keeps.
 */
public abstract class MultiContentItem {

	public String value;

	public MultiContentItem(String value) {
		this.value = value;
	}

	public abstract String getPostValue();

	public abstract String getDraftValue();

	public abstract void onClearDraft();

	public abstract void onSaveDraft();
}
