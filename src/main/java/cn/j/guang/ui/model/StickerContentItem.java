/*
 * Sticker part of a multi-part post that keeps an asset path next to its content. Its post and
 * draft values both return the inherited value unchanged, and both draft hooks do nothing.
 */
package cn.j.guang.ui.model;

public class StickerContentItem extends MultiContentItem {

	private String assetPath;

	public StickerContentItem(String content, String assetPath) {
		super(content);
		this.assetPath = assetPath;
	}

	public String getAssetPath() {
		return assetPath;
	}

	@Override
	public String getPostValue() {
		return value;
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
