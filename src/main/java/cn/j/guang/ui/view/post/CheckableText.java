/*
 * Radio button whose text grows by 2sp while checked. The base size is read once at construction
 * and converted from pixels to sp by dividing by scaledDensity: 28px at scaledDensity 2 gives
 * 14sp, so checked text is 16sp. A text size set later from outside is overwritten at the next
 * check change.
 */
package cn.j.guang.ui.view.post;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.CompoundButton;
import android.widget.RadioButton;

public class CheckableText extends RadioButton {
	private float normalTextSize;

	public CheckableText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public CheckableText(Context context) {
		super(context);
		init(context);
	}

	private Context context;

	private void init(Context context) {
		this.context = context;
		normalTextSize = getTextSizeSP();
		setSelectedState(isChecked());
		setOnCheckedChangeListener(checkedListener);
	}

	private void setSelectedState(boolean checkStatus) {
		setTextSizeSP(normalTextSize + (checkStatus ? 2 : 0));
	}

	CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {

		@Override public void onCheckedChanged(CompoundButton btn, boolean bl) {
			setSelectedState(bl);
		}
	};

	private float getTextSizeSP() {
		float textSize = getTextSize();
		return textSize / context.getResources().getDisplayMetrics().scaledDensity;
	}

	private void setTextSizeSP(float size) {
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}
}
