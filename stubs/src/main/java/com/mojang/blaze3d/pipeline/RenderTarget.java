// Stand-in for Minecraft's RenderTarget: only the members this project calls.
// No framebuffer is created, so the GL ids stay at -1.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public int width;
    public int height;
    public int frameBufferId = -1;
    public final boolean useDepth;
    private boolean stencilEnabled;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    public void bindWrite(boolean setViewport) {}
    public int getColorTextureId() { return -1; }
    public int getDepthTextureId() { return -1; }
    public boolean isStencilEnabled() { return stencilEnabled; }
    public void enableStencil() { stencilEnabled = true; }
    public void copyDepthFrom(RenderTarget other) {}
    public void destroyBuffers() {}
    public void setFilterMode(int filterMode) {}
}
