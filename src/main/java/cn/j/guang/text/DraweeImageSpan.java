/*
 * Wraps a Fresco DraweeHolder in a DynamicDrawableSpan. The constructor builds the hierarchy and a
 * controller for the URL. getDrawable hands the text layout the holder's top-level drawable, sized
 * to width and height. attachToView and detach pair the holder's onAttach and onDetach with the
 * drawable's invalidation callback.
 */
package cn.j.guang.text;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;
import android.view.View;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.view.DraweeHolder;

/**
 * An image in text loaded from a URL through Fresco. It loads and redraws only while attached to
 * the view that shows it (attachToView / detach); until then the placeholder, if any, is drawn.
 */
public class DraweeImageSpan extends DynamicDrawableSpan {

    private final DraweeHolder<GenericDraweeHierarchy> holder;
    /**
     * Size of the drawn image: taken from the placeholder's bounds, else 0 x 0 until setSize is
     * called.
     */
    private int width, height;

    public DraweeImageSpan(Context context, String url, Drawable placeholder) {
        super(ALIGN_BOTTOM);
        GenericDraweeHierarchyBuilder builder = new GenericDraweeHierarchyBuilder(context.getResources());
        if (placeholder != null) {
            builder.setPlaceholderImage(placeholder);
            // Reads the bounds the placeholder already has, so a placeholder without bounds gives
            // a size of 0 x 0.
            width = placeholder.getBounds().width();
            height = placeholder.getBounds().height();
        }
        holder = DraweeHolder.create(builder.build(), context);
        holder.setController(Fresco.newDraweeControllerBuilder().setUri(url).build());
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public Drawable getDrawable() {
        Drawable drawable = holder.getTopLevelDrawable();
        if (drawable != null) {
            // Bounds are reset from width and height on every call.
            drawable.setBounds(0, 0, width, height);
        }
        return drawable;
    }

    /** Starts loading and lets the view redraw when the image arrives. */
    public void attachToView(View view) {
        holder.onAttach();
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // The callback routes the drawable's invalidations to the view, which is how a
            // finished load gets redrawn.
            drawable.setCallback(view);
        }
    }

    public void detach() {
        // The callback is cleared before the holder detaches, so the view stops hearing from a
        // drawable it no longer shows.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            drawable.setCallback(null);
        }
        holder.onDetach();
    }
}
