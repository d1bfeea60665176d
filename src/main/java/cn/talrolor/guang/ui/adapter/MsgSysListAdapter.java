/*
 * Shows system and letter messages in a ListView using the holder pattern, one row per
 * SnsMsgSysEntity. Each row shows the sender's avatar, name and level badge, a timestamp,
 * link-enabled text and any attached pictures. Pictures are sized to the screen width from their
 * declared dimensions, or from the decoded image when no height can be computed. Tapping a picture
 * opens a gallery of all the message's pictures at that picture's index.
 */
package cn.talrolor.guang.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.j.guang.DailyNew;
import cn.j.guang.R;
import cn.j.guang.library.util.DensityUtils;
import cn.j.guang.library.util.FileUtils;
import cn.j.guang.library.util.Logger;
import cn.j.guang.ui.activity.GalleryUrlActivity;
import cn.j.guang.ui.view.post.LargeDraweeView;
import cn.jalrevik.guang.utils.ImageLoader;
import cn.jalrevik.guang.utils.RichTextUtils;
import cn.j.hers.business.model.message.SnsMsgSysEntity;
import cn.j.hers.business.model.user.User;

import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.List;

public class MsgSysListAdapter extends BaseAdapter {
	private Context context;
	private List<SnsMsgSysEntity> entities;

	public MsgSysListAdapter(Context context, List<SnsMsgSysEntity> entities) {
		this.context = context;
		this.entities = entities;
	}

	@Override
	public int getCount() {
		// The list must be non-null. It is kept as the reference passed in, so callers change it
		// and then notify the adapter.
		return entities.size();
	}

