/*
 * Buffers position-and-colour vertices, then on emit treats each four as one quad, takes its
 * centre from the first and third vertices, and re-emits whole quads in the order
 * VertexSorting.DISTANCE_TO_ORIGIN returns. Each vertex needs addVertex followed by setColor; any
 * UV, overlay, light or normal call throws. clear resets only the count, so the arrays are reused.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import java.util.Arrays;

import org.joml.Vector3f;

/** 收集纯色四边形，按中心到原点的距离逐 Quad 排序后转发。 */
final class EffectQuadSort implements VertexConsumer {
	/**
	 * Three floats per vertex; 768 = 256 × 3 matches the initial colour capacity.
	 */
	private float[] positions = new float[768];
	private int[] colors = new int[256];
	private Vector3f[] centers = new Vector3f[0];
	private int count;

	@Override
	public VertexConsumer addVertex(float x, float y, float z) {
		// Both arrays grow together: at 256 vertices colours go to 512 and positions to 256 × 6 =
		// 1536 = 512 × 3.
		if (count == colors.length) {
			colors = Arrays.copyOf(colors, count * 2);
			positions = Arrays.copyOf(positions, count * 6);
		}
		int offset = count++ * 3;
		positions[offset] = x;
		positions[offset + 1] = y;
		positions[offset + 2] = z;
		return this;
	}

	@Override
	public VertexConsumer setColor(int r, int g, int b, int a) {
		// Packs RGBA as one int per vertex; a prior addVertex is required, since at count 0 the
		// index is -1.
		colors[count - 1] = r << 24 | g << 16 | b << 8 | a;
		return this;
	}

	@Override
	public VertexConsumer setUv(float u, float v) {
		throw new IllegalStateException("纯色排序不接收 UV");
	}

	@Override
	public VertexConsumer setUv1(int u, int v) {
		throw new IllegalStateException("纯色排序不接收叠加光照");
	}

	@Override
	public VertexConsumer setUv2(int u, int v) {
		throw new IllegalStateException("纯色排序不接收光照贴图");
	}

	@Override
	public VertexConsumer setNormal(float x, float y, float z) {
		throw new IllegalStateException("纯色排序不接收法线");
	}

	/**
	 * Writes nothing when empty and throws unless the vertex count is a multiple of four.
	 */
	void emit(VertexConsumer out) {
		if (count == 0) return;
		if (count % 4 != 0) throw new IllegalStateException("四边形顶点不完整");
		int quads = count / 4;
		// Resized to exactly the quad count; existing vectors are reused and only new slots get
		// fresh ones.
		if (centers.length != quads) {
			int previous = centers.length;
			centers = Arrays.copyOf(centers, quads);
			for (int i = previous; i < quads; i++) centers[i] = new Vector3f();
		}
		for (int i = 0; i < quads; i++) {
			// Each quad spans 4 × 3 = 12 floats; offset +6 is its third vertex, diagonal to the
			// first, so for quad 1 floats 12–14 and 18–20 are averaged.
			int first = i * 12;
			int third = first + 6;
			centers[i].set((positions[first] + positions[third]) * 0.5F,
					(positions[first + 1] + positions[third + 1]) * 0.5F,
					(positions[first + 2] + positions[third + 2]) * 0.5F);
		}
		for (int quad : VertexSorting.DISTANCE_TO_ORIGIN.sort(centers)) {
			for (int j = 0; j < 4; j++) {
				int vertex = quad * 4 + j;
				int offset = vertex * 3;
				int color = colors[vertex];
				// Unsigned shift for the top byte keeps red in 0–255: 0xFF0000FF gives 255, not
				// -1.
				out.addVertex(positions[offset], positions[offset + 1], positions[offset + 2])
						.setColor(color >>> 24, color >>> 16 & 255, color >>> 8 & 255, color & 255);
			}
		}
	}

	void clear() {
		count = 0;
	}
}
