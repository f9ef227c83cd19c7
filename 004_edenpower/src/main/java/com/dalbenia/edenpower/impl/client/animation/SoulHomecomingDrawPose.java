/*
 * Pose provider that keeps one SoulHomecomingDrawMotion per client player and feeds it the channel
 * effect's drawing state along with an animation clock. isPosing keeps a player posed while
 * drawing, and for a short tail after drawing stops so the exit blend can finish; otherwise it
 * drops that player's state. perform drives the motion on the right arm and forearm each frame.
 * restoreRenderedPose puts the last blended rotations back on the rendered model.
 */
package com.dalbenia.edenpower.impl.client.animation;

import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;
import com.dalbenia.edenpower.impl.client.render.SoulHomecomingChannelEffect;

import goblinbob.mobends.standard.data.BipedEntityData;
import goblinbob.mobends.standard.mutators.BipedMutator;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

public final class SoulHomecomingDrawPose implements IPlayerPoseProvider {

    public static final SoulHomecomingDrawPose INSTANCE = new SoulHomecomingDrawPose();

    /**
     * Per-player state: lastClock is reused while the game is paused, and lastDrawingClock marks
     * the last frame on which drawing was seen.
     */
    private static final class Playback {
        final SoulHomecomingDrawMotion motion = new SoulHomecomingDrawMotion();
        double lastClock;
        double lastDrawingClock;
    }

    /**
     * Weak keys let entries go once a player object is no longer referenced elsewhere.
     */
    private final Map<AbstractClientPlayer, Playback> playing = new WeakHashMap<>();

    private SoulHomecomingDrawPose() {
    }

    public void clear() {
        playing.clear();
    }

    public void remove(AbstractClientPlayer player) {
        playing.remove(player);
    }

    private static float partial() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }

    /**
     * Freezing the clock while paused stops the exit blend and the grace window from advancing.
     */
    private static double clock(Playback playback) {
        return Minecraft.getInstance().isPaused()
            ? playback.lastClock
            : ActiveSkillClient.animationTicks() + partial();
    }

    @Override
    public boolean isPosing(AbstractClientPlayer player) {
        Minecraft mc = Minecraft.getInstance();
        // Players in another level, dead or removed lose their playback state.
        if (player == null || player.level() != mc.level || !player.isAlive() || player.isRemoved()) {
            remove(player);
            return false;
        }
        if (SoulHomecomingChannelEffect.drawing(player, partial()) != null) return true;
        Playback playback = playing.get(player);
        // Grace window is EXIT_TICKS + 1 = 7 ticks: if drawing ended at clock 100, the player is
        // still posed at 106.5 but not at 107.5.
        if (playback != null && playback.motion.active()
            && clock(playback) - playback.lastDrawingClock <= SoulHomecomingDrawMotion.EXIT_TICKS + 1.0D)
            return true;
        remove(player);
        return false;
    }

    @Override
    public boolean applyAfterCompatibility() {
        return true;
    }

    @Override
    public void perform(BipedEntityData<?> data, AbstractClientPlayer player, float ticksPerFrame) {
        SoulHomecomingChannelEffect.Drawing drawing = SoulHomecomingChannelEffect.drawing(player, partial());
        // Created lazily on the first frame the player is posed.
        Playback playback = playing.computeIfAbsent(player, ignored -> new Playback());
        double clock = clock(playback);
        if (drawing != null) playback.lastDrawingClock = clock;
        // When not drawing, id 0 and progress 0 are placeholders that apply does not read in its
        // exit branch.
        playback.motion.apply(data.rightArm.rotation,
            data.rightForeArm.rotation,
            drawing != null,
            drawing == null ? 0L : drawing.castId(),
            drawing == null ? 0F : drawing.progress(),
            clock);
        playback.lastClock = clock;
    }

    @Override
    public void restoreRenderedPose(BipedMutator<?, ?, ?> model, AbstractClientPlayer player) {
        Playback playback = playing.get(player);
        // If there is no playback, or the motion is inactive, the model keeps whatever rotations
        // it already has.
        if (playback != null) {
            playback.motion.restore(model.getRightArm().rotation,
                model.getRightForeArm().rotation);
        }
    }
}
