/*
 * A GridView of stickers that shows a preview popup when an item is long-pressed. The popup then
 * follows the finger across items while it stays down. The long-click listener shows the first
 * popup, sets pressing and stops ancestors from intercepting touches. dispatchTouchEvent then
 * moves the popup on ACTION_MOVE and dismisses it on every other action. Throughout, pressedView,
 * pressing and popupWindow carry state from one touch event to the next. setLayoutFactory must be
 * called first, because showPopup does nothing without a factory.
 */
package cn.j.guang.ui.emotion.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.PopupWindow;

import cn.j.hers.business.sticker.StickerUtils;
import cn.j.hers.business.sticker2.BaseTile;
import cn.j.guang.R;

public class StickerGridView extends GridView {

	/**
	 * Called with the adapter position and tile on the initial long press, and again each time the
	 * drag reaches a different item.
	 */
	public static interface OnStickerPressListener {

		public void onStickerPress(int position, BaseTile item);
	}

	/**
	 * Set in dp and converted to pixels in initAttributes. A styled attribute can then override
	 * it.
	 */
	private float popupOffset = 15;

	private EmotionPopItem layoutFactory;

	private PopupWindow popupWindow;

	private View pressedView;

	private int pressedPosition;

	private boolean pressing;

	private boolean longPressEnabled;

	private OnStickerPressListener pressListener;

	public OnStickerPressListener getStickerPressListener() {
		return pressListener;
	}

	public void setStickerPressListener(OnStickerPressListener pressListener) {
		this.pressListener = pressListener;
	}

	/**
	 * Passing false only clears the flag. A long-click listener that was already attached stays in
	 * place.
	 */
	public void setLongPress(boolean longClick) {
		this.longPressEnabled = longClick;
		if (longClick) {
			setOnItemLongClickListener(longClickListener);
		}
	}

	public StickerGridView(Context context) {
		this(context, null);
	}

	public StickerGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StickerGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The 15 dp default becomes pixels here; for example, a density of 2.0 gives 30 px. That
		// pixel value is the fallback for attribute index 1.
		popupOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, popupOffset, metrics);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.StickerGridView);
		// Falls back to pressing, which is still false at construction.
		longPressEnabled = a.getBoolean(0, pressing);
		popupOffset = a.getDimension(1, popupOffset);
		a.recycle();
		if (longPressEnabled) {
			setOnItemLongClickListener(longClickListener);
		}

	}

	private OnItemLongClickListener longClickListener = new OnItemLongClickListener() {

		// Returning true consumes the long press, so no item click follows it.
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			pressedView = view;
			if (pressedView == null) {
				return true;
			}
			if (getParent() == null) {
				return true;
			}
			// Without this, a scrolling ancestor could take over the drag, and the popup would
			// stop tracking the finger.
			getParent().requestDisallowInterceptTouchEvent(true);
			showPopup(view, position);
			pressing = true;
			if (pressListener != null) {
				// The cast assumes that adapter items are BaseTile. getItemAt returns null when
				// there is no adapter.
				pressListener.onStickerPress(position, (BaseTile) getItemAt(position));
			}
			return true;
		}
	};

	private void dismissPopup() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	private Object getItemAt(int position) {
		return (getAdapter() != null) ? getAdapter().getItem(position) : null;
	}

	public void setLayoutFactory(EmotionPopItem layoutFactory) {
		this.layoutFactory = layoutFactory;
	}

	/**
	 * The previous popup is dismissed first, so at most one preview is showing. The width comes
	 * from getItemHeight and the height from getItemWidth, both converted from dp. For example, an
	 * item 100 px wide with a popup 80 px wide gives offsetX 10. With the item's top at 500, a
	 * height of 100 and an offset of 30, y is 370, so the popup sits above the item.
	 */
	public void showPopup(View view, int position) {
		this.dismissPopup();
		BaseTile item = (BaseTile) getItemAt(position);
		if (layoutFactory != null) {
			int[] screen = new int[2];
			view.getLocationOnScreen(screen);
			ViewGroup layout = layoutFactory.createItemView(getContext(), item);
			popupWindow = new PopupWindow(layout);
			popupWindow.setBackgroundDrawable(null);
			popupWindow.setOutsideTouchable(true);
			// A non-focusable popup leaves the grid receiving the touch stream, so later MOVE and
			// UP events still reach dispatchTouchEvent.
			popupWindow.setFocusable(false);
			int width = StickerUtils.dpToPx(getContext(), layoutFactory.getItemHeight());
			popupWindow.setWidth(width);
			popupWindow.setHeight(StickerUtils.dpToPx(getContext(), layoutFactory.getItemWidth()));
			int offsetX = view.getWidth() / 2 - width / 2;
			int x = screen[0] + offsetX;
			int y = (int) (screen[1] - view.getHeight() - popupOffset);
			popupWindow.showAtLocation(view, Gravity.NO_GRAVITY, x, y);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Multi-touch events are reported as not handled and never reach the grid's own handling.
		if (event.getPointerCount() >= 2) {
			return false;
		}
		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// pointToPosition returns -1 when the finger is between items or outside them. In
				// that case the event gets normal handling.
				pressedPosition = this.pointToPosition((int) event.getX(), (int) event.getY());
				if (pressedPosition == -1) {
					return super.dispatchTouchEvent(event);
				}
				// The child index is the adapter position minus the first visible position. For
				// example, position 12 with item 8 first on screen gives child 3.
				View itemView = getChildAt(pressedPosition - getFirstVisiblePosition());
				// The popup moves only while it is showing after a long press and the finger has
				// reached a different item.
				if (popupWindow != null && popupWindow.isShowing() && itemView != pressedView && pressing) {
					showPopup(itemView, pressedPosition);
					pressedView = itemView;
					if (pressListener != null) {
						pressListener.onStickerPress(pressedPosition, (BaseTile) getItemAt(pressedPosition));
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				// Lifting the finger hands touch interception back to the parent and hides the
				// preview. The event still reaches super below.
				getParent().requestDisallowInterceptTouchEvent(false);
				dismissPopup();
				break;
			// ACTION_CANCEL has no break, so it runs into default. The default case also catches
			// ACTION_DOWN, so each new touch starts with no popup and parent interception allowed.
			case MotionEvent.ACTION_CANCEL:
				getParent().requestDisallowInterceptTouchEvent(false);
				dismissPopup();
			default:
				getParent().requestDisallowInterceptTouchEvent(false);
				dismissPopup();
				break;
		}
		return super.dispatchTouchEvent(event);
	}
}
