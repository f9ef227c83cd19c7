/*
 * Decides per player whether the generic chant pose applies, and drives one GenericChantPlayback
 * for each posing player. isPosing keeps posing while a non-instant skill without dedicated motion
 * channels, and afterwards only while that revision's exit is still running. perform advances the
 * playback each frame from a per-player clock that never decreases. restoreRenderedPose writes the
 * stored right arm and forearm result onto the render model.
 */
package com.dalbenia.edenpower.impl.client.animation;

import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;

import goblinbob.mobends.core.client.event.DataUpdateHandler;
import goblinbob.mobends.lib.math.SmoothOrientation;
import goblinbob.mobends.standard.data.BipedEntityData;
import goblinbob.mobends.standard.mutators.BipedMutator;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * 未绑定专属动作的吟唱和引导技能共用同一组关节角度。
 *
 * <p>姿势只修改右上臂和右前臂两根骨骼。</p>
 */
public final class GenericChantPose implements IPlayerPoseProvider {
    public static final GenericChantPose INSTANCE = new GenericChantPose();

    /**
     * WeakHashMap keys let an entry disappear once its player object is otherwise unreferenced;
     * clear and remove drop state explicitly.
     */
    private final Map<AbstractClientPlayer, Playback> playing = new WeakHashMap<>();

    private static final class Playback {
        final GenericChantPlayback motion = new GenericChantPlayback();
        /**
         * Clock and revision from the previous perform, used to freeze time while paused and to
         * match the view in isPosing and restoreRenderedPose.
         */
        double lastClock;
        long revision = -1L;
    }

    private GenericChantPose() {}

    static boolean accepts(ActiveSkill skill) {
        return skill != null && skill.castType() != ActiveSkillCastType.INSTANT
            && !FrostChantPose.hasDedicatedMotion(skill.id());
    }

    public void clear() {
        playing.clear();
    }

    public void remove(AbstractClientPlayer player) {
        playing.remove(player);
    }

    @Override
    public boolean isPosing(AbstractClientPlayer player) {
        ChantTimeline.View channel = ClientChantStates.view(player);
        if (channel == null) {
            remove(player);
            return false;
        }
        if (channel.channeling()) {
            if (accepts(ActiveSkillRegistry.get(channel.skillId()))) {
                return true;
            }
            remove(player);
            return false;
        }
        // Once channeling ends, posing continues only for the exit of the same revision, and any
        // other case discards the playback.
        Playback playback = playing.get(player);
        if (playback == null) {
            return false;
        }
        if (
            playback.revision == channel.revision()
                && playback.motion.active()
        ) {
            return true;
        }
        remove(player);
        return false;
    }

    @Override
    public boolean applyAfterCompatibility() {
        return true;
    }

    @Override
    public void restoreRenderedPose(
        BipedMutator<?, ?, ?> model, AbstractClientPlayer player
    ) {
        Playback playback = playing.get(player);
        ChantTimeline.View channel = ClientChantStates.view(player);
        // Nothing is restored unless this player's playback matches the current revision and is
        // still active.
        if (
            playback == null || channel == null
                || playback.revision != channel.revision()
                || !playback.motion.active()
        ) {
            return;
        }
        SmoothOrientation rightArm = model.getRightArm().rotation;
        SmoothOrientation rightForeArm = model.getRightForeArm().rotation;
        playback.motion.restore(rightArm, rightForeArm);
        if (player == Minecraft.getInstance().player) {
            ChantAnimationDiagnostics.rendered();
        }
    }

    @Override
    public void perform(
        BipedEntityData<?> data, AbstractClientPlayer player, float ticksPerFrame
    ) {
        ChantTimeline.View channel = ClientChantStates.view(player);
        if (channel == null) {
            return;
        }
        Playback playback = playing.computeIfAbsent(player, gone -> new Playback());
        // The clock is held while the game is paused and is otherwise never lower than this
        // player's last value, so easing does not run backwards.
        double clock = ActiveSkillClient.animationTicks() + DataUpdateHandler.partialTicks;
        if (Minecraft.getInstance().isPaused()) {
            clock = playback.lastClock;
        } else {
            clock = Math.max(clock, playback.lastClock);
        }
        // A skill that stops qualifying while still channeling is treated like a channel end,
        // which starts the exit phase.
        boolean channeling = channel.channeling()
            && accepts(ActiveSkillRegistry.get(channel.skillId()));
        SmoothOrientation rightArm = data.rightArm.rotation;
        SmoothOrientation rightForeArm = data.rightForeArm.rotation;
        // The fraction of a tick past animationTicks, clamped to 0..1, is used as the partial tick
        // for progress.
        float partialTick = (float)Math.clamp(
            clock - ActiveSkillClient.animationTicks(), 0.0D, 1.0D
        );
        playback.revision = channel.revision();
        playback.motion.apply(
            rightArm, rightForeArm,
            channeling, playback.revision, clock,
            channel.progress(ActiveSkillClient.animationTicks(), partialTick)
        );
        playback.lastClock = clock;
        if (player == Minecraft.getInstance().player) {
            ChantAnimationDiagnostics.posed();
        }
    }
}
