/*
 * Draws effect geometry through one shared native byte buffer, by one of two routes: a custom
 * material shader, or replayed vanilla render-state shards. The material route binds textures,
 * uniforms, fog and caller parameters before the vertices are emitted. It then binds the main
 * target and blend state before upload, and nested finally blocks clear the shader, run the reset
 * hook and discard unused buffer space even when a step throws. The native routes save the render
 * state, build and optionally sort the mesh, then set up the shards and draw; clear closes the
 * buffer, which the next draw recreates.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.dalbenia.edenpower.mixin.SoulSplitRenderStateAccessor;
import com.dalbenia.edenpower.mixin.SoulSplitRenderTypeAccessor;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** 特效专用绘制入口：维护独享缓冲，并集中安排状态、快照与恢复顺序。 */
public final class EffectPass {
	/** 调用方可追加私有 uniform 及绘制前后的钩子，默认实现为空。 */
	public interface Parameters {
		/**
		 * Anonymous instance that keeps every default empty hook; the four-argument draw overload
		 * passes it.
		 */
		Parameters NONE = new Parameters() {};

		/**
		 * Runs after the material's own configuration and the colour modulator reset, so uniforms
		 * set here win, and before any vertex is emitted.
		 */
		default void configure(ShaderInstance shader, RenderLevelStageEvent event, boolean shaderPack) {
		}

		/** 顶点 buffer 建立后、{@link BufferUploader#draw} 前调用。 */
		default void beforeDraw() {
		}

		/** 在 {@link ShaderInstance#clear()} 之后调用。 */
		default void reset(ShaderInstance shader) {
		}
	}
	/**
	 * Initial capacity 0x10000 = 65536 bytes, shared by every draw path; created lazily on first
	 * use and closed only by clear.
	 */
	private static ByteBufferBuilder storage;

	/**
	 * Returns without drawing when the material shader is null, or when the material has a texture
	 * whose id resolves negative.
	 */
	public static void draw(RenderLevelStageEvent event, EffectMaterial material, boolean shaderPack,
			Parameters parameters, Consumer<VertexConsumer> emit) {
		Minecraft mc = Minecraft.getInstance();
		ShaderInstance shader = material.shader().get();
		if (shader == null) return;
		// -1 stands for no texture, so later steps test texture >= 0 to decide whether to bind
		// Sampler0.
		int texture = material.texture() == null ? -1 : material.texture().textureId(mc);
		if (material.texture() != null && texture < 0) return;
		try {
			// Turning the light layer on first lets the later Sampler2 binding read the lightmap
			// from shader texture slot 2.
			if (material.lightmap()) mc.gameRenderer.lightTexture().turnOnLightLayer();
			if (texture >= 0) RenderSystem.setShaderTexture(0, texture);
			RenderSystem.setShader(() -> shader);
			// Defaults use the material mode and the event matrices; fog and the material
			// configure step may then override them.
			shader.setDefaultUniforms(material.mode(), event.getModelViewMatrix(), event.getProjectionMatrix(), mc.getWindow());
			EffectFog.apply(shader);
			material.configure(shader, shaderPack);
			// 颜色调制归一，逐顶点颜色直接生效。
			shader.safeGetUniform("ColorModulator").set(1f, 1f, 1f, 1f);
			if (texture >= 0) shader.setSampler("Sampler0", texture);
			if (material.lightmap()) shader.setSampler("Sampler2", RenderSystem.getShaderTexture(2));
			parameters.configure(shader, event, shaderPack);
			if (storage == null) storage = new ByteBufferBuilder(0x10000);
			// The builder writes into the shared storage, so vertices emitted here live only until
			// the discard in the outer finally.
			BufferBuilder buffer = new BufferBuilder(storage, material.mode(), material.format());
			emit.accept(buffer);
			// A null mesh means nothing was emitted; the return still passes through the finally
			// blocks that clear the shader and discard the buffer.
			MeshData mesh = buffer.build();
			if (mesh == null) return;
			// Set just before BufferUploader.draw, so the mesh is closed here only when the draw
			// call is never reached, for example when bindMain returns false or shader.apply
			// throws.
			boolean submitted = false;
			try {
				shader.apply();
				// When the main target cannot be bound, no blend, cull or beforeDraw step runs and
				// the mesh is closed unused.
				if (EffectRenderState.bindMain(mc)) {
					EffectRenderState.blend(material.blend());
					if (material.cull()) RenderSystem.enableCull();
					parameters.beforeDraw();
					submitted = true;
					BufferUploader.draw(mesh);
				}
			} finally {
				if (!submitted) mesh.close();
			}
		} finally {
			// Each cleanup step sits in its own finally, so a throwing shader.clear still lets
			// parameters.reset and the buffer discard run.
			try {
				shader.clear();
			} finally {
				try {
					parameters.reset(shader);
				} finally {
					if (storage != null) EffectNativeBatch.discardUnused(storage);
				}
			}
		}
	}

