// Stand-in for Minecraft's RenderCall: only the members this project calls.
package com.mojang.blaze3d.pipeline;

public interface RenderCall {
    void execute();
}
