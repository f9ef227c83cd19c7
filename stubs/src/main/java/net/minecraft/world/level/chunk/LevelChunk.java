// Stand-in for Minecraft's LevelChunk: only the members this project calls. A view of one chunk column of
// a level.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;

public class LevelChunk extends ChunkAccess implements IAttachmentHolder {
    private final Level level;
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    public boolean isUnsaved() {
        return unsaved;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(Supplier<AttachmentType<T>> type) {
        return (T) attachments.computeIfAbsent(type.get(), t -> t.createDefault(this));
    }

    @SuppressWarnings("unchecked")
    public <T> T getExistingDataOrNull(Supplier<AttachmentType<T>> type) {
        return (T) attachments.get(type.get());
    }

    public Level getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Reads through the level rather than from the chunk's own sections as Minecraft does.
        return level.getBlockState(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return level.blockEntitiesIn(chunkPos);
    }

    public LevelChunkSection[] getSections() {
        LevelChunkSection[] sections = new LevelChunkSection[level.getHeight() >> 4];
        for (int i = 0; i < sections.length; i++) sections[i] = getSection(i);
        return sections;
    }

    /**
     * Builds a new section view on each call that reads the level live, where Minecraft returns
     * the section the chunk stores.
     */
    public LevelChunkSection getSection(int index) {
        return new LevelChunkSection(level, chunkPos, (level.getMinBuildHeight() >> 4) + index);
    }
}
