package cn.zendador.ui.helper;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * 按宽度限制长度：码位不超过 0xFF 的字符计 1，其余字符计 2
 */
public class CustomInputFilter extends InputFilter.LengthFilter {

	private int maxLength;

	public CustomInputFilter(int max) {
		super(max);
		this.maxLength = max;
	}

	@Override
	public CharSequence filter(CharSequence source, int sourceStart, int sourceEnd,
			Spanned destination, int destinationStart, int destinationEnd) {

		CharSequence destSubStr = destination.subSequence(destinationStart, destinationEnd);
		CharSequence source2 = source.subSequence(sourceStart, sourceEnd);

		int left = this.maxLength - (getCharCount(destination) - getCharCount(destSubStr));
		if (left <= 0) {
			return "";
		} else if (left >= getCharCount(source2)) {
			return null;
		} else {
			int max = sourceStart;
			int count = 0;

			for (int i = 0; i < source2.length(); i++) {
				count += getCharWidth(source2.charAt(i));

				if (count > left) {
					max = sourceStart + i;
					break;
				} else if (count == left) {
					max = sourceStart + i + 1;
					break;
				}
			}

			if (max == sourceStart) {
				return "";
			} else {
				if (Character.isHighSurrogate(source.charAt(max - 1))) {
					if (--max == sourceStart) {
						return "";
					}
				}

				return source.subSequence(sourceStart, max);
			}
		}
	}

	private int getCharCount(CharSequence s) {
		int count = 0;
		for (int i = 0; i < s.length(); i++) {
			count += getCharWidth(s.charAt(i));
		}
		return count;
	}

	private int getCharWidth(char ch) {
		int result;
		if (ch >= '\u0000' && ch <= '\u00FF') {
			result = 1;
		} else {
			result = 2;
		}

		return result;
	}

}
