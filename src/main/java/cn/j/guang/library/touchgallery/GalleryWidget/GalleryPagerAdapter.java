/*
 * Holds only the page-change listener interface; the private constructor keeps the class from
 * being instantiated.
 */
package cn.j.guang.library.touchgallery.GalleryWidget;

/**
 * Callbacks of the photo gallery pagers.
 */
public final class GalleryPagerAdapter {

    private GalleryPagerAdapter() {
    }

    /** Told each time another page becomes the current one. */
    public interface OnPageChangedListener {
        void onPageChanged(int position);
    }
}
