/*
 * Public wrapper that owns a single GlintPass. draw forwards the stage event, entries and RGB
 * colour to that pass, and close closes the pass.
 */
package com.dalbenia.edenlib.api.client.render;

import com.dalbenia.edenlib.impl.client.render.GlintPass;

import java.util.List;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** 批量绘制方块模型闪光层的客户端工具。 */
public final class BlockModelGlintRenderer implements AutoCloseable {
    private final GlintPass pass = new GlintPass();

    public void draw(RenderLevelStageEvent event, List<BlockGlintEntry> entries, int rgb) {
        pass.draw(event, entries, rgb);
    }

    @Override
    public void close() {
        pass.close();
    }
}
