// Stand-in for Iris's WorldRenderingPipeline: only the members this project calls.
package net.irisshaders.iris.pipeline;

public interface WorldRenderingPipeline {
    WorldRenderingPhase getPhase();

    void setPhase(WorldRenderingPhase phase);
}
