/*
 * Keeps at most three storms on screen, each in a slot whose weight eases between 0 and 1 over 10
 * ticks of world time. Each update filters and ranks the candidates, drops slots whose storm is
 * gone, and advances the weights. It then fills free slots in rank order. When every slot is full,
 * the best unslotted candidate may mark the weakest slot for retirement, and it takes that place
 * only after the retiring slot fades to zero.
 */
package com.dalbenia.edenpower.impl.spellport;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/** 保持有界风暴选择稳定，只在槽位释放后允许一个更强候选者接替。 */
public final class MinghaiStormSelection<T> {
    public static final int LIMIT = 3;
    private static final float TRANSITION_TICKS = 10.0F;

    public record Candidate<T>(T key, double distance, float envelope) {
        double score() {
            // Envelope damped by distance. Example: envelope 1 at 64 blocks scores 0.5.
            return envelope / (1.0 + distance / 64.0);
        }
    }

    public record Visible<T>(T key, float weight) {
    }

    private static final class Slot<T> {
        final T key;
        float weight;
        boolean retiring;

        Slot(T key) {
            this.key = key;
        }
    }

    private final List<Slot<T>> slots = new ArrayList<>(LIMIT);
    private double lastTime = Double.NaN;

    /** 丢弃槽位与时间基准。 */
    public void clear() {
        slots.clear();
        lastTime = Double.NaN;
    }

    /** 用钳制后的世界时间差推进过渡，并返回当前可渲染选择。 */
    public List<Visible<T>> update(List<Candidate<T>> incomingCandidates,
                                   double now) {
        // The first update uses delta 0. Gaps longer than one tick count as one, and backward time
        // counts as zero.
        float delta = Double.isNaN(lastTime)
                ? 0.0F : (float) Math.clamp(now - lastTime, 0.0D, 1.0D);
        lastTime = now;
        var candidates = incomingCandidates.stream()
                .filter(c -> c.envelope() > 0.0F && c.distance() < 208.0D)
                .sorted(Comparator.<Candidate<T>>comparingDouble(Candidate::score).reversed())
                .toList();
        // A slot whose storm is no longer a candidate disappears at once, without fading.
        slots.removeIf(slot -> candidates.stream()
                .noneMatch(c -> c.key().equals(slot.key)));
        for (Slot<T> slot : slots) {
            float direction = slot.retiring ? -delta : delta;
            slot.weight = Math.clamp(
                    slot.weight + direction / TRANSITION_TICKS, 0.0F, 1.0F);
        }
        slots.removeIf(slot -> slot.retiring && slot.weight == 0.0F);
        for (Candidate<T> candidate : candidates) {
            // Storms with envelope below 0.03 can keep a slot but cannot win a new one.
            if (candidate.envelope() < 0.03F || slots.stream()
                    .anyMatch(s -> s.key.equals(candidate.key()))) {
                continue;
            }
            if (slots.size() < LIMIT) {
                slots.add(new Slot<>(candidate.key()));
                continue;
            } else if (slots.stream().noneMatch(s -> s.retiring)) {
                Slot<T> weakest = null;
                double weakestScore = Double.MAX_VALUE;
                for (Slot<T> slot : slots) {
                    // orElseThrow cannot fail here, because slots without a candidate were removed
                    // above.
                    double score = candidates.stream()
                            .filter(c -> c.key().equals(slot.key))
                            .findFirst().orElseThrow().score();
                    if (score < weakestScore) {
                        weakest = slot;
                        weakestScore = score;
                    }
                }
                // The challenger must clearly win. Example: a weakest score of 0.4 needs more than
                // 0.52.
                if (candidate.score() > weakestScore * 1.25D + 0.02D) {
                    weakest.retiring = true;
                }
            }
            break;
        }
        return slots.stream()
                .map(slot -> new Visible<>(slot.key, slot.weight))
                .toList();
    }

    /** 将云从 176 至 208 格平滑淡出，避免候选边界闪断。 */
    public static float distanceFade(double horizontalDistance) {
        // Smoothstep: 176 blocks or less gives 1, 192 gives 0.5, 208 gives 0.
        float f = (float) Math.clamp(
                (208.0D - horizontalDistance) / 32.0D, 0.0D, 1.0D);
        return f * f * (3.0F - 2.0F * f);
    }
}