	public static void draw(RenderLevelStageEvent event, EffectMaterial material, boolean shaderPack, Consumer<VertexConsumer> emit) {
		draw(event, material, shaderPack, Parameters.NONE, emit);
	}

	/**
	 * 复用游戏原生 {@link RenderType} 绘制单色几何。仅同步其顶点格式、模式与公共管线状态。
	 */
	public static void drawNative(RenderLevelStageEvent event, RenderType type, int rgb, Consumer<VertexConsumer> emit) {
		// Replays the type's shards with the game's current matrices rather than the event's, and
		// sorts only if the type asks for sorting on upload.
		drawNative(event, type.mode(), type.format(), nativeStates(type), rgb, false, type.sortOnUpload(), emit);
	}

	/**
	 * 焦痕专用通道：不使用贴图，直接复用原版纯顶点颜色管线，开启深度测试但不写入深度，
	 * 并使用事件提供的矩阵。
	 */
	public static void drawScorch(RenderLevelStageEvent event, Consumer<VertexConsumer> emit) {
		// White 0xFFFFFF gives a shader colour of 1,1,1,1, so per-vertex colours pass unchanged;
		// the event matrices are used and no sorting is applied.
		drawNative(event, VertexFormat.Mode.TRIANGLES, DefaultVertexFormat.POSITION_COLOR, SCORCH_STATE,
			0xFFFFFF, true, false, emit);
	}

	// 双面绘制、混合开启且不写入深度。
	private static final List<RenderStateShard> SCORCH_STATE = List.of(new RenderStateShard("eden_power_scorch", () -> {
		RenderSystem.setShader(GameRenderer::getPositionColorShader);
		RenderSystem.enableBlend();
		RenderSystem.defaultBlendFunc();
		RenderSystem.disableCull();
		RenderSystem.colorMask(true, true, true, true);
		// LEQUAL 深度测试，不写深度，并用 polygon offset 将几何前移以避免 Z-fighting。
		RenderSystem.enableDepthTest();
		RenderSystem.depthFunc(515);
		RenderSystem.depthMask(false);
		RenderSystem.enablePolygonOffset();
		RenderSystem.polygonOffset(-1.0F, -1.0F);
	}, () -> {}) {});

