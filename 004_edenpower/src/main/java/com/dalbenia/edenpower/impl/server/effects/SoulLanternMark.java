/*
 * Tracks a soul lantern mark on a living entity: its lit window, level, relight cooldown, owner
 * and the damage taken while lit. The mark is stored as a serializable NeoForge attachment and
 * saved as NBT. A second boolean attachment sends only the lit flag to clients, and its read
 * handler passes each received value to ClientEffectTargets for rendering. Callers pass in
 * game-tick times, and the instance methods compare against those values instead of reading a
 * clock. Changing DATA never updates SYNC, so syncLit has to be called on its own.
 */
package com.dalbenia.edenpower.impl.server.effects;

import com.dalbenia.edenpower.impl.util.ClientEffectTargets;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.attachment.AttachmentSyncHandler;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * 魂灯标记: 记录目标身上的点亮状态、等级、重新点亮冷却与施加者.
 * <ul>
 *   <li>DATA —— 可序列化的服务端数据;</li>
 *   <li>SYNC —— 同步到客户端的点亮布尔值.</li>
 * </ul>
 */
public class SoulLanternMark implements INBTSerializable<CompoundTag> {

    /** 重新点亮冷却的结束时间 (游戏刻). */
    private long relightLockUntil;
    /** 点亮状态的结束时间 (游戏刻); {@code 0} 表示未点亮. */
    private long litUntil;
    /** 点亮等级. */
    private int level;
    /** 施加标记的实体 uuid. */
    @Nullable
    private UUID owner;
    /** 本次点亮期间累计承受的伤害. */
    private float takenDamage;

    /** 是否处于重新点亮冷却中. */
    public boolean isRelightLocked(long time) { return time < this.relightLockUntil; }

    /** 开始重新点亮冷却, 持续 60 ticks (3 秒). */
    public void startRelightLock(long time) { this.relightLockUntil = time + 60L; }

    /** 点亮状态的结束时间. */
    public long litUntil() { return this.litUntil; }

    /** 点亮等级. */
    public int level() { return this.level; }

    /** 给定时间是否处于点亮状态. */
    public boolean isLit(long time) { return this.litUntil > time; }

    /**
     * 点亮 100 ticks (5 秒), 等级至少为 1.
     */
    public void light(long time, int level) {
        // The lit window ends exclusively: light(1000, 2) sets litUntil to 1100, so isLit is true
        // up to tick 1099 and false at 1100. Relighting restarts the window from time rather than
        // extending it.
        this.litUntil = time + 100L;
        // A level of 0 or less is raised to 1, so a lit mark never has level 0.
        this.level = Math.max(1, level);
    }

    /** 熄灭并清零等级. */
    public void extinguish() {
        // Setting litUntil to 0 makes isLit false for any non-negative time. The relight cooldown
        // and owner are left as they are.
        this.litUntil = 0L;
        this.level = 0;
        this.takenDamage = 0F;
    }

    /** 本次点亮期间累计承受的伤害. */
    public float takenDamage() { return this.takenDamage; }

    /**
     * There is no clamp, and light does not reset this total; only extinguish clears it.
     */
    public void addTakenDamage(float damage) { this.takenDamage += damage; }

    /** 施加者 uuid. */
    @Nullable
    public UUID owner() { return this.owner; }

    /** 设置施加者 {@link #owner}. */
    public void setOwner(@Nullable UUID owner) { this.owner = owner; }

    // ---- INBTSerializable ----

    @Override
    public CompoundTag serializeNBT(HolderLookup.@NotNull Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("relightLockUntil", this.relightLockUntil);
        tag.putLong("litUntil", this.litUntil);
        tag.putInt("level", this.level);
        // The owner key is written only when an owner exists, so deserializeNBT can use hasUUID to
        // restore null.
        if (this.owner != null) tag.putUUID("owner", this.owner);
        tag.putFloat("takenDamage", this.takenDamage);
        return tag;
    }

    @Override
    public void deserializeNBT(HolderLookup.@NotNull Provider provider, CompoundTag tag) {
        // Missing keys read back as zero, so an empty tag gives an unlit, unlocked mark with level
        // 0.
        this.relightLockUntil = tag.getLong("relightLockUntil");
        this.litUntil = tag.getLong("litUntil");
        this.level = tag.getInt("level");
        this.owner = tag.hasUUID("owner") ? tag.getUUID("owner") : null;
        this.takenDamage = tag.getFloat("takenDamage");
    }

    // ============================== Attachment 注册 ==============================

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");

    /** DATA: 可序列化的标记数据. */
    public static final Supplier<AttachmentType<SoulLanternMark>> DATA = ATTACHMENT_TYPES.register(
            "soul_lantern_mark",
            () -> AttachmentType.serializable(SoulLanternMark::new).build());

    /**
     * SYNC: 通过 {@link AttachmentSyncHandler} 同步到客户端的点亮状态, 客户端收到后更新渲染目标.
     */
    public static final Supplier<AttachmentType<Boolean>> SYNC = ATTACHMENT_TYPES.register(
            "soul_lantern_sync",
            () -> AttachmentType.<Boolean>builder(() -> false)
                    .sync(new AttachmentSyncHandler<>() {
                        @Override
                        public void write(RegistryFriendlyByteBuf buf, Boolean attachment, boolean initialSync) {
                            // Exactly one boolean is written, and read must consume exactly the
                            // same bytes.
                            buf.writeBoolean(attachment);
                        }

                        @Override
                        public Boolean read(IAttachmentHolder holder, RegistryFriendlyByteBuf buf,
                                            @Nullable Boolean oldValue) {
                            boolean lit = buf.readBoolean();
                            // 客户端: 记录该实体的点亮状态以供渲染.
                            if (holder instanceof LivingEntity le) ClientEffectTargets.setLantern(le, lit);
                            return lit;
                        }
                    })
                    .build());

    // ============================== 对外 API ==============================

    /** 服务端设置并同步 {@link #SYNC}. */
    public static void syncLit(LivingEntity target, boolean lit) {
        // Calls on the client return here, so only the server changes and sends the flag. setData
        // must come before syncData, which sends the current value.
        if (target.level().isClientSide()) return;
        target.setData(SYNC, lit);
        target.syncData(SYNC);
    }

    /** 已同步的点亮状态. */
    public static boolean isLit(LivingEntity target) {
        // This avoids creating the attachment, and a missing value counts as unlit.
        return Boolean.TRUE.equals(target.getExistingDataOrNull(SYNC));
    }

    public static SoulLanternMark of(LivingEntity target) {
        // getData creates and attaches a default mark (all zero, no owner) on first access.
        return target.getData(DATA);
    }

    /** 已有的标记; 从未建立时为 {@code null}, 且不创建. */
    @Nullable
    public static SoulLanternMark existing(LivingEntity target) {
        return target.getExistingDataOrNull(DATA);
    }

    /** 把标记写回目标的附件, 随实体落盘. */
    public static void save(LivingEntity target) {
        // Stores the instance from of back under DATA on the target.
        target.setData(DATA, of(target));
    }
}
