/*
 * Loads the frost mist shader program while shaders are being registered and keeps the resulting
 * instance for rendering code to fetch through get().
 */
package com.dalbenia.edenpower.impl.spellport;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.logging.LogUtils;

import java.io.IOException;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public final class FrostMistShaders {
	private FrostMistShaders() {
	}

	private static ShaderInstance shader;

	public static void register(RegisterShadersEvent event) {
		// Cleared first so that a failed reload leaves get() returning null instead of an old
		// program; the callback stores the instance once registration succeeds.
		shader = null;
		try {
			event.registerShader(
					new ShaderInstance(event.getResourceProvider(),
							ResourceLocation.fromNamespaceAndPath("eden_power", "spellport/frost_mist"),
							DefaultVertexFormat.PARTICLE),
					instance -> shader = instance
			);
		} catch (IOException | RuntimeException exception) {
			// A failure is only logged; the next shader registration event tries again.
			LogUtils.getLogger().warn("霜雾程序 spellport/frost_mist 加载失败，跳过对应材质并等待资源重载", exception);
		}
	}

	/**
	 * Returns null before registration or after a failed load, so callers must check.
	 */
	public static ShaderInstance get() {
		return shader;
	}
}
