/*
 * Tracks which in-world instance of each pet UUID is the real one, decides whether a joining pet
 * entity may enter the world, and moves pets between the world and saved snapshots. Three static
 * maps are shared by all methods: LIVE caches the admitted instance per UUID, PERMITS lets an
 * entity built by release pass the join check, and JOINS keeps the last join event so a later
 * cancellation can be detected. release must put its permit before adding the entity, because
 * joining reads PERMITS during that add. capture, checkpoint and checkpointOnLeave all save
 * through snapshots and report failures to PetData as unsafe checkpoints.
 */
package com.dalbenia.edenpower.pet;

import com.google.common.collect.MapMaker;
import com.dalbenia.edenpower.impl.compat.SoulHomecomingSable;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class PetTransfer {
    // 实例唯一码在实体持久化数据中的键
    private static final String TOKEN = "eden_pet_instance";
    /**
     * Weak values let an entity be garbage-collected without an explicit forget; live and forget
     * still evict removed or replaced instances themselves.
     */
    private static final Map<UUID, LivingEntity> LIVE = new MapMaker().weakValues().makeMap();
    /**
     * Holds only the entity object currently being released; release removes it in its finally
     * block.
     */
    private static final Map<UUID, LivingEntity> PERMITS = new HashMap<>();
    /**
     * The event is kept after joining returns, so rejectedJoin can notice a cancellation made
     * later by another listener.
     */
    private static final Map<UUID, EntityJoinLevelEvent> JOINS = new HashMap<>();

    private PetTransfer() {
    }

    /**
     * A saved tag with no instance code reads as PetData.INITIAL.
     */
    static UUID token(CompoundTag saved) {
        CompoundTag data = saved.getCompound("NeoForgeData");
        return data.hasUUID(TOKEN) ? data.getUUID(TOKEN) : PetData.INITIAL;
    }

    /**
     * Writes into a copy of the child compound and then puts it back, so the existing child object
     * is not changed and a missing one is created.
     */
    static void stamp(CompoundTag saved, UUID token) {
        CompoundTag data = saved.getCompound("NeoForgeData").copy();
        data.putUUID(TOKEN, token);
        saved.put("NeoForgeData", data);
    }

    static UUID token(Entity entity) {
        CompoundTag tag = entity.getPersistentData();
        return tag.hasUUID(TOKEN) ? tag.getUUID(TOKEN) : PetData.INITIAL;
    }

    /**
     * Clears any older join record for this UUID; joining adds the fresh event right after this
     * call.
     */
    static void remember(LivingEntity pet) {
        LIVE.put(pet.getUUID(), pet);
        JOINS.remove(pet.getUUID());
    }

    static boolean rejectedJoin(LivingEntity pet) {
        EntityJoinLevelEvent join = JOINS.get(pet.getUUID());
        // 同 UUID 不同实例都可能取消加入，查询时必须校验事件对象身份
        return join != null && join.getEntity() == pet && join.isCanceled();
    }

    /**
     * Returns the cached instance unless it was removed or its join was canceled; remove(id, pet)
     * evicts only that object, and its join record is dropped only once the entity is removed.
     */
    static LivingEntity live(UUID id) {
        LivingEntity pet = LIVE.get(id);
        if (pet != null && (pet.isRemoved() || rejectedJoin(pet))) {
            LIVE.remove(id, pet);
            if (pet.isRemoved()) JOINS.remove(id);
            return null;
        }
        return pet;
    }

    static void forget(Entity pet) {
        // 只清除同一实例的缓存，同 UUID 的新实例不受影响
        if (LIVE.remove(pet.getUUID(), pet)) JOINS.remove(pet.getUUID());
    }

    /**
     * Empties all three maps together, so no permit or join record outlives the cache.
     */
    static void clear() {
        LIVE.clear();
        PERMITS.clear();
        JOINS.clear();
    }
    /**
     * 准入由数据阶段、实例唯一码和放出许可决定
     */
    static boolean admitted(PetData data, UUID id, UUID token, boolean permit) {
        // Untracked ids always pass, a mismatched instance code always fails, and a tracked id
        // with no entry in data.get passes. Otherwise the pet needs a release permit or one of the
        // four listed states, so a pet in any other state gets in only through release.
        if (!data.tracked(id)) return true;
        if (!data.token(id).equals(token)) return false;
        if (data.get(id) == null) return true;
        return permit || data.state(id) == PetData.State.ACTIVE
                || data.state(id) == PetData.State.DORMANT
                || data.state(id) == PetData.State.RELEASED
                || data.state(id) == PetData.State.UNSAFE;
    }

    public static void joining(EntityJoinLevelEvent event) {
        // Only server-side living entities are checked; everything else joins unchanged.
        if (!(event.getLevel() instanceof ServerLevel level) || !(event.getEntity() instanceof LivingEntity pet)) return;
        PetData data = PetData.get(level.getServer());
        if (!data.tracked(pet.getUUID())) return;
        if (!data.trusted()) return;
        // The permit counts only for the exact object that release registered, not for another
        // entity with the same UUID.
        boolean permit = PERMITS.get(pet.getUUID()) == pet;
        LivingEntity previous = live(pet.getUUID());
        // A second live instance with the same UUID is canceled even when the token check passes.
        if (!admitted(data, pet.getUUID(), token(pet), permit) || previous != null && previous != pet) {
            event.setCanceled(true);
            return;
        }
        data.applyName(pet);
        remember(pet);
        // Stored after remember, because remember clears this entry.
        JOINS.put(pet.getUUID(), event);
    }

    /**
     * A pet counts as safe to save only when it is alive, not removed, not carrying or riding
     * anything, and not leashed.
     */
    static boolean safe(LivingEntity pet) {
        return pet.isAlive() && !pet.isRemoved()
                && !pet.isVehicle() && !pet.isPassenger()
                && !(pet instanceof Mob mob && mob.isLeashed());
    }

    /**
     * 保存前先落一次外观；不安全、不可序列化或超过 1 MiB 时返回空标签
     */
    static CompoundTag snapshot(LivingEntity pet) {
        // Appearance is flushed first so the saved tag includes it.
        PetAppearanceEvents.flushOne(pet);
        CompoundTag saved = new CompoundTag();
        // 1048576 bytes is 1 MiB; an oversized, unsafe or unsaved pet yields the empty tag.
        if (safe(pet) && pet.getType().canSerialize() && pet.save(saved) && saved.sizeInBytes() <= 1048576) {
            return saved;
        }
        return new CompoundTag();
    }

    /**
     * 离场时提交检查点；无法安全保存时标记为不安全
     */
    static void checkpointOnLeave(LivingEntity pet, PetData data, PetRecord record) {
        // When the data cannot be written, or after the ground and riding checks, the method
        // returns without marking anything unsafe.
        if (!data.writable()) return;
        // 未注册类型、骑乘、被拴或不在地面时不写快照
        try {
            String type = pet.getEncodeId();
            if (type == null || pet.isPassenger() || pet.isVehicle() || pet instanceof Mob mob && mob.isLeashed()
                    || !SoulHomecomingSable.groundEntity(pet)) return;
            // saveWithoutId plus an explicit id string gives the same tag shape as a full save.
            CompoundTag saved = pet.saveWithoutId(new CompoundTag());
            saved.putString("id", type);
            // Only a successful checkpoint returns here; a failed checkpoint or an exception falls
            // through to the unsafe mark.
            if (data.checkpoint(record, saved, true)) return;
        } catch (RuntimeException ex) {
            PetLog.LOGGER.warn("保存宠物离场快照失败：{}", record.id(), ex);
        }
        data.unsafeCheckpoint(record);
    }

    static boolean capture(LivingEntity pet, boolean dormant) {
        if (!(pet.level() instanceof ServerLevel level) || !safe(pet)) return false;
        PetData data = PetData.get(level.getServer());
        UUID owner = PetTypes.owner(pet);
        // The pet must be owned, writable, not already stored or dead, and carry the current
        // instance code.
        if (owner == null || data.owned(owner, pet.getUUID()) == null || !data.writable()
                || data.isStored(pet.getUUID()) || data.isDead(pet.getUUID())
                || !data.token(pet.getUUID()).equals(token(pet))) return false;
        try {
            CompoundTag saved = snapshot(pet);
            PetRecord record = PetTypes.snapshot(pet, owner);
            if (saved.isEmpty()) return false;
            data.refresh(record);
            // Depending on dormant, the write goes to a dormant checkpoint or to storage; the last
            // lambda undoes that same write, passing false to checkpoint or taking the stored copy
            // back.
            boolean captured = PetHandoff.capture(() -> dormant
                            ? data.checkpoint(record, saved, true)
                            : data.store(owner, pet.getUUID(), saved, pet.getMaxHealth()),
                    pet::discard, pet::isRemoved, () -> {
                if (dormant) data.checkpoint(record, saved, false);
                else data.takeStored(owner, pet.getUUID());
            });
            if (captured) forget(pet);
            return captured;
        } catch (RuntimeException ex) {
            PetLog.LOGGER.error("宠物收容交接异常，保留已落盘快照或原实体：{}", pet.getUUID(), ex);
            // After an exception, the capture counts as done only if the entity is already gone
            // and a non-empty snapshot is on record.
            return pet.isRemoved() && !data.snapshot(pet.getUUID()).isEmpty();
        }
    }

    static void checkpoint(LivingEntity pet) {
        if (!(pet.level() instanceof ServerLevel level)) return;
        PetData data = PetData.get(level.getServer());
        UUID owner = PetTypes.owner(pet);
        if (owner == null || data.owned(owner, pet.getUUID()) == null
                || data.isStored(pet.getUUID()) || data.isDead(pet.getUUID())
                || !data.token(pet.getUUID()).equals(token(pet))) return;
        // Built before the try so the catch can still mark this record unsafe.
        PetRecord record = PetTypes.snapshot(pet, owner);
        try {
            CompoundTag saved = snapshot(pet);
            if (saved.isEmpty()) {
                data.unsafeCheckpoint(record);
            } else {
                data.checkpoint(record, saved, false);
            }
        } catch (RuntimeException ex) {
            data.unsafeCheckpoint(record);
            PetLog.LOGGER.warn("宠物检查点失败，禁用旧快照自动召回", ex);
        }
    }

    /**
     * A null entity means failure, and failure then holds a short code; a success carries an empty
     * string.
     */
    record Result(LivingEntity entity, String failure) {
        boolean succeeded() {
            return entity != null;
        }

        static Result failed(String code) {
            return new Result(null, code);
        }
    }

    /**
     * 从快照建体并放入世界；只有 payment 内提交成功才算完成，否则移除实体并回滚
     */
    static Result release(ServerPlayer player, PetRecord record, CompoundTag saved,
                          Function<LivingEntity, String> prepare, Function<BooleanSupplier, Boolean> payment) {
        PetData data = PetData.get(player.server);
        if (!data.writable() || data.owned(player.getUUID(), record.id()) == null) return Result.failed("unavailable");
        // 同 UUID 实体已存在时拒绝
        if (PetService.locate(player.server, record.id()) != null) return Result.failed("duplicate");
        LivingEntity pet = null;
        PetData.Body previous = null;
        // A one-element array so the payment lambda can record whether finishRelease committed.
        boolean[] committed = {false};
        try {
            // The caller's tag is copied so entity creation cannot alter it.
            Entity created = EntityType.create(saved.copy(), player.serverLevel()).orElse(null);
            // The created entity must match the record's UUID and type id, be alive and a
            // supported pet, and be owned by this player.
            if (!(created instanceof LivingEntity living)
                    || !record.id().equals(living.getUUID())
                    || !living.isAlive()
                    || !record.type().equals(BuiltInRegistries.ENTITY_TYPE.getKey(living.getType()).toString())
                    || !PetTypes.supported(living)
                    || !player.getUUID().equals(PetTypes.owner(living))) return Result.failed("load_failed");
            pet = living;
            // 和平难度下不放出敌对生物
            if (player.serverLevel().getDifficulty() == Difficulty.PEACEFUL
                    && pet.getType().getCategory() == MobCategory.MONSTER) {
                return Result.failed("peaceful");
            }
            // prepare returns an empty string when ready, otherwise a failure code that is passed
            // straight back.
            String problem = prepare.apply(pet);
            if (!problem.isEmpty()) return Result.failed(problem);
            CompoundTag target = snapshot(pet);
            if (target.isEmpty()) return Result.failed("save_failed");
            // A null previous means nothing was begun, so the finally block neither discards nor
            // rolls back.
            previous = data.beginRelease(PetTypes.snapshot(pet, player.getUUID()), target);
            if (previous == null) return Result.failed("save_failed");
            // 写入当前唯一码，并在加入事件中临时放行该实例
            pet.getPersistentData().putUUID(TOKEN, data.token(record.id()));
            PERMITS.put(record.id(), pet);
            pet.setDeltaMovement(Vec3.ZERO);
            pet.resetFallDistance();
            // Besides addFreshEntity returning true, the level must hand back this exact object
            // for the UUID.
            if (!player.serverLevel().addFreshEntity(pet) || pet.isRemoved()
                    || player.serverLevel().getEntity(record.id()) != pet) return Result.failed("blocked");
            // 加入世界后再次确认玩家、所有者与唯一码仍然有效
            if (!player.isAlive() || player.isSpectator() || !record.id().equals(pet.getUUID())
                    || !player.getUUID().equals(PetTypes.owner(pet)) || !data.token(record.id()).equals(token(pet))) {
                return Result.failed("unavailable");
            }
            // Saved again after joining, so the committed snapshot reflects the pet as placed in
            // the world.
            CompoundTag confirmed = snapshot(pet);
            PetRecord arrived = PetTypes.snapshot(pet, player.getUUID());
            // 放出记录在扣费事务内提交
            if (!payment.apply((java.util.function.BooleanSupplier) () -> {
                committed[0] = data.finishRelease(arrived, confirmed);
                return committed[0];
            })) {
                return Result.failed("save_failed");
            }
            remember(pet);
            return new Result(pet, "");
        } catch (RuntimeException ex) {
            PetLog.LOGGER.error("宠物放出交接失败，独立仓库保留完整快照：{}", record.id(), ex);
            // An exception after the commit still counts as a successful release.
            return committed[0] ? new Result(pet, "") : Result.failed("load_failed");
        } finally {
            // Two-argument remove drops only this pet's permit.
            PERMITS.remove(record.id(), pet);
            if (!committed[0] && previous != null) {
                // 未提交时移除已放出的实体
                try {
                    if (pet != null) {
                        pet.discard();
                        forget(pet);
                    }
                } catch (RuntimeException ex) {
                    PetLog.LOGGER.error("未提交宠物撤销失败，保留交接状态", ex);
                }
                // With pet null, or after a successful discard, the data is rolled back; if
                // discard failed, the handoff state is left as it is.
                if (pet == null || pet.isRemoved()) {
                    // 实体确已移除时才回滚数据
                    data.rollbackRelease(record, previous);
                }
            }
        }
    }
}
