/*
 * An image view that logs errors thrown while drawing instead of letting them crash the app.
 */
package cn.j.guang.ui.view.ad;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import cn.j.guang.library.util.Logger;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 解决 java.lang.IllegalArgumentException: Cannot
 * draw recycled bitmaps bug
 * 
 */
public class SplashADImageView extends SimpleDraweeView
{

	public SplashADImageView(Context context)
	{
		super(context);
	}

	public SplashADImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SplashADImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
    protected void onDraw(Canvas canvas)
	{
		// Any exception from the parent draw is caught, not only the recycled-bitmap one, so the
		// frame goes on without this view and the same fixed message is logged whatever went
		// wrong.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {
			Logger.logVerbose("SplashADImageView",
					"java.lang.IllegalArgumentException: Cannot draw recycled bitmaps");
		}
	}

}
