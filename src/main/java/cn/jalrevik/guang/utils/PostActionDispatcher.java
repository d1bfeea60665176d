/*
 * Keeps one process-wide list of post views, each held at most once, guarded by the instance lock
 * so any thread can register or unregister.
 */
package cn.jalrevik.guang.utils;

import cn.j.hers.business.presenter.post.view.PostActionView;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the post screens that are in front (registered on resume, unregistered on pause), so a
 * post action finishing in the background can reach the screen now shown.
 */
public class PostActionDispatcher {

    private static final PostActionDispatcher INSTANCE = new PostActionDispatcher();
    /**
     * Holds strong references until unregister is called, so every register needs a matching
     * unregister for the screen to be let go.
     */
    private final List<PostActionView> views = new ArrayList<>();

    public static PostActionDispatcher getInstance() {
        return INSTANCE;
    }

    public synchronized void register(PostActionView view) {
        if (!views.contains(view)) {
            views.add(view);
        }
    }

    public synchronized void unregister(PostActionView view) {
        views.remove(view);
    }
}
