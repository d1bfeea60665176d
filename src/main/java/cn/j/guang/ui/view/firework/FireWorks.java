/*
 * Draws up to 20 fireworks at once and keeps redrawing every frame while any remain. Each Firework
 * removes itself through onFinished when its fade animation ends.
 */
package cn.j.guang.ui.view.firework;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

public class FireWorks extends View implements Firework.FireworkListener{

    private ArrayList<Firework> fireworks = new ArrayList<>();

    public FireWorks(Context context) {
        super(context);
    }

    public FireWorks(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FireWorks(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void addFirework(Firework firework) {
        if (fireworks.size() < 20) {
            fireworks.add(firework);
            firework.start();
            // Only the first addition needs an invalidate, since draw re-invalidates itself while
            // the list is non-empty. Additions past 20 are dropped without being started.
            if (fireworks.size() == 1) invalidate();
        }
    }

    public void launch() {
        FireworkParticle fireworkParticle = FireworkFactory.createFirework(this);
        addFirework(new Firework(fireworkParticle, this));
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        for (int i = 0; i < fireworks.size(); i++) {
            fireworks.get(i).draw(canvas);
        }
        // Stopping invalidation once the list is empty ends the frame loop until the next
        // addFirework.
        if (fireworks.size() > 0) {
            invalidate();
        }
    }

    @Override
    public void onFinished(Firework firework) {
        fireworks.remove(firework);
    }
}
