// Stand-in for Sodium's BuilderTaskOutput: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile;

import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;

public abstract class BuilderTaskOutput {
    public final RenderSection render;
    public final int submitTime;

    protected BuilderTaskOutput(RenderSection render, int submitTime) {
        this.render = render;
        this.submitTime = submitTime;
    }

    public void destroy() {
    }
}
