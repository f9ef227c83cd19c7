// Stand-in for NeoForge's GlStateBackup: only the members this project calls.
package net.neoforged.neoforge.client;

/** Where RenderSystem saves the GL state; nothing is drawn here, so it holds nothing. */
public class GlStateBackup {
}