	private static void drawNative(RenderLevelStageEvent event, VertexFormat.Mode mode, VertexFormat format,
			List<RenderStateShard> states, int rgb, boolean eventMatrices, boolean sortOnUpload,
			Consumer<VertexConsumer> emit) {
		// 保存渲染状态，并在结束时恢复。
		try (EffectRenderState saved = new EffectRenderState(true)) {
			try {
				// Same lazy 64 KiB buffer as the material path; whichever path runs first creates
				// it.
				if (storage == null) storage = new ByteBufferBuilder(0x10000);
				BufferBuilder buffer = new BufferBuilder(storage, mode, format);
				emit.accept(buffer);
				// Try-with-resources closes the mesh even when drawing throws; a null mesh means
				// no vertices and returns before sorting.
				try (MeshData mesh = buffer.build()) {
						if (mesh == null) return;
						// 按需在上传前排序顶点。
						EffectNativeBatch.sort(mesh, sortOnUpload, storage, RenderSystem.getVertexSorting());
						drawNativeMesh(event, mesh, states, rgb, eventMatrices);
					}
			} finally {
				// Runs inside the saved-state block, so unused buffer space is discarded before
				// the render state is restored.
				if (storage != null) EffectNativeBatch.discardUnused(storage);
			}
		}
	}

	/** 向单个私有缓冲写入多个原生提交，并在当前调用内立即刷出。 */
	public static void drawModels(RenderLevelStageEvent event, Consumer<MultiBufferSource> emit) {
		if (storage == null) storage = new ByteBufferBuilder(0x10000);
		emitModels(storage, emit);
	}

	/**
	 * The immediate buffer source writes every render type into the given memory; endBatch flushes
	 * them all within this call, and the discard runs even if emit throws.
	 */
	static void emitModels(ByteBufferBuilder memory, Consumer<MultiBufferSource> emit) {
		MultiBufferSource.BufferSource buffers = MultiBufferSource.immediate(memory);
		try {
			emit.accept(buffers);
			buffers.endBatch();
		} finally {
			EffectNativeBatch.discardUnused(memory);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<RenderStateShard> nativeStates(RenderType type) {
		// Accessor-backed types expose their composite shard list for replay; any other type is
		// used as a single shard of its own.
		if (type instanceof SoulSplitRenderTypeAccessor accessor) {
			RenderType.CompositeState composite = accessor.edenpower$getState();
			return ((SoulSplitRenderStateAccessor) (Object) composite).edenpower$getStates();
		}
		return List.of(type);
	}

	private static void drawNativeMesh(RenderLevelStageEvent event, MeshData mesh,
			List<RenderStateShard> states, int rgb, boolean eventMatrices) {
		try (EffectNativeState nativeState = new EffectNativeState(states)) {
			nativeState.setup();
			// Depth is prepared only after setup, so it can see whether the shards draw to the
			// main target.
			EffectRenderState.NativeDepth depth = EffectRenderState.prepareNativeDepth(nativeState.usesMainTarget());
			// 以 rgb 设置着色器基色，alpha 固定为 1。
			RenderSystem.setShaderColor((rgb >> 16 & 0xFF) / 255f, (rgb >> 8 & 0xFF) / 255f, (rgb & 0xFF) / 255f, 1f);
			// The shader is whichever one the shard setup installed; returning on null still
			// closes the native state.
			ShaderInstance shader = RenderSystem.getShader();
			if (shader == null) return;
			try {
				// Scorch geometry uses the event matrices; RenderType replays use the matrices
				// already held by RenderSystem.
				shader.setDefaultUniforms(mesh.drawState().mode(), eventMatrices ? event.getModelViewMatrix() : RenderSystem.getModelViewMatrix(),
					eventMatrices ? event.getProjectionMatrix() : RenderSystem.getProjectionMatrix(),
					Minecraft.getInstance().getWindow());
				shader.apply();
				// The draw is skipped when native depth is unavailable, but the finally still
				// clears the shader.
				if (EffectRenderState.nativeDepthAvailable(depth)) BufferUploader.draw(mesh);
			} finally {
				shader.clear();
			}
		}
	}

	/** 释放原生缓冲并重置原生警告状态。 */
	public static void clear() {
		// A second call finds storage null and only resets the warning; the next draw allocates a
		// fresh buffer.
		if (storage != null) {
			storage.close();
			storage = null;
		}
		EffectRenderState.resetNativeWarning();
	}

	private EffectPass() {
	}
}
