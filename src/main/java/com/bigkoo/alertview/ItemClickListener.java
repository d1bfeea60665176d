/*
 * Declares a click callback for alerts that takes an object and an int.
 */
package com.bigkoo.alertview;

/**
 * 弹窗点击监听器
 */
public interface ItemClickListener {
	void onItemClick(Object o, int p);
}
