// Stand-in for Minecraft's BlockState: only the members this project calls. A block with one value per
// property; the block hands out one shared instance per combination.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return BuiltInRegistries.BLOCK.wrapAsHolder(owner).is(tag);
    }

    public Collection<Property<?>> getProperties() {
        return values.keySet();
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("No property " + property + " to read in " + this);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property + " to set in " + this);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value);
        Map<Property<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return owner.stateFor(changed);
    }

    private BlockBehaviour.Properties props() {
        return owner.properties;
    }

    public boolean isAir() {
        return props().air;
    }

    public boolean liquid() {
        return props().liquid;
    }

    public boolean blocksMotion() {
        return props().hasCollision && !isAir();
    }

    public boolean canOcclude() {
        return props().canOcclude && !isAir();
    }

    public boolean requiresCorrectToolForDrops() {
        return props().requiresTool;
    }

    public int getLightEmission() {
        return props().lightEmission.applyAsInt(this);
    }

    public int getLightEmission(BlockGetter level, BlockPos pos) {
        return getLightEmission();
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return props().destroyTime;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return props().mapColor;
    }

    public boolean hasBlockEntity() {
        return owner instanceof EntityBlock;
    }

    public RenderShape getRenderShape() {
        return isAir() ? RenderShape.INVISIBLE : owner.getRenderShape(this);
    }

    public FluidState getFluidState() {
        if (owner instanceof LiquidBlock liquid) return liquid.fluidState(this);
        if (hasProperty(BlockStateProperties.WATERLOGGED) && getValue(BlockStateProperties.WATERLOGGED)) return Fluids.WATER.defaultFluidState();
        return Fluids.EMPTY.defaultFluidState();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        // Any non-air block gives a full cube, whatever its block or state, while Minecraft asks
        // the block for its shape.
        return isAir() ? Shapes.empty() : Shapes.block();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return blocksMotion() ? Shapes.block() : Shapes.empty();
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        // The collision context is ignored, so every entity gets the same full-cube or empty
        // shape.
        return getCollisionShape(level, pos);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        return blocksMotion();
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return canOcclude();
    }

    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        return isCollisionShapeFullBlock(level, pos);
    }

    /** How far the model is shifted inside its cell; blocks here sit in the middle. */
    public Vec3 getOffset(BlockGetter level, BlockPos pos) {
        return Vec3.ZERO;
    }

    /** Faces between two blocks of the same see-through kind are not drawn. */
    public boolean skipRendering(BlockState neighbour, Direction face) {
        return neighbour.getBlock() == owner && !canOcclude();
    }

    /**
     * Does nothing here, where Minecraft passes the hit on to the block.
     */
    public void onProjectileHit(Level level, BlockState state, BlockHitResult hit, Projectile projectile) {
    }

    public ItemInteractionResult useItemOn(ItemStack stack, Level level, Player player, InteractionHand hand, BlockHitResult hit) {
        // Always passes, without asking the block as Minecraft does.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    public long getSeed(BlockPos pos) {
        // Mixes the packed position with its own hash, so these seeds differ from Minecraft's
        // per-position seeds.
        long h = pos.asLong() * 0x9E3779B97F4A7C15L;
        return h ^ (h >>> 29);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public List<ItemStack> getDrops(LootParams.Builder params) {
        return owner.getDrops(this, params);
    }

    public void spawnAfterBreak(ServerLevel level, BlockPos pos, ItemStack tool, boolean dropXp) {
        owner.spawnAfterBreak(this, level, pos, tool, dropXp);
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getKey(owner) + "}" + (values.isEmpty() ? "" : values);
    }
}
