/*
 * Speeds up furnaces a player has bound. On each player tick, every lit bound furnace in a loaded
 * chunk adds a fractional bonus to progress stored in FurnaceOwnershipData, and each whole tick of
 * that progress runs one extra furnace serverTick. Bindings are "dimension|x|y|z" strings mapped
 * to owner UUIDs in FurnaceOwnershipData. toggleBinding claims or releases them, while
 * reconcileBindings, onLevelChanged, onSkillDisabled, onFurnaceBroken and unbindStale release
 * them. Parsed positions are memoised in a static cache, and the release paths also drop the id
 * from that cache.
 */
package com.dalbenia.edenpower.impl.server.effects.skillEffects;

import com.dalbenia.edenpower.impl.ability.SkillBehavior;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.definition.ValueSet;
import com.dalbenia.edenpower.impl.journey.JourneyFurnaceAccess;
import com.dalbenia.edenpower.impl.journey.JourneyLifeService;
import com.dalbenia.edenpower.impl.journey.JourneyNode;
import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.server.data.FurnaceOwnershipData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jetbrains.annotations.Nullable;

/** Smelting skill: furnaces bound by the player receive extra ticks while lit.
 *  Every second skill level grants one more furnace binding. */
public class SmeltingSpeedEffect extends SkillBehavior {

    public static final String SKILL_ID = "smelting_speed";

    /** Fallback percent of one tick per level when no value set is defined. */
    public static final float SPEED_PER_LEVEL = 10.0F;

    public static final String VALUE_KEY = "smelt_speed";

    /** Cap on extra furnace ticks run per player tick. */
    public static final int MAX_EXTRA_TICKS_PER_TICK = 4;

    /** Skill levels needed per bound furnace (at least one furnace from level 1). */
    public static final int LEVELS_PER_FURNACE = 2;

    /**
     * Example: level 1 gives max(1, 0) = 1, level 5 gives 2, level 6 gives 3, and level 0 or below
     * gives 0.
     */
    public static int maxBoundFurnaces(int level) {
        if (level <= 0) return 0;
        return Math.max(1, level / LEVELS_PER_FURNACE);
    }

    @Override
    public void onPlayerTick(ServerPlayer player, int lvl, SkillView skill) {
        FurnaceOwnershipData ownership = FurnaceOwnershipData.get(player.server);
        List<String> bound = ownership.owned(player.getUUID());
        if (bound.isEmpty()) return;

        MinecraftServer server = player.getServer();
        if (server == null) return;
        // Computed once per player tick and shared by all bound furnaces.
        float bonusPerTick = bonusPerTick(skill, lvl);
        if (bonusPerTick <= 0) return;

        for (String encoded : bound) {
            DecodedFurnace furnace = decode(encoded);
            // An id that cannot be parsed is released without any message to the player.
            if (furnace == null) {
                ownership.release(encoded, player.getUUID());
                forgetDecoded(encoded);
                continue;
            }
            ServerLevel level = server.getLevel(furnace.dimension());
            if (level == null) {
                unbindStale(player, ownership, encoded);
                continue;
            }
            // Unloaded furnaces keep their binding until the chunk loads again.
            if (!level.isLoaded(furnace.pos())) continue;
            // Skip furnaces this player no longer owns.
            if (!player.getUUID().equals(ownership.owner(encoded))) continue;
            // If the block is no longer a furnace, the binding is dropped and the player is told
            // it was lost.
            if (!(level.getBlockEntity(furnace.pos()) instanceof AbstractFurnaceBlockEntity blockEntity)) {
                unbindStale(player, ownership, encoded);
                continue;
            }

            BlockState state = level.getBlockState(furnace.pos());
            // An unlit furnace gains nothing this tick, and its stored fractional progress is
            // kept.
            if (!state.hasProperty(AbstractFurnaceBlock.LIT) || !state.getValue(AbstractFurnaceBlock.LIT)) continue;

            // Example: with 0.8 stored and a bonus of 0.35, the total is 1.15. That runs one extra
            // tick and stores 0.15 for the next player tick.
            float accumulated = ownership.progress(encoded) + bonusPerTick;
            int extraTicks = (int) accumulated;
            ownership.progress(encoded, accumulated - extraTicks);

            for (int i = 0; i < extraTicks; i++) {
                // The flag is set around each extra serverTick and reset in finally, so an
                // exception during the tick cannot leave the furnace marked as being in an extra
                // tick.
                JourneyFurnaceAccess gate = (JourneyFurnaceAccess) blockEntity;
                gate.edenpower$extraTick(true);
                try {
                    AbstractFurnaceBlockEntity.serverTick(level, furnace.pos(), state, blockEntity);
                } finally {
                    gate.edenpower$extraTick(false);
                }
            }
        }
    }

