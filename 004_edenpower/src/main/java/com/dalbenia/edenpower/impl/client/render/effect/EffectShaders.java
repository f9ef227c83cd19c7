/*
 * Loads the effect colour and particle shaders during shader registration and keeps each in a
 * static slot. The same event is then handed on to the other effect shader registrations.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import com.dalbenia.edenpower.impl.client.particle.EarthShockSparkRenderType;
import com.dalbenia.edenpower.impl.client.particle.FrostMistShaders;
import com.dalbenia.edenpower.impl.spellport.MinghaiStormShaders;

import java.io.IOException;
import java.util.function.Consumer;

import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

public final class EffectShaders {
   private static ShaderInstance color;
   private static ShaderInstance particle;

   public static void register(RegisterShadersEvent event) {
      // Both slots are cleared first, so a shader that fails to load on a reload stays null
      // instead of keeping the previous instance.
      color = null;
      particle = null;
      load(event, "effect_color", DefaultVertexFormat.POSITION_COLOR, loaded -> color = loaded);
      load(event, "effect_particle", DefaultVertexFormat.PARTICLE, loaded -> particle = loaded);
      EarthShockSparkRenderType.register(event);
      FrostMistShaders.register(event);
      com.dalbenia.edenpower.impl.spellport.FrostMistShaders.register(event);
      MinghaiStormShaders.register(event);
   }

   /**
    * The saved callback runs only if registration succeeds. An IO or runtime failure is logged
    * with the shader name, and that slot stays null.
    */
   private static void load(RegisterShadersEvent event, String name, VertexFormat format, Consumer<ShaderInstance> saved) {
      try {
         event.registerShader(
            new ShaderInstance(event.getResourceProvider(), ResourceLocation.fromNamespaceAndPath("eden_power", name), format), saved
         );
      } catch (IOException | RuntimeException exception) {
         LogUtils.getLogger().warn("特效程序 {} 加载失败，跳过对应材质并等待资源重载", name, exception);
      }
   }

   /**
    * Null until registration succeeds, so callers must handle a missing shader.
    */
   public static ShaderInstance color() {
      return color;
   }

   public static ShaderInstance particle() {
      return particle;
   }

   private EffectShaders() {
   }
}
