/*
 * Four plain view states with no fields: two for visibility and two for enablement.
 */
package cn.j.guang.ui.model;

public enum ViewState {
	VISIBLE(),
	INVISIBLE(),
	ENABLE(),
	DISABLE();

	ViewState(){}
}