    private static float bonusPerTick(SkillView skill, int lvl) {
        // Levels above the skill maximum are clamped to it for the bonus.
        int level = Math.min(lvl, skill.getMaximumLevel());
        if (level <= 0) return 0;
        // Example of the fallback: level 3 gives 30 percent, which becomes 0.3 ticks per tick. A
        // percent of 550 would become 5.5 and is capped to 4.0.
        ValueSet smelt = skill.getValueSet(VALUE_KEY);
        // Missing or empty value sets fall back to the flat per-level percent.
        float percent = smelt == null || smelt.values().isEmpty()
                ? level * SPEED_PER_LEVEL
                : smelt.getValue(level);
        // Percent of one tick, converted to a fraction and capped.
        return Math.min(percent / 100.0F, MAX_EXTRA_TICKS_PER_TICK);
    }

    /* Binds the furnace at pos to the player, or unbinds it if the player
     * already owns it; respects other owners and the level-based limit. */
    public static void toggleBinding(ServerPlayer player, ServerLevel level, BlockPos pos, SkillView skill, int lvl) {
        FurnaceOwnershipData ownership = FurnaceOwnershipData.get(player.server);
        // The id uses the same format that decode and parse read back.
        String id = encode(level.dimension().location(), pos);
        FurnaceOwnershipData data = FurnaceOwnershipData.get(level.getServer());

        // If the player already owns this furnace, the call acts as an unbind. This check runs
        // before the occupancy and limit checks, so unbinding always works.
        if (player.getUUID().equals(ownership.owner(id))) {
            ownership.release(id, player.getUUID());
            forgetDecoded(id);
            player.displayClientMessage(Component.translatable("message.eden_power.furnace.unbound"), true);
            return;
        }
        if (data.isOwnedByOther(id, player.getUUID())) {
            player.displayClientMessage(Component.translatable("message.eden_power.furnace.occupied"), true);
            return;
        }

        int maxFurnaces = maxBoundFurnaces(lvl);
        // The limit counts the bindings currently held, so a player at the limit must unbind a
        // furnace before binding another.
        if (ownership.owned(player.getUUID()).size() >= maxFurnaces) {
            player.displayClientMessage(Component.translatable("message.eden_power.furnace.limit", maxFurnaces), true);
            return;
        }

        // Non-furnace blocks and levels outside 1 to the skill maximum are refused silently, after
        // the messaged checks above.
        if (!(level.getBlockEntity(pos) instanceof AbstractFurnaceBlockEntity)) return;
        if (lvl <= 0 || lvl > skill.getMaximumLevel()) {
            return;
        }

        // A refused claim returns silently. On success the journey node is recorded and the
        // percent is shown; for example, a bonus of 0.3 shows 30.
        if (!data.claim(id, player.getUUID())) return;
        JourneyService.record(player, JourneyNode.E06);
        int percent = Math.round(bonusPerTick(skill, lvl) * 100.0F);
        player.displayClientMessage(Component.translatable("message.eden_power.furnace.bound", percent), true);
    }

    /** Releases all bindings if the skill is disabled, otherwise drops bindings
     *  whose furnace is gone, then lets the journey check the furnaces. */
    public static void reconcileBindings(ServerPlayer player) {
        FurnaceOwnershipData ownership = FurnaceOwnershipData.get(player.server);
        List<String> bound = ownership.owned(player.getUUID());
        if (bound.isEmpty()) return;
        // A disabled skill releases every binding here without the message that onSkillDisabled
        // shows.
        if (!SkillStateService.get().isSkillEnabled(player, SKILL_ID)) {
            releaseAllBindings(player);
            return;
        }

        MinecraftServer server = player.getServer();
        if (server == null) return;
        FurnaceOwnershipData.get(server);
        for (String encoded : bound) {
            DecodedFurnace furnace = decode(encoded);
            ServerLevel level = furnace == null ? null : server.getLevel(furnace.dimension());
            // An unparseable id or an unknown dimension counts as stale and is unbound with a
            // message.
            if (furnace == null || level == null) {
                unbindStale(player, ownership, encoded);
                continue;
            }
            // An unloaded chunk proves nothing; keep the binding.
            if (!level.isLoaded(furnace.pos())) continue;
            if (!(level.getBlockEntity(furnace.pos()) instanceof AbstractFurnaceBlockEntity)) {
                unbindStale(player, ownership, encoded);
            }
        }
        // Runs only after the pruning above, so the journey check sees the remaining bindings.
        JourneyLifeService.checkFurnaces(player);
    }

    public static String encode(ResourceLocation dimension, BlockPos pos) {
        // Example: minecraft:overworld at (10, 64, -3) becomes "minecraft:overworld|10|64|-3".
        return dimension + "|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ();
    }

