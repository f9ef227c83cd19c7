/*
 * Captures the current OpenGL and RenderSystem state when constructed and puts it back in close(),
 * so an effect stage can change framebuffers, textures, blending, shaders and buffers inside a
 * try-with-resources block. The static helpers set up each stage. bindMain binds the main target
 * and checks its depth attachment, and blend builds every batch's depth and blend state.
 * prepareNativeDepth and nativeDepthAvailable decide whether the bound depth can be tested
 * against. One static flag limits the depth warning to a single log until resetNativeWarning
 * clears it.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.logging.LogUtils;

import java.nio.ByteBuffer;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.GlStateBackup;

import org.joml.Matrix4f;
import org.lwjgl.opengl.ARBDrawBuffersBlend;
import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL40;
import org.lwjgl.opengl.GLCapabilities;
import org.lwjgl.system.MemoryStack;

/** 特效阶段 GL 状态与绑定安全边界。 */
public final class EffectRenderState implements AutoCloseable {
   /** NeoForge GL 状态备份。 */
   private final GlStateBackup state = new GlStateBackup();
   /**
    * These initializers run before the constructor body, so each query reads the state as it was
    * on entry. In particular, the active texture unit is recorded before the constructor's loop
    * switches units.
    */
   private final int drawFramebuffer = GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING);
   private final int readFramebuffer = GL11.glGetInteger(GL30.GL_READ_FRAMEBUFFER_BINDING);
   private final int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
   private final int program = GL11.glGetInteger(GL20.GL_CURRENT_PROGRAM);
   private final int vertexArray = GL11.glGetInteger(GL30.GL_VERTEX_ARRAY_BINDING);
   private final int arrayBuffer = GL11.glGetInteger(GL15.GL_ARRAY_BUFFER_BINDING);
   private final int blendRgb = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_RGB);
   private final int blendAlpha = GL11.glGetInteger(GL20.GL_BLEND_EQUATION_ALPHA);
   private final int[] viewport = new int[4];
   /**
    * Three entries, one per texture unit 0 to 2. shaderTextures holds the RenderSystem
    * shader-texture slots, and boundTextures holds the actual 2D binding on each unit.
    */
   private final int[] shaderTextures = new int[3];
   private final int[] boundTextures = new int[3];
   private final float[] color = RenderSystem.getShaderColor().clone();
   private final ShaderInstance previousShader = RenderSystem.getShader();
   private final Matrix4f textureMatrix = new Matrix4f(RenderSystem.getTextureMatrix());
   /**
    * Both the RenderSystem line width and the raw GL value are kept, because close() restores each
    * one separately.
    */
   private final float lineWidth = RenderSystem.getShaderLineWidth();
   private final float actualLineWidth = GL11.glGetFloat(GL11.GL_LINE_WIDTH);
   /**
    * Per-draw-buffer blend state. It is null unless the stage was built as native; when present,
    * close() restores each entry.
    */
   private final NativeIndexedBlend[] indexedBlend;
   /**
    * Shared by all instances and set by the first failed depth check, so the warning is logged
    * once until resetNativeWarning runs.
    */
   private static boolean warnedNativeDepth;

   public EffectRenderState() {
      this(false);
   }

   public EffectRenderState(boolean nativeStage) {
      RenderSystem.backupGlState(this.state);
      this.indexedBlend = nativeStage ? NativeIndexedBlend.capture() : null;
      GL11.glGetIntegerv(GL11.GL_VIEWPORT, this.viewport);

      // Reading a unit's binding requires making that unit active, so the loop switches units. The
      // call after the loop puts back the unit saved in activeTexture.
      for (int i = 0; i < this.boundTextures.length; i++) {
         this.shaderTextures[i] = RenderSystem.getShaderTexture(i);
         RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
         this.boundTextures[i] = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
      }

      RenderSystem.activeTexture(this.activeTexture);
   }

   /** 阶段开始只确认写入主 FBO，不执行 glClear。 */
   public static boolean bindMain(Minecraft mc) {
      RenderTarget main = mc.getMainRenderTarget();
      // A target without depth, or with a negative depth id, cannot serve the stage, so the method
      // returns false without binding anything.
      if (!main.useDepth || main.getDepthTextureId() < 0) {
         return false;
      }

      main.bindWrite(true);
      // The binding is trusted only when the draw framebuffer really is the main one and its depth
      // attachment is the main target's depth texture. Any mismatch returns false.
      return GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) == main.frameBufferId
         && GL30.glGetFramebufferAttachmentParameteri(
               GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME
            )
            == main.getDepthTextureId();
   }

   /** 每个批次自行构造完整状态。 */
   public static void blend(EffectMaterial.Blend blend) {
      // Depth testing stays on while depth writes are off, so effects are tested against existing
      // depth without writing their own. Culling is off so both faces draw.
      RenderSystem.enableDepthTest();
      RenderSystem.depthFunc(515);
      RenderSystem.depthMask(false);
      RenderSystem.disableCull();
      RenderSystem.enableBlend();
      RenderSystem.blendEquation(32774);
      // The source colour factor and both alpha factors are the same for every mode. ADDITIVE only
      // swaps the destination colour factor to 1.
      RenderSystem.blendFuncSeparate(770, blend == EffectMaterial.Blend.ADDITIVE ? 1 : 771, 0, 1);
      RenderSystem.colorMask(true, true, true, true);
   }

   /**
    * For the main target it passes the game's main render target and the live GL capture;
    * otherwise no target is needed.
    */
   public static NativeDepth prepareNativeDepth(boolean mainTarget) {
      return prepareNativeDepth(
         mainTarget, mainTarget ? Minecraft.getInstance().getMainRenderTarget() : null, NativeDepth::capture
      );
   }

   /**
    * Taking the capture as a Supplier lets the comparison run without querying GL. When mainTarget
    * is false, the bound draw framebuffer's depth is returned as is, even when it is the zero
    * value.
    */
   static NativeDepth prepareNativeDepth(boolean mainTarget, RenderTarget main, Supplier<NativeDepth> capture) {
      if (!mainTarget) {
         return capture.get();
      }

      NativeDepth expected = NativeDepth.fromTarget(main);
      // A zero name means the main target has no usable depth, so that value is returned without
      // binding.
      if (expected.name() == 0) {
         return expected;
      }

      // Binds the main framebuffer for writing without touching the viewport, then compares what
      // GL reports. Only an exact type-and-name match keeps expected; anything else returns the
      // zero value, which never matches later.
      main.bindWrite(false);
      return expected.matches(capture.get()) ? expected : new NativeDepth(0, 0);
   }

   /**
    * A draw framebuffer's depth attachment as GL reports it: object type and object name. (0, 0)
    * stands for no usable depth.
    */
   public static record NativeDepth(int type, int name) {
      public static NativeDepth fromTarget(RenderTarget main) {
         // Requires depth enabled plus positive framebuffer and depth texture ids. The type is the
         // texture attachment type because the main target's depth is a texture.
         return main != null && main.useDepth && main.frameBufferId > 0 && main.getDepthTextureId() > 0
            ? new NativeDepth(GL11.GL_TEXTURE, main.getDepthTextureId())
            : new NativeDepth(0, 0);
      }

      public static NativeDepth capture() {
         // The default framebuffer (binding 0), or an incomplete one, yields the zero value
         // instead of querying its attachment.
         if (GL11.glGetInteger(GL30.GL_DRAW_FRAMEBUFFER_BINDING) == 0
            || GL30.glCheckFramebufferStatus(GL30.GL_DRAW_FRAMEBUFFER) != GL30.GL_FRAMEBUFFER_COMPLETE) {
            return new NativeDepth(0, 0);
         }

         return new NativeDepth(
            GL30.glGetFramebufferAttachmentParameteri(
               GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_TYPE
            ),
            GL30.glGetFramebufferAttachmentParameteri(
               GL30.GL_DRAW_FRAMEBUFFER, GL30.GL_DEPTH_ATTACHMENT, GL30.GL_FRAMEBUFFER_ATTACHMENT_OBJECT_NAME
            )
         );
      }

      public boolean matches(NativeDepth actual) {
         // A value with a zero part never matches, not even itself, so a failed preparation can
         // never pass this check.
         return this.type != 0 && this.name != 0 && this.equals(actual);
      }
   }

   public static boolean nativeDepthAvailable(NativeDepth expected) {
      // Re-queries the bound draw framebuffer's depth on every call and also requires a finite
      // projection matrix. For example, an expected (GL_TEXTURE, 5) passes only while the bound
      // attachment is exactly that texture.
      boolean available = expected.matches(NativeDepth.capture()) && RenderSystem.getProjectionMatrix().isFinite();
      if (!available && !warnedNativeDepth) {
         warnedNativeDepth = true;
         LogUtils.getLogger().warn("原生特效阶段缺少可用深度或投影，跳过本段模型或地表显示；不会穿墙补画，资源重载后重新检查");
      }

      return available;
   }

   /**
    * Clears the shared flag so the next failed check logs again.
    */
   static void resetNativeWarning() {
      warnedNativeDepth = false;
   }

   @Override
   public void close() {
      // Shader slots and per-unit bindings are restored before the active unit, because each
      // bindTexture applies to whichever unit is active at that moment.
      for (int i = 0; i < this.boundTextures.length; i++) {
         RenderSystem.setShaderTexture(i, this.shaderTextures[i]);
         RenderSystem.activeTexture(GL13.GL_TEXTURE0 + i);
         RenderSystem.bindTexture(this.boundTextures[i]);
      }

      RenderSystem.activeTexture(this.activeTexture);
      GlStateManager._glBindFramebuffer(GL30.GL_DRAW_FRAMEBUFFER, this.drawFramebuffer);
      GlStateManager._glBindFramebuffer(GL30.GL_READ_FRAMEBUFFER, this.readFramebuffer);
      RenderSystem.viewport(this.viewport[0], this.viewport[1], this.viewport[2], this.viewport[3]);
      // The GL backup is applied first, then the saved blend equation, then the per-buffer blend
      // state. glBlendEquationSeparate without an index sets every draw buffer, so the per-buffer
      // restore must follow it.
      RenderSystem.restoreGlState(this.state);
      GL20.glBlendEquationSeparate(this.blendRgb, this.blendAlpha);
      if (this.indexedBlend != null) {
         for (int i = 0; i < this.indexedBlend.length; i++) {
            this.indexedBlend[i].restore(i);
         }
      }

      RenderSystem.setTextureMatrix(this.textureMatrix);
      RenderSystem.lineWidth(this.lineWidth);
      GL11.glLineWidth(this.actualLineWidth);
      RenderSystem.setShaderColor(this.color[0], this.color[1], this.color[2], this.color[3]);
      // The previous shader goes back into RenderSystem, and the raw program id is bound
      // separately, because the program in use on entry may differ from that shader.
      RenderSystem.setShader(() -> this.previousShader);
      GlStateManager._glUseProgram(this.program);
      // Invalidating the uploader's cached buffer makes its next upload rebind instead of assuming
      // a binding that was just replaced. The saved vertex array and array-buffer handle are
      // rebound afterwards.
      BufferUploader.invalidate();
      RenderSystem.glBindVertexArray(this.vertexArray);
      RenderSystem.glBindBuffer(34962, this.arrayBuffer);
   }

   /**
    * Blend state of one draw buffer. functions records which API could read the blend functions: 2
    * for OpenGL 4.0, 1 for the ARB draw-buffers-blend extension, 0 for neither. With 0, the
    * function and equation fields are zeros and are not restored.
    */
   private static record NativeIndexedBlend(
      boolean enabled, byte[] mask, int srcRgb, int dstRgb, int srcAlpha, int dstAlpha, int equationRgb, int equationAlpha, int functions
   ) {
      static NativeIndexedBlend[] capture() {
         GLCapabilities caps = GL.getCapabilities();
         int functions = caps.OpenGL40 ? 2 : (caps.GL_ARB_draw_buffers_blend ? 1 : 0);
         // One entry per possible draw buffer; for example, GL reporting eight draw buffers gives
         // eight entries.
         NativeIndexedBlend[] result = new NativeIndexedBlend[GL11.glGetInteger(GL20.GL_MAX_DRAW_BUFFERS)];

         try (MemoryStack stack = MemoryStack.stackPush()) {
            // Stack memory is freed when the try block ends, so each mask is copied into its own
            // byte array.
            ByteBuffer values = stack.malloc(4);

            for (int i = 0; i < result.length; i++) {
               GL30.glGetBooleani_v(GL11.GL_COLOR_WRITEMASK, i, values);
               byte[] mask = new byte[4];

               for (int component = 0; component < 4; component++) {
                  mask[component] = values.get(component);
               }

               result[i] = new NativeIndexedBlend(
                  GL30.glIsEnabledi(GL11.GL_BLEND, i),
                  mask,
                  functions == 0 ? 0 : GL30.glGetIntegeri(GL14Constants.BLEND_SRC_RGB, i),
                  functions == 0 ? 0 : GL30.glGetIntegeri(GL14Constants.BLEND_DST_RGB, i),
                  functions == 0 ? 0 : GL30.glGetIntegeri(GL14Constants.BLEND_SRC_ALPHA, i),
                  functions == 0 ? 0 : GL30.glGetIntegeri(GL14Constants.BLEND_DST_ALPHA, i),
                  functions == 0 ? 0 : GL30.glGetIntegeri(GL20.GL_BLEND_EQUATION_RGB, i),
                  functions == 0 ? 0 : GL30.glGetIntegeri(GL20.GL_BLEND_EQUATION_ALPHA, i),
                  functions
               );
            }
         }

         return result;
      }

      /**
       * The enable state and colour mask are always restored. Blend functions and equations are
       * restored only through the API recorded at capture time.
       */
      void restore(int index) {
         if (this.enabled) {
            GL30.glEnablei(GL11.GL_BLEND, index);
         } else {
            GL30.glDisablei(GL11.GL_BLEND, index);
         }

         GL30.glColorMaski(index, this.mask[0] != 0, this.mask[1] != 0, this.mask[2] != 0, this.mask[3] != 0);
         if (this.functions == 2) {
            GL40.glBlendFuncSeparatei(index, this.srcRgb, this.dstRgb, this.srcAlpha, this.dstAlpha);
            GL40.glBlendEquationSeparatei(index, this.equationRgb, this.equationAlpha);
         } else if (this.functions == 1) {
            ARBDrawBuffersBlend.glBlendFuncSeparateiARB(index, this.srcRgb, this.dstRgb, this.srcAlpha, this.dstAlpha);
            ARBDrawBuffersBlend.glBlendEquationSeparateiARB(index, this.equationRgb, this.equationAlpha);
         }
      }
   }

   /** 分离混合函数的查询常量。 */
   private static final class GL14Constants {
      static final int BLEND_DST_RGB = 32968;
      static final int BLEND_SRC_RGB = 32969;
      static final int BLEND_DST_ALPHA = 32970;
      static final int BLEND_SRC_ALPHA = 32971;

      private GL14Constants() {
      }
   }
}
