/*
 * Tracks one frame of world-effect submission and decides, by object identity, which sources may
 * submit. begin and end nest by counter, and only the outermost pair resets state. beginView and
 * endView track camera views nested inside, and enterEntity and leaveEntity save and restore the
 * entity being rendered. A claim succeeds at most once per source or stage per frame, and only at
 * depth one, while still accepting, for the same level and camera, outside shadow passes.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import java.util.IdentityHashMap;

/** Submission-owned, one-frame scope. Reentrant only for the same world extraction. */
public final class EffectFrameScope {
    /**
     * These are identity maps, so two equal but distinct sources are claimed separately.
     */
    private final IdentityHashMap<Object, Boolean> submitted = new IdentityHashMap<>();
    private final IdentityHashMap<Object, Boolean> stages = new IdentityHashMap<>();
    private Object level;
    private Object camera;
    private Object entity;
    private int depth;
    private int viewDepth;
    private boolean mainWorldView;
    private boolean accepting;

    public void begin(Object level, Object camera, boolean mainView) {
        // A nested begin only raises the depth; its arguments are ignored.
        if (depth++ != 0) {
            return;
        }
        submitted.clear();
        stages.clear();
        this.level = level;
        this.camera = camera;
        entity = null;
        // Submissions stay closed for the whole frame when this is not the main view or when
        // either argument is null.
        accepting = mainView && level != null && camera != null;
    }

    public boolean active() {
        return depth != 0;
    }

    public boolean matches(Object level, Object camera) {
        // A nested begin (depth 2) makes every claim fail until the matching end brings depth back
        // to 1.
        return depth == 1
                && accepting
                && this.level == level
                && this.camera == camera
                && (viewDepth == 0 || viewDepth == 1 && mainWorldView);
    }

    public void beginView(Object camera) {
        // Only the outermost view decides whether it uses the frame's camera.
        if (viewDepth++ == 0) {
            mainWorldView = this.camera == camera;
        }
    }

    public void endView() {
        // The count is clamped so an unmatched endView cannot drive it negative.
        if (viewDepth > 0) {
            viewDepth--;
        }
        if (viewDepth == 0) {
            mainWorldView = false;
        }
    }

    /**
     * Returns the previously current entity, which the caller passes back to leaveEntity to
     * restore it.
     */
    public Object enterEntity(Object entity) {
        Object previous = this.entity;
        this.entity = entity;
        return previous;
    }

    public void leaveEntity(Object previous) {
        entity = previous;
    }

    public boolean claimEntity(Object level, Object camera, Object source, boolean shadow) {
        // Also requires exactly one open view and that the source is the entity currently being
        // rendered.
        return viewDepth == 1 && entity == source && claimWorld(level, camera, source, shadow);
    }

    public boolean claimWorld(Object level, Object camera, Object source, boolean shadow) {
        return !shadow
                && source != null
                && matches(level, camera)
                && submitted.put(source, Boolean.TRUE) == null;
    }

    public boolean claimStage(Object level, Object camera, Object stage, boolean shadow) {
        return !shadow
                && stage != null
                && matches(level, camera)
                && stages.put(stage, Boolean.TRUE) == null;
    }

    public void closeSubmissions() {
        // Later claims fail until the next outermost begin, while depth and views stay unchanged.
        accepting = false;
    }

    public boolean end() {
        // Returns true, after resetting all state, only when the outermost scope closes or when no
        // scope was open.
        if (depth > 1) {
            depth--;
            return false;
        }
        clear();
        return true;
    }

    public void clear() {
        submitted.clear();
        stages.clear();
        entity = null;
        camera = null;
        level = null;
        viewDepth = 0;
        depth = 0;
        mainWorldView = false;
        accepting = false;
    }
}
