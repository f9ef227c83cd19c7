// Stand-in for Iris's Iris: only the members this project calls.
package net.irisshaders.iris;

import net.irisshaders.iris.pipeline.PipelineManager;

public final class Iris {
    private static final PipelineManager PIPELINE_MANAGER = new PipelineManager();

    private Iris() {
    }

    public static PipelineManager getPipelineManager() {
        return PIPELINE_MANAGER;
    }

    /** A pack is in use once it has built its pipeline. */
    public static boolean isPackInUseQuick() {
        return PIPELINE_MANAGER.getPipelineNullable() != null;
    }
}
