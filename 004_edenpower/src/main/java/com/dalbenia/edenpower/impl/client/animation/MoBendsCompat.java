/*
 * Keeps every MoBends-dependent client animation call behind the single `installed` flag, which
 * `init` sets from the loaded-mod list. Each public entry point checks that flag and either
 * delegates to the nested `Installed` class or gives a neutral result: a zero vector, false, or
 * nothing done. `ClientChantStates` is cleared and ticked whether or not MoBends is present. Until
 * `init` runs, the flag is false and every call behaves as if MoBends were absent.
 */
package com.dalbenia.edenpower.impl.client.animation;

import com.dalbenia.edenpower.impl.client.screen.JointPoseScreen;

import goblinbob.mobends.compat.ModCompatManager;
import goblinbob.mobends.core.util.BenderHelper;
import goblinbob.mobends.standard.data.PlayerData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;

/**
 * Optional MoBends integration boundary. Real MoBends and JointPose types are only
 * touched from {@link Installed}, which is loaded exclusively when MoBends exists.
 */
public final class MoBendsCompat {
    /** Set by {@link #init()}; compatibility paths must check this before touching MoBends. */
    private static boolean installed;

    private MoBendsCompat() {
    }

    public static boolean available() {
        return installed;
    }

    /**
     * `Installed` is initialised only when the mod is loaded, so its pose providers are registered
     * only in that case.
     */
    public static void init() {
        installed = ModList.get().isLoaded("mobends");
        if (installed) Installed.init();
    }

    public static void start(int entityId, String skillId) {
        if (installed) Installed.start(entityId, skillId);
    }

    /**
     * Chant state is reset even without MoBends; the pose-specific state is reset only when
     * MoBends is installed.
     */
    public static void clear() {
        ClientChantStates.clear();
        if (installed) Installed.clear();
    }

    public static void remove(AbstractClientPlayer player) {
        if (installed) Installed.remove(player);
    }

    public static void channelChanged() {
        if (installed) Installed.channelChanged();
    }

    public static void tick() {
        ClientChantStates.tick();
        if (installed) Installed.tick();
    }

    /**
     * Interpolates across the ±180° seam and needs no MoBends. For example, with yBodyRotO 170,
     * yBodyRot -170 and partialTick 0.5, the wrapped difference is 20, giving 170 + 0.5 × 20 =
     * 180.
     */
    public static float bodyYaw(AbstractClientPlayer player, float partialTick) {
        return Mth.rotLerp(partialTick, player.yBodyRotO, player.yBodyRot);
    }

    public static Vec3 offset(AbstractClientPlayer player, float partialTick) {
        return installed ? Installed.offset(player, partialTick) : Vec3.ZERO;
    }

    public static Vec3 rightHandOffset(AbstractClientPlayer player, float partialTick) {
        return installed ? Installed.rightHandOffset(player, partialTick) : Vec3.ZERO;
    }

    public static boolean hasFirstPersonSpell(AbstractClientPlayer player) {
        return installed && Installed.hasFirstPersonSpell(player);
    }

    public static Vec3 firstPersonBodyOffset(AbstractClientPlayer player, float partialTick) {
        return installed ? Installed.firstPersonBodyOffset(player, partialTick) : Vec3.ZERO;
    }

    /**
     * Without MoBends, a translatable chat message is shown instead of the screen. The `false`
     * argument sends it to chat rather than the action bar. When no player exists, nothing
     * happens.
     */
    public static void openEditor() {
        var mc = Minecraft.getInstance();
        if (installed) {
            Installed.openEditor();
        } else if (mc.player != null) {
            mc.player.displayClientMessage(Component.translatable("message.eden_power.pose_editor.requires_mobends"), false);
        }
    }

    private static final class Installed {
        /**
         * Unlike the other poses, which are shared singletons, this one is held in a field, so the
         * same object is registered, cleared and removed.
         */
        private static final FrostChantPose FROST = new FrostChantPose();

        /**
         * Four providers are registered normally, and the generic chant pose is registered
         * separately as the fallback.
         */
        static void init() {
            PlayerPoseProviders.register(JointPoseEditor.INSTANCE);
            PlayerPoseProviders.register(SoulHomecomingDrawPose.INSTANCE);
            PlayerPoseProviders.register(InstantCastPose.INSTANCE);
            PlayerPoseProviders.register(FROST);
            PlayerPoseProviders.registerFallback(GenericChantPose.INSTANCE);
        }

        static void start(int entityId, String skillId) {
            InstantCastPose.INSTANCE.start(entityId, skillId);
        }

        /**
         * Resets the stored state of all five pose objects and the animation diagnostics.
         */
        static void clear() {
            InstantCastPose.INSTANCE.clear();
            GenericChantPose.INSTANCE.clear();
            SoulHomecomingDrawPose.INSTANCE.clear();
            FROST.clear();
            ChantAnimationDiagnostics.clear();
        }

        /**
         * Drops the player from each pose's state. Diagnostics are left untouched here.
         */
        static void remove(AbstractClientPlayer player) {
            InstantCastPose.INSTANCE.remove(player);
            GenericChantPose.INSTANCE.remove(player);
            SoulHomecomingDrawPose.INSTANCE.remove(player);
            FROST.remove(player);
        }

        static void channelChanged() {
            ChantAnimationDiagnostics.channelChanged();
        }

        static void tick() {
            ChantAnimationDiagnostics.tick();
        }

        static Vec3 offset(AbstractClientPlayer player, float partialTick) {
            return InstantCastOriginClient.offset(player, partialTick);
        }

        static Vec3 rightHandOffset(AbstractClientPlayer player, float partialTick) {
            return InstantCastOriginClient.rightHandOffset(player, partialTick);
        }

        static boolean hasFirstPersonSpell(AbstractClientPlayer player) {
            // Returns false when MoBends is not animating this player or another compat layer
            // takes over the animation.
            if (!BenderHelper.isEntityAnimated(player) || ModCompatManager.shouldDeferAnimation(player)) {
                return false;
            }
            // MoBends data is fetched through the player's renderer, so non-player renderers are
            // rejected first.
            var renderer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(player);
            if (!(renderer instanceof PlayerRenderer playerRenderer)) return false;
            PlayerData data = (PlayerData) BenderHelper.getData(player, playerRenderer);
            if (data == null || !MoBendsPoseBridge.canPose(data)) return false;
            // A matching provider counts as a first-person spell unless it is the joint pose
            // editor, so editing a pose does not trigger spell handling.
            IPlayerPoseProvider provider = PlayerPoseProviders.find(player);
            return provider != null && provider != JointPoseEditor.INSTANCE;
        }

        static Vec3 firstPersonBodyOffset(AbstractClientPlayer player, float partialTick) {
            return InstantCastOriginClient.firstPersonBodyOffset(player, partialTick);
        }

        static void openEditor() {
            Minecraft.getInstance().setScreen(new JointPoseScreen());
        }
    }
}
