/*
 * A per-player attachment that holds the mana pool and a sync tracker. Only the pool is persisted:
 * the nested Codec wraps a body with the initialized flag and mana under the "mana" key, and
 * checks on read that an uninitialized pool holds zero. The sync tracker is not saved and is
 * cleared on load, so the next sync check compares against nothing that was sent. DATA registers
 * the attachment type under the eden_power namespace.
 */
package com.dalbenia.edenpower.impl.server.mana;

import com.dalbenia.edenpower.ability.ManaState;
import com.dalbenia.edenpower.impl.persistence.SmallStateFormat;
import com.dalbenia.edenpower.impl.util.ManaSyncState;

import java.util.function.Supplier;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class ManaData implements INBTSerializable<CompoundTag> {
    private final ManaState state = new ManaState();
    private final ManaSyncState sync = new ManaSyncState();

    /**
     * False means the pool has never been set. ManaManager fills it to the current maximum on
     * first read.
     */
    public boolean hasMana() { return state.initialized(); }
    public float getMana() { return state.mana(); }
    public void setMana(float mana) { state.set(mana); }

    public boolean needsManaSync(float mana, float maxMana, float regen) {
        return sync.needsSync(mana, maxMana, regen);
    }

    public boolean needsManaSync(float mana, float maxMana, float regen, boolean continuous) {
        return sync.needsSync(mana, maxMana, regen, continuous);
    }

    /**
     * Stores the values just broadcast in the sync tracker. ManaManager calls it right after
     * sending to the client.
     */
    public void noteManaSynced(float mana, float maxMana, float regen) {
        sync.sent(mana, maxMana, regen);
    }

    @Override
    public CompoundTag serializeNBT(HolderLookup.Provider regs) {
        // Only the initialized flag and the mana amount are written, not the sync tracker.
        return Codec.write(state.initialized(), state.mana());
    }

    @Override
    public void deserializeNBT(HolderLookup.Provider regs, CompoundTag nbt) {
        state.restore(Codec.read(nbt));
        // A restored attachment has not been broadcast yet.
        sync.clear();
    }

    public static final class Codec {
        private static CompoundTag body(boolean initialized, float mana) {
            CompoundTag body = new CompoundTag();
            body.putBoolean("initialized", initialized);
            body.putFloat("mana", mana);
            return body;
        }

        public static CompoundTag write(boolean initialized, float mana) {
            return SmallStateFormat.wrap("mana", body(initialized, mana));
        }

        public static ManaState.Snapshot read(CompoundTag tag) {
            // The fallback body passed here is an uninitialized, empty pool.
            CompoundTag body = SmallStateFormat.read("mana", tag, body(false, 0));
            SmallStateFormat.nonnegative(body, "mana");
            SmallStateFormat.booleanField(body, "initialized");
            // An uninitialized pool must carry zero mana.
            if (!body.getBoolean("initialized") && body.getFloat("mana") != 0) {
                throw new IllegalArgumentException("未初始化法力必须为零");
            }
            return new ManaState.Snapshot(body.getBoolean("initialized"), body.getFloat("mana"));
        }
    }

    public static final DeferredRegister<AttachmentType<?>> TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");

    /**
     * Each new attachment starts as an empty, uninitialized ManaData. The supplier resolves only
     * after TYPES has been registered.
     */
    public static final Supplier<AttachmentType<ManaData>> DATA = TYPES.register(
            "mana", () -> AttachmentType.builder(ManaData::new).build());
}
