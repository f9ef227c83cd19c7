/*
 * Read-only bundle of inputs for one damage channel check: the channel, the player and damage
 * source, the kind of event, the game time, and three damage amounts. Only code in this package
 * can construct it, and RecentDamage passes this constructor to the channel registry as the
 * context factory.
 */
package com.dalbenia.edenlib.api.damage;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

/** 一次伤害通道判定的只读输入。 */
public final class DamageContext {
    private final ResourceLocation channelId;
    private final ServerPlayer player;
    private final DamageSource source;
    private final DamageKind kind;
    private final long gameTime;
    /**
     * The three amounts are stored exactly as given; the constructor checks neither ranges nor
     * nulls for any field.
     */
    private final float finalDamage;
    private final float absorptionReduction;
    private final float shieldAbsorbed;

    /**
     * Package-private so that contexts come only from the DamageContext::new factory handed to
     * DamageChannels.
     */
    DamageContext(ResourceLocation channelId, ServerPlayer player, DamageSource source, DamageKind kind, long gameTime,
                  float finalDamage, float absorptionReduction, float shieldAbsorbed) {
        this.channelId = channelId;
        this.player = player;
        this.source = source;
        this.kind = kind;
        this.gameTime = gameTime;
        this.finalDamage = finalDamage;
        this.absorptionReduction = absorptionReduction;
        this.shieldAbsorbed = shieldAbsorbed;
    }

    public ResourceLocation channelId() { return channelId; }
    public ServerPlayer player() { return player; }
    public DamageSource source() { return source; }
    public DamageKind kind() { return kind; }
    public long gameTime() { return gameTime; }
    public float finalDamage() { return finalDamage; }
    public float absorptionReduction() { return absorptionReduction; }
    public float shieldAbsorbed() { return shieldAbsorbed; }
}
