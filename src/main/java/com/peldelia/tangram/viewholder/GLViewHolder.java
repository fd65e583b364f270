package com.peldelia.tangram.viewholder;

import android.opengl.GLSurfaceView;
import android.view.View;

/**
 * Holds the GL view used to render the map.
 */
public interface GLViewHolder {

    /**
     * Listed defaults follow those in GLSurfaceView.
     */
    enum RenderMode {
        /**
         * Constant order follows GLSurfaceView's RENDERMODE_WHEN_DIRTY and
         * RENDERMODE_CONTINUOUSLY. WHEN_DIRTY draws only after requestRender; CONTINUOUSLY redraws
         * every frame.
         */
        RENDER_WHEN_DIRTY,
        RENDER_CONTINUOUSLY
    }

    /**
     * Queue a runnable to be run on the GL rendering thread.
     *
     * @param runnable The runnable to be run on the GL rendering thread.
     * @see android.opengl.GLSurfaceView
     */
    void queueEvent(Runnable runnable);

    /**
     * @return the underlying view
     */
    View getView();

    /**
     * Lifecycle calls forwarded to the view.
     */
    void onResume();
    /**
     * Pair onPause with onResume from the host's lifecycle so the view's rendering state follows
     * the screen.
     */
    void onPause();

    /**
     * Sets the renderer.
     *
     * @param renderer The actual renderer.
     */
    void setRenderer(GLSurfaceView.Renderer renderer);

    /**
     * Called when the view is torn down.
     */
    void onDestroy();

    /**
     * @param renderMode The RenderMode to use.
     */
    void setRenderMode(RenderMode renderMode);
    RenderMode getRenderMode();

    /**
     * Requests a new render pass.
     */
    void requestRender();
}
