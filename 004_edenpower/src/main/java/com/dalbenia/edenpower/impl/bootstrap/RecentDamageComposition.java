/*
 * Registers one recent-damage channel with the library under a fixed id and exposes it through
 * static helpers. install builds the options and keeps the returned handle in a static field.
 * remainingTicks and recordShieldHit both go through handle(), so they throw until install has
 * run. verify checks that the channel is registered and that four click sounds resolve to non-null
 * values.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenlib.api.audio.LibSounds;
import com.dalbenia.edenlib.api.damage.ClientSyncMode;
import com.dalbenia.edenlib.api.damage.DamageChannelOptions;
import com.dalbenia.edenlib.api.damage.DamageWindowStore;
import com.dalbenia.edenlib.api.damage.RecentDamage;
import com.dalbenia.edenlib.api.damage.RecentDamageHandle;
import com.dalbenia.edenlib.api.damage.ShieldTracking;
import com.dalbenia.edenpower.impl.server.active.SoundRegistry;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingBox;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;

import java.util.Objects;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

public final class RecentDamageComposition {
    private static final ResourceLocation ID = ResourceLocation.parse("eden_power:recent_damage");
    /**
     * Null until install runs. Each call to install replaces it with the handle from a new
     * registration.
     */
    private static RecentDamageHandle handle;

    private RecentDamageComposition() {}

    public static void install() {
        DamageChannelOptions options = DamageChannelOptions.builder()
                .store(new DamageWindowStore() {
                    // The end of the damage window lives in the player's SoulHomecomingBox
                    // attachment, and the library reads and writes it through this store rather
                    // than holding it itself.
                    @Override public long readUntil(ServerPlayer player) {
                        return player.getData(SoulHomecomingBox.Registration.DATA).getDamageUntil();
                    }

                    @Override public void writeUntil(ServerPlayer player, long until) {
                        player.getData(SoulHomecomingBox.Registration.DATA).setDamageUntil(until);
                    }
                })
                .windowTicks(200)
                .shieldTracking(ShieldTracking.STANDARD)
                .clientSync(ClientSyncMode.NONE)
                .afterRecorded(event -> SoulHomecomingEffect.onRecentDamageRecorded(event.player()))
                .build();
        handle = RecentDamage.register(ID, options);
    }

    public static void verify() {
        RecentDamage.requireRegistered(ID);
        // requireNonNull throws a NullPointerException carrying the given message when a
        // registered sound supplier returns null. Two library sounds and two of this mod's own
        // sounds are checked.
        Objects.requireNonNull(LibSounds.UI_CLICK_2.get(), "库点击音效二");
        Objects.requireNonNull(LibSounds.UI_CLICK_3.get(), "库点击音效三");
        Objects.requireNonNull(SoundRegistry.UI_CLICK_2.get(), "本体兼容点击音效二");
        Objects.requireNonNull(SoundRegistry.UI_CLICK_3.get(), "本体兼容点击音效三");
    }

    public static long remainingTicks(ServerPlayer player) { return handle().remainingTicks(player); }

    public static void recordShieldHit(ServerPlayer player, DamageSource source, float absorbedAmount) {
        handle().recordShieldHit(player, source, absorbedAmount);
    }

    /**
     * The guard turns use before install into an IllegalStateException naming the channel id,
     * instead of a NullPointerException.
     */
    private static RecentDamageHandle handle() {
        if (handle == null) throw new IllegalStateException("受伤通道未装配：" + ID);
        return handle;
    }
}
