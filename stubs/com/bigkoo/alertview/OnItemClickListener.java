// Stand-in for the bigkoo AlertView library: told which button of the dialog was pressed (-1 for cancel).
package com.bigkoo.alertview;

public interface OnItemClickListener {
    void onItemClick(Object item, int position);
}
