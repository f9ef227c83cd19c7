// Stand-in for Iris's PipelineManager: only the members this project calls.
package net.irisshaders.iris.pipeline;

public final class PipelineManager {
    /** The shader pack's pipeline; none is built without a pack. */
    private WorldRenderingPipeline pipeline;

    public WorldRenderingPipeline getPipelineNullable() {
        return pipeline;
    }
}
