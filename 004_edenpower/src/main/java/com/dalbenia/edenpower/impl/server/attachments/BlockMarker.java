/*
 * Records marked block positions per chunk as a set of BlockPos.asLong values, kept in a Marks
 * attachment that is saved with that chunk. MarkBlock adds a position, RemoveBlock drops it and
 * IsPlayerPlaced tests membership; each resolves the chunk from the position itself.
 */
package com.dalbenia.edenpower.impl.server.attachments;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.util.INBTSerializable;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

import org.jetbrains.annotations.NotNull;

/**
 * Marks blocks a player placed (unripe harvestables and ores), so breaking them earns nothing.
 * The marks live on their chunk as packed positions and are saved with it.
 */
public final class BlockMarker {
    private BlockMarker() {
    }

    public static boolean IsPlayerPlaced(Level level, BlockPos pos) {
        // getExistingDataOrNull means a lookup in a chunk without marks creates no empty
        // attachment.
        Marks marks = level.getChunkAt(pos).getExistingDataOrNull(MARKS);
        return marks != null && marks.positions.contains(pos.asLong());
    }

    public static void MarkBlock(Level level, BlockPos pos) {
        LevelChunk chunk = level.getChunkAt(pos);
        // getData creates the attachment on the first mark. The chunk is flagged unsaved only when
        // add changed the set, so marking the same position twice does not dirty it.
        if (chunk.getData(MARKS).positions.add(pos.asLong())) chunk.setUnsaved(true);
    }

    public static void RemoveBlock(Level level, BlockPos pos) {
        LevelChunk chunk = level.getChunkAt(pos);
        Marks marks = chunk.getExistingDataOrNull(MARKS);
        // The chunk is dirtied only if a mark was actually removed, and a chunk with no attachment
        // is left alone.
        if (marks != null && marks.positions.remove(pos.asLong())) chunk.setUnsaved(true);
    }

    /** 区块内被标记的方块坐标（BlockPos.asLong）。 */
    public static final class Marks implements INBTSerializable<LongArrayTag> {
        private final Set<Long> positions = new HashSet<>();

        @Override
        public LongArrayTag serializeNBT(HolderLookup.@NotNull Provider provider) {
            // The marks are written as one long array in HashSet iteration order, and that order
            // carries no meaning.
            return new LongArrayTag(positions.stream().mapToLong(Long::longValue).toArray());
        }

        @Override
        public void deserializeNBT(HolderLookup.@NotNull Provider provider, LongArrayTag tag) {
            // Clearing first means that loading into an existing instance keeps no earlier
            // positions.
            positions.clear();
            for (long pos : tag.getAsLongArray()) positions.add(pos);
        }
    }

    public static final DeferredRegister<AttachmentType<?>> ATTACHMENT_TYPES =
            DeferredRegister.create(NeoForgeRegistries.ATTACHMENT_TYPES, "eden_power");

    private static final Supplier<AttachmentType<Marks>> MARKS = ATTACHMENT_TYPES.register("player_placed_blocks",
            () -> AttachmentType.serializable(Marks::new).build());
}
