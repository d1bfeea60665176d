/*
 * A single-method callback that hands over one result as an untyped Object.
 */
package com.elririo.ui;

public interface ResultCallback {

	void onResult(Object data);
}
