// Stand-in for the AlertView dialog library (short names): told which button was pressed (-1 for cancel).
package com.a.a;

public interface e_2 {
    void onItemClick(Object item, int position);
}
