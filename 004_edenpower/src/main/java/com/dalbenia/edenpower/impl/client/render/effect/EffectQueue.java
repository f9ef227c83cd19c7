/*
 * Collects translucent effect entries into a reusable entry pool, sorts them farthest first, and
 * passes each run of adjacent same-material entries to a sink as one vertex-emitting callback. The
 * callback replays each entry's emitter in order. Materials that request quad sorting route
 * through one shared EffectQuadSort, so each entry's quads are reordered before reaching the real
 * consumer. clear drops references but keeps the pool; release also frees capacity.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.Consumer;

import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/** 按距离从远到近排序透明效果，并将相邻的同材质条目合批绘制。 */
public final class EffectQueue {
	/** 入队时记录发射源，绘制时回放。 */
	@FunctionalInterface
	public interface Emitter<T> {
		void emit(T source, VertexConsumer out, RenderLevelStageEvent event, float age);
	}

	private static final class Entry {
		EffectMaterial material;
		Object source;
		Emitter<Object> emitter;
		double distance;
		float age;

		/** 释放对业务对象的强引用。 */
		void clear() {
			material = null;
			source = null;
			emitter = null;
		}
	}

	/** 提交一批已完成距离排序且共享材质的通用绘制。 */
	@FunctionalInterface
	public interface BatchSink {
		void draw(EffectMaterial material, Consumer<VertexConsumer> emit);
	}

	/**
	 * Reversing the ascending distance order puts the largest distance first.
	 */
	private static final Comparator<Entry> BACK_TO_FRONT = Comparator.<Entry>comparingDouble(entry -> entry.distance).reversed();
	/**
	 * Invariant: ordered holds exactly the first ordered.size() pool entries in some order, so the
	 * next free entry is always at pool index ordered.size().
	 */
	private final ArrayList<Entry> pool = new ArrayList<>();
	private final ArrayList<Entry> ordered = new ArrayList<>();
	private EffectQuadSort quadSort;

	public <T> void add(EffectMaterial material, double distance, T source, float age, Emitter<T> emitter) {
		// NaN and infinite distances are dropped silently, which keeps the comparator consistent.
		if (!Double.isFinite(distance)) return;
		int index = ordered.size();
		if (index == pool.size()) pool.add(new Entry());
		Entry entry = pool.get(index);
		entry.material = material;
		entry.distance = distance;
		entry.source = source;
		entry.age = age;
		// The unchecked cast holds because the emitter is only ever called with the source stored
		// beside it.
		entry.emitter = (Emitter<Object>) emitter;
		ordered.add(entry);
	}

	public boolean isEmpty() {
		return ordered.isEmpty();
	}

	public void draw(RenderLevelStageEvent event, boolean shaderPack) {
		submit(event, (material, emit) -> EffectPass.draw(event, material, shaderPack, emit));
	}

	public void submit(RenderLevelStageEvent event, BatchSink sink) {
		// List.sort is stable, so entries at equal distance keep their insertion order.
		ordered.sort(BACK_TO_FRONT);
		EffectBatching.forEachRun(ordered, entry -> entry.material, (material, from, to) ->
			sink.draw(material, out -> {
				for (int i = from; i < to; i++) {
					Entry entry = ordered.get(i);
					// Quad sorting applies per entry, never across the entries of a run.
					if (!entry.material.sortQuads()) {
						entry.emitter.emit(entry.source, out, event, entry.age);
						continue;
					}
					if (quadSort == null) quadSort = new EffectQuadSort();
					// The finally resets the sorter, so a throwing emitter cannot leave vertices
					// for the next entry.
					try {
						entry.emitter.emit(entry.source, quadSort, event, entry.age);
						quadSort.emit(out);
					} finally {
						quadSort.clear();
					}
				}
			}));
	}

	/**
	 * Pooled entries survive for reuse; submit does not clear, so entries remain queued until this
	 * runs.
	 */
	public void clear() {
		for (Entry entry : ordered) entry.clear();
		ordered.clear();
	}

	/** 清空队列并释放条目池及其容量。 */
	public void release() {
		clear();
		pool.clear();
		pool.trimToSize();
		ordered.trimToSize();
		// The sorter is recreated lazily by the next entry whose material sorts quads.
		quadSort = null;
	}
}
