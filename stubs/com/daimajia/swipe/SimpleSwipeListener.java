// Stand-in for the daimajia AndroidSwipeLayout library: a swipe listener whose calls do nothing until overridden.
package com.daimajia.swipe;

public class SimpleSwipeListener implements SwipeLayout.SwipeListener {
    @Override
    public void b(SwipeLayout layout) { }

    @Override
    public void onUpdate(SwipeLayout layout, int leftEdge, int topEdge) { }
}
