// Stand-in for NeoForge's AttachmentType: only the members this project calls.
package net.neoforged.neoforge.attachment;

import java.util.Objects;
import java.util.function.Supplier;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.common.util.INBTSerializable;

/**
 * A kind of data attached to holders: how to make its default value, and optionally how to save
 * it, whether a player keeps it through death, and how it is synced to the client.
 */
public final class AttachmentType<T> {
    private final Supplier<T> defaultValue;
    private final boolean serializable;
    private final boolean copyOnDeath;
    private final AttachmentSyncHandler<T> syncHandler;

    private AttachmentType(Builder<T> builder) {
        this.defaultValue = builder.defaultValue;
        this.serializable = builder.serializable;
        this.copyOnDeath = builder.copyOnDeath;
        this.syncHandler = builder.syncHandler;
    }

    public static <T> Builder<T> builder(Supplier<T> defaultValue) {
        return new Builder<>(defaultValue);
    }

    /** For values that save themselves as NBT. */
    public static <S extends INBTSerializable<?>> Builder<S> serializable(Supplier<S> defaultValue) {
        Builder<S> builder = new Builder<>(defaultValue);
        builder.serializable = true;
        return builder;
    }

    public T createDefault(IAttachmentHolder holder) {
        return Objects.requireNonNull(defaultValue.get(), "attachment default");
    }

    public boolean copyOnDeath() {
        return copyOnDeath;
    }

    public AttachmentSyncHandler<T> syncHandler() {
        return syncHandler;
    }

    /** The saved form of a value, or null when this type is not saved. */
    @SuppressWarnings("unchecked")
    public Tag write(T value, HolderLookup.Provider provider) {
        return serializable ? ((INBTSerializable<Tag>) value).serializeNBT(provider) : null;
    }

    /** A value read back from its saved form. */
    @SuppressWarnings("unchecked")
    public T read(IAttachmentHolder holder, Tag tag, HolderLookup.Provider provider) {
        T value = createDefault(holder);
        ((INBTSerializable<Tag>) value).deserializeNBT(provider, tag);
        return value;
    }

    public static class Builder<T> {
        private final Supplier<T> defaultValue;
        private boolean serializable;
        private boolean copyOnDeath;
        private AttachmentSyncHandler<T> syncHandler;

        private Builder(Supplier<T> defaultValue) {
            this.defaultValue = defaultValue;
        }

        /** Keeps the value on the new player object after death; needs a serializable type. */
        public Builder<T> copyOnDeath() {
            if (!serializable) throw new IllegalStateException("copyOnDeath needs a serializer");
            copyOnDeath = true;
            return this;
        }

        public Builder<T> sync(AttachmentSyncHandler<T> handler) {
            syncHandler = handler;
            return this;
        }

        public AttachmentType<T> build() {
            return new AttachmentType<>(this);
        }
    }
}