    /// When the furnace limit shrinks, releases the bindings past the new
    /// limit from the end of the list and notifies the player once.
    public static void onLevelChanged(ServerPlayer player, int newLevel) {
        FurnaceOwnershipData ownership = FurnaceOwnershipData.get(player.server);
        List<String> bound = ownership.owned(player.getUUID());
        int max = maxBoundFurnaces(newLevel);
        // Nothing changes while the player's bindings fit within the new limit.
        if (bound.size() <= max) return;

        MinecraftServer server = player.getServer();
        if (server == null) return;
        FurnaceOwnershipData.get(server);
        // Releases from the end of the list down to index max, keeping the first max entries.
        // Example: with three bound and a new max of 1, indices 2 and 1 are released, and one
        // message follows.
        for (int index = bound.size() - 1; index >= max; index--) {
            String encoded = bound.get(index);
            ownership.release(encoded, player.getUUID());
            forgetDecoded(encoded);
        }
        player.displayClientMessage(Component.translatable("message.eden_power.furnace.limit.over"), true);
    }

    /// Releases all bindings when the skill is turned off and notifies the
    /// player if any were held.
    public static void onSkillDisabled(ServerPlayer player) {
        if (releaseAllBindings(player)) {
            player.displayClientMessage(Component.translatable("message.eden_power.furnace.skill_off"), true);
        }
    }

    /**
     * Returns whether any binding was held, so that the caller knows whether to notify the player.
     */
    private static boolean releaseAllBindings(ServerPlayer player) {
        FurnaceOwnershipData ownership = FurnaceOwnershipData.get(player.server);
        List<String> bound = ownership.owned(player.getUUID());
        if (bound.isEmpty()) return false;

        player.getServer();
        for (String encoded : bound) {
            ownership.release(encoded, player.getUUID());
            forgetDecoded(encoded);
        }
        return true;
    }

    public static void onFurnaceBroken(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // The furnace check runs on the block entity still present at break time, so other blocks
        // leave ownership untouched.
        if (!(level.getBlockEntity(event.getPos()) instanceof AbstractFurnaceBlockEntity)) return;

        MinecraftServer server = level.getServer();
        if (server == null) return;
        String id = encode(level.dimension().location(), event.getPos());
        FurnaceOwnershipData data = FurnaceOwnershipData.get(server);
        UUID owner = data.owner(id);
        // Frees the binding whatever its owner. The "lost" message goes to that owner if online,
        // not to whoever broke the block.
        data.releaseAny(id);
        if (owner != null) {
            ServerPlayer breaker = server.getPlayerList().getPlayer(owner);
            if (breaker != null) {
                breaker.displayClientMessage(Component.translatable("message.eden_power.furnace.lost"), true);
            }
        }
        forgetDecoded(id);
    }

    private static void unbindStale(ServerPlayer player, FurnaceOwnershipData ownership, String id) {
        // If this player did not hold the binding, nothing is released, forgotten or messaged.
        if (!ownership.release(id, player.getUUID())) return;
        forgetDecoded(id);
        player.displayClientMessage(Component.translatable("message.eden_power.furnace.lost"), true);
    }

    public record DecodedFurnace(ResourceKey<Level> dimension, BlockPos pos) {}

    private static final Map<String, DecodedFurnace> DECODED_CACHE = new HashMap<>();
    /**
     * When the cache reaches 1024 entries it is cleared as a whole rather than evicting single
     * entries.
     */
    private static final int DECODE_CACHE_LIMIT = 1024;

    @Nullable
    private static DecodedFurnace decode(String id) {
        DecodedFurnace cached = DECODED_CACHE.get(id);
        if (cached != null) return cached;
        DecodedFurnace decoded = parse(id);
        // Only successful parses are cached, so a malformed id is parsed again on every call.
        if (decoded != null) {
            if (DECODED_CACHE.size() >= DECODE_CACHE_LIMIT) DECODED_CACHE.clear();
            DECODED_CACHE.put(id, decoded);
        }
        return decoded;
    }

    private static void forgetDecoded(String id) {
        DECODED_CACHE.remove(id);
    }

    public static void clearDecodedCache() {
        DECODED_CACHE.clear();
    }

    @Nullable
    public static DecodedFurnace parse(String id) {
        String[] parts = id.split("\\|");
        // Exactly four pieces are required. A minus sign is not a separator, so negative
        // coordinates parse, and any failure to parse the location or the integers returns null.
        if (parts.length != 4) return null;
        try {
            ResourceKey<Level> dimension = ResourceKey.create(Registries.DIMENSION,
                    ResourceLocation.parse(parts[0]));
            return new DecodedFurnace(dimension, new BlockPos(
                    Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3])));
        } catch (Exception exception) {
            return null;
        }
    }
}
