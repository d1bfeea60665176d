/*
 * Image span that draws a user's name as text in a fixed colour instead of a bitmap, so the name
 * can sit in text as one unit. The constructor builds the drawable at once from the name and text
 * size, and getDrawable returns that same instance each time. getUserTag turns the stored id and
 * name into a mention tag through User.
 */
package cn.zendador.ui.helper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import cn.j.guang.R;
import cn.j.guang.ui.view.image.CachedDrawableSpan;
import cn.j.hers.business.model.user.User;

public class TextPlaceholderSpan extends CachedDrawableSpan {

	private Context context;
	private long userId;
	private String name;
	private Drawable drawable;
	private float textSize;

	public TextPlaceholderSpan(Context context, long userId, String name, float textSize) {
		super(null);
		this.context = context;
		this.userId = userId;
		this.name = name;
		this.textSize = textSize;
		initDrawable();
	}

	private void initDrawable() {
		Resources res = context.getResources();
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(res.getColor(R.color.color_9D7A5E));
		paint.setTextSize(textSize);
		paint.setDither(true);
		paint.setFilterBitmap(true);

		final Rect rect = new Rect();
		// Drops the last character of name before drawing, e.g. "abc" draws "ab"; an empty name
		// makes substring throw.
		String temp = name.substring(0, name.length() - 1);
		paint.getTextBounds(temp, 0, temp.length(), rect);

		int width = rect.right - rect.left;
		int height = rect.bottom - rect.top;
		// The baseline is the measured text height minus 8 pixels, e.g. text 30 px tall is drawn
		// at y 22.
		final int y = height - 8;
		final String tmp = temp;

		drawable = new Drawable() {
            @Override
            public void draw(Canvas c) {
                c.drawColor(Color.TRANSPARENT);
                c.drawText(tmp, 0, y, paint);
            }

            @Override
            public void setAlpha(int alpha) {}

            @Override
            public void setColorFilter(ColorFilter colorFilter) {}

            @Override
            public int getOpacity() {
                return 0;
            }
        };
		// The drawable's size equals the measured bounds of the drawn text.
		drawable.setBounds(0, 0, width, height);
	}

	@Override
	public Drawable getDrawable() {
		return drawable;
	}

	public String getUserTag() {
		return User.buildAtUserTag(userId, name);
	}

	public String getName() {
		return name;
	}
}