	@Override
	public Object getItem(int position) {
		return entities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SysMsgHolder holder = null;
		// A new row inflates the layout and caches its views in a holder stored as the tag. A
		// reused row reads the holder back, so everything below must reset any state it sets.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_sns_msg_letter, null);
			holder = new SysMsgHolder();
			holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.type_sns_msg_sys);
			holder.titleText = (TextView) convertView.findViewById(R.id.title_sns_msg_sys);
			holder.timeText = (TextView) convertView.findViewById(R.id.time_sns_msg_sys);
			holder.contentText = (TextView) convertView.findViewById(R.id.content_sns_msg_sys);
			holder.replyButton = (TextView) convertView.findViewById(R.id.replybtn_sns_msg_my);
			holder.levelIcon = (ImageView) convertView.findViewById(R.id.operator_level_icon);
			holder.levelText = (TextView) convertView.findViewById(R.id.operator_level_text);
			holder.picturesLayout = (LinearLayout) convertView.findViewById(R.id.pictures_layout_activity_group_detail);
			convertView.setTag(holder);
		} else {
			holder = (SysMsgHolder) convertView.getTag();
		}
		SnsMsgSysEntity entity = entities.get(position);
		User user = entity.user;
		// Sender id 1 gets a bundled drawable, a fixed title and no level badge. Every other
		// sender shows their avatar URL, nickname and badge.
		if (user.id == 1) {
			ImageLoader.loadImage(holder.avatar, FileUtils.getDrawableUri(R.drawable.ic_letter_sys));
			holder.titleText.setText("\u7ba1\u7406\u5458");
			holder.levelIcon.setVisibility(View.GONE);
			holder.levelText.setVisibility(View.GONE);

		} else {
			ImageLoader.loadImage(holder.avatar, user.headUrl);
			holder.titleText.setText("" + user.nickName);
			holder.levelIcon.setVisibility(View.VISIBLE);
			holder.levelText.setVisibility(View.VISIBLE);
			// Levels 0 to 10 each pick their own icon and label, using three colours for the bands
			// 0–3, 4–7 and 8–10. Any other level matches no case, so the icon, colour and label
			// are not set here.
			switch (user.level) {
			case 0:
				holder.levelIcon.setImageResource(R.drawable.level_0);
				holder.levelText.setTextColor(Color.rgb(150, 184, 79));
				holder.levelText.setText("\u6c11\u5973");
				break;
			case 1:
				holder.levelIcon.setImageResource(R.drawable.level_1);
				holder.levelText.setTextColor(Color.rgb(150, 184, 79));
				holder.levelText.setText("\u79c0\u5973");
				break;
			case 2:
				holder.levelIcon.setImageResource(R.drawable.level_2);
				holder.levelText.setTextColor(Color.rgb(150, 184, 79));
				holder.levelText.setText("\u7b54\u5e94");
				break;
			case 3:
				holder.levelIcon.setImageResource(R.drawable.level_3);
				holder.levelText.setTextColor(Color.rgb(150, 184, 79));
				holder.levelText.setText("\u5e38\u5728");
				break;
			case 4:
				holder.levelIcon.setImageResource(R.drawable.level_4);
				holder.levelText.setTextColor(Color.rgb(81, 208, 243));
				holder.levelText.setText("\u8d35\u4eba");
				break;
			case 5:
				holder.levelIcon.setImageResource(R.drawable.level_5);
				holder.levelText.setTextColor(Color.rgb(81, 208, 243));
				holder.levelText.setText("\u5ad4");
				break;
			case 6:
				holder.levelIcon.setImageResource(R.drawable.level_6);
				holder.levelText.setTextColor(Color.rgb(81, 208, 243));
				holder.levelText.setText("\u4fa7\u5983");
				break;
			case 7:
				holder.levelIcon.setImageResource(R.drawable.level_7);
				holder.levelText.setTextColor(Color.rgb(81, 208, 243));
				holder.levelText.setText("\u5983");
				break;
			case 8:
				holder.levelIcon.setImageResource(R.drawable.level_8);
				holder.levelText.setTextColor(Color.rgb(234, 98, 67));
				holder.levelText.setText("\u8d35\u5983");
				break;
			case 9:
				holder.levelIcon.setImageResource(R.drawable.level_9);
				holder.levelText.setTextColor(Color.rgb(234, 98, 67));
				holder.levelText.setText("\u7687\u8d35\u5983");
				break;
			case 10:
				holder.levelIcon.setImageResource(R.drawable.level_10);
				holder.levelText.setTextColor(Color.rgb(234, 98, 67));
				holder.levelText.setText("\u7687\u540e");
				break;
			}
		}
		holder.timeText.setText("" + entity.dealTimeInfo);
		// Links in the text are turned into spans, and LinkMovementMethod makes them clickable;
		// long clicks on the text are turned off.
		SpannableStringBuilder tmp = new SpannableStringBuilder(entity.contentWithoutPics);
		RichTextUtils.replaceLinks(context, tmp);
		holder.contentText.setText(tmp);
		holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
		holder.contentText.setLongClickable(false);
		if (entity.newPicUrls != null && entity.newPicUrls.size() > 0) {
			// Old picture views are removed first because the holder's layout is reused.
			holder.picturesLayout.removeAllViews();
			// urls collects every picture URL, so a tap opens the gallery at that picture's own
			// index.
			final String[] urls = new String[entity.newPicUrls.size()];
			for (int i = 0; i < entity.newPicUrls.size(); i++) {
				try {
					final String url = entity.newPicUrls.get(i).pic_url;
					// urls[i] is filled before any parsing, so a picture whose size fails to parse
					// still appears in the gallery.
					urls[i] = entity.newPicUrls.get(i).pic_url;
					final LargeDraweeView imageView = new LargeDraweeView(context);
					final int index = i;
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							openGallery(urls, index);
						}
					});
					// A non-numeric size or a zero width throws; the catch prints the stack trace
					// and skips that picture's view.
					int widthBack = Integer.parseInt(entity.newPicUrls.get(i).width);
					int heightBack = Integer.parseInt(entity.newPicUrls.get(i).height);
					Logger.logVerbose(widthBack + "---" + widthBack, "---height---" + heightBack);
					// Width is the screen width minus 40dp. For example, 1080px at density 3 gives
					// 960, and a declared 800x600 picture then gets 960*600/800 = 720. Integer
					// division truncates before rounding.
					int width = DensityUtils.roundToInt(DailyNew.displayMetrics.widthPixels - DailyNew.density * 40.0F);
					int height = DensityUtils.roundToInt(width * heightBack / widthBack);
					LinearLayout.LayoutParams linParams;
					// A zero height, for example from a declared height of 0, uses WRAP_CONTENT so
					// that loadImage sets the height once the image decodes.
					if (height == 0) {
						linParams = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT);
					} else {
						linParams = new LinearLayout.LayoutParams(width, height);
					}
					// The top margin of 20 is in pixels.
					linParams.setMargins(0, 20, 0, 0);
					linParams.gravity = Gravity.CENTER_HORIZONTAL;
					imageView.setLayoutParams(linParams);
					loadImage(imageView, url);
					holder.picturesLayout.addView(imageView);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			holder.picturesLayout.setVisibility(View.VISIBLE);
		} else {
			holder.picturesLayout.setVisibility(View.GONE);
		}
		return convertView;
	}

	private void loadImage(final SimpleDraweeView view, String url) {
		final BaseControllerListener ctrListener = new BaseControllerListener() {

			@Override
			public void onFinalImageSet(String id, Object info, Animatable anim) {

                // 高度自适应时按图片宽高比计算高度
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                // Only WRAP_CONTENT views are resized: the height becomes the width times the
                // decoded height over the decoded width, so 960 wide with a 400x300 image gives
                // 720. Views already sized in getView are left alone.
                if (layoutParams != null && layoutParams.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                    final int imageWidth = layoutParams.width;
                    final com.facebook.imagepipeline.image.ImageInfo imageInfo = (com.facebook.imagepipeline.image.ImageInfo) info;
                    final int imageHeight = imageWidth * imageInfo.getHeight() / imageInfo.getWidth();
                    layoutParams.height = imageHeight;
                    view.setLayoutParams(layoutParams);
                }
			}
		};
		ImageLoader.loadImageWithRequest(url, view, null, ctrListener);
	}

	private void openGallery(String[] urls, int position) {
		// Passes all URLs under urls and the tapped index under item. The cast below requires
		// context to be an Activity for the fade transition.
		Intent intent1 = new Intent(context, GalleryUrlActivity.class);
		intent1.putExtra("urls", urls);
		intent1.putExtra("item", position);
		context.startActivity(intent1);
		((Activity) context).overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Caches a row's views; one instance is stored as each row's tag.
	 */
	private static class SysMsgHolder {
		SimpleDraweeView avatar;
		TextView titleText;
		TextView timeText;
		TextView contentText;
		TextView replyButton;
		ImageView levelIcon;
		TextView levelText;
		LinearLayout picturesLayout;
	}
}
