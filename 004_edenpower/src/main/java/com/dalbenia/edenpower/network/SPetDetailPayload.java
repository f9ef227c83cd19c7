/*
 * Carries the server's detailed view of one pet to the client: its id, the request number it
 * answers, entity type, availability, stored and loaded flags, health, dimension and block
 * position, an NBT appearance summary, death and revive flags, and appearance versioning fields.
 * The two shorter constructors chain down to the canonical one and fill defaults, and
 * withAppearance swaps in newer appearance data. STREAM_CODEC defines the wire format by its field
 * order, so decode must read exactly what encode writes. Both directions reject a summary over
 * 65536 bytes, and handle queues PetClientDispatch.details on the receiving side's main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.pet.PetAppearance;
import com.dalbenia.edenpower.pet.PetClientDispatch;
import com.dalbenia.edenpower.pet.PetData;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SPetDetailPayload(UUID id, int request, String entityType, boolean available, boolean stored,
                                boolean loaded, float health, float maxHealth, String dimension, int x, int y, int z,
                                CompoundTag appearance, boolean dead, boolean revivable, UUID appearanceId,
                                long appearanceRevision, boolean appearancePatch) implements CustomPacketPayload {
    /**
     * Used when no appearance update is involved: appearanceId becomes PetData.INITIAL, revision 0
     * and patch false.
     */
    public SPetDetailPayload(UUID id, int request, String entityType, boolean available, boolean stored, boolean loaded,
                             float health, float maxHealth, String dimension, int x, int y, int z,
                             CompoundTag appearance, boolean dead, boolean revivable) {
        this(id, request, entityType, available, stored, loaded, health, maxHealth, dimension,
                x, y, z, appearance, dead, revivable,
                PetData.INITIAL, 0L, false);
    }
    /** Constructor for callers that omit dead/revivable; both default to false. */
    public SPetDetailPayload(UUID id, int request, String entityType, boolean available, boolean stored, boolean loaded,
                             float health, float maxHealth, String dimension, int x, int y, int z,
                             CompoundTag appearance) {
        // Goes through the 15-argument constructor, so the versioning defaults from there also
        // apply here.
        this(id, request, entityType, available, stored, loaded, health, maxHealth, dimension,
                x, y, z, appearance, false, false);
    }

    /**
     * Keeps every status field from this record and takes data, id, revision and patch from the
     * update; a new record is returned and this one is left as it is.
     */
    public SPetDetailPayload withAppearance(PetAppearance.Update update) {
        return new SPetDetailPayload(id, request, entityType, available, stored, loaded, health, maxHealth,
                dimension, x, y, z, update.data(), dead, revivable,
                update.id(), update.revision(), update.patch());
    }

    public static final Type<SPetDetailPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "pet_detail"));
    /**
     * The hand-written codec fixes the wire order: id, request, type, three flags, two health
     * floats, dimension, x, y, z, NBT, dead, revivable, appearance id, revision, patch.
     */
    public static final StreamCodec<FriendlyByteBuf, SPetDetailPayload> STREAM_CODEC = new StreamCodec<>() {
        public SPetDetailPayload decode(FriendlyByteBuf b) {
            UUID id = b.readUUID();
            int request = b.readVarInt();
            // readUtf(256) throws on a string longer than 256 characters; encode uses the same
            // limit for entityType and dimension.
            String type = b.readUtf(256);
            boolean available = b.readBoolean();
            boolean stored = b.readBoolean();
            boolean loaded = b.readBoolean();
            float hp = b.readFloat();
            float max = b.readFloat();
            String dimension = b.readUtf(256);
            int x = b.readInt();
            int y = b.readInt();
            int z = b.readInt();
            // readNbt can return null; a null tag or one over 65536 bytes throws before the
            // remaining fields are read.
            CompoundTag view = b.readNbt();
            if (view == null || view.sizeInBytes() > 65536) {
                throw new IllegalArgumentException("宠物外观摘要超限");
            }
            // Java evaluates the arguments left to right, so the five trailing reads take dead,
            // revivable, appearanceId, revision and patch in the same order that encode writes
            // them.
            return new SPetDetailPayload(id, request, type, available, stored, loaded, hp, max,
                    dimension, x, y, z, view, b.readBoolean(), b.readBoolean(),
                    b.readUUID(), b.readVarLong(), b.readBoolean());
        }

        public void encode(FriendlyByteBuf b, SPetDetailPayload p) {
            // The size check runs before anything is written, so an oversize summary throws with
            // none of this payload's fields in the buffer.
            if (p.appearance.sizeInBytes() > 65536) {
                throw new IllegalArgumentException("宠物外观摘要超限");
            }
            b.writeUUID(p.id);
            b.writeVarInt(p.request);
            b.writeUtf(p.entityType, 256);
            b.writeBoolean(p.available);
            b.writeBoolean(p.stored);
            b.writeBoolean(p.loaded);
            b.writeFloat(p.health);
            b.writeFloat(p.maxHealth);
            b.writeUtf(p.dimension, 256);
            b.writeInt(p.x);
            b.writeInt(p.y);
            b.writeInt(p.z);
            b.writeNbt(p.appearance);
            b.writeBoolean(p.dead);
            b.writeBoolean(p.revivable);
            b.writeUUID(p.appearanceId);
            // VarLong keeps small revision numbers short on the wire; revision 0 takes one byte.
            b.writeVarLong(p.appearanceRevision);
            b.writeBoolean(p.appearancePatch);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * enqueueWork defers the dispatch to the main thread, off the network thread that decoded the
     * packet.
     */
    public static void handle(SPetDetailPayload p, IPayloadContext c) {
        c.enqueueWork(() -> PetClientDispatch.details(p));
    }
}
