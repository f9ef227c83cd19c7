/*
 * Turns server-side player activity into identity progress. Monster kills, mining ore that is not
 * player-placed, harvesting mature crops, breeding, fishing, trading, crafting and taking dishes
 * record a journal entry through IdentityManager and then call award. Loot chest openings skip the
 * journal and call award directly. award grants the source's bonus experience plus a wisdom-light
 * extra, advances proficiencies and sends an income notification. Biomes are journaled on a timed
 * tick check, and mana spending and spell casts, fed in by outside callers, keep mage progress in
 * IdentityData. Experience orb pickups get a wisdom-light top-up.
 */
package com.dalbenia.edenpower.impl.server.events;

import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.identity.IdentityJournalSource;
import com.dalbenia.edenpower.impl.identity.IdentityPassive;
import com.dalbenia.edenpower.impl.identity.IdentityXpSource;
import com.dalbenia.edenpower.impl.server.identity.IdentityConnections;
import com.dalbenia.edenpower.impl.server.identity.IdentityManager;
import com.dalbenia.edenpower.impl.server.identity.IdentityProficiencies;
import com.dalbenia.edenpower.impl.server.identity.IdentityWisdomLight;
import com.dalbenia.edenpower.impl.server.identity.MageProgressRules;

import java.util.Collections;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.stats.Stats;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CocoaBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.NetherWartBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.event.StatAwardEvent;
import net.neoforged.neoforge.event.entity.living.BabyEntitySpawnEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerXpEvent;
import net.neoforged.neoforge.event.entity.player.TradeWithVillagerEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.jetbrains.annotations.ApiStatus;

@ApiStatus.Internal
public class IdentityEvents {
    /**
     * The custom statistic in the lootr namespace whose single-step increases onLootrFirstOpen
     * rewards.
     */
    private static final ResourceLocation LOOTR_LOOTED_STAT = ResourceLocation.fromNamespaceAndPath("lootr", "looted_stat");
    /**
     * Biome journaling runs only when the player's tickCount is a multiple of 20, not on every
     * tick.
     */
    private static final int BIOME_CHECK_INTERVAL = 20;

    /**
     * These public wrappers forward to LootChestEligibility, so callers can reach the loot-chest
     * checks through this class.
     */
    public static boolean isLootrContainer(BlockEntity container) {
        return LootChestEligibility.isLootrContainer(container);
    }

    public static boolean isUnopenedLootChest(BlockEntity entity) {
        return LootChestEligibility.isUnopenedLootChest(entity);
    }

    public static boolean canOpenLootChest(RandomizableContainerBlockEntity container, ServerPlayer player) {
        return LootChestEligibility.canOpenLootChest(container, player);
    }

    public static boolean isLootChestQuery() {
        return LootChestEligibility.isQuery();
    }

    public static boolean isLootChestRevealTarget(BlockEntity entity, ServerPlayer player) {
        return LootChestEligibility.canReveal(entity, player);
    }

    /**
     * Loot chest openings grant experience through award, but record no journal entry.
     */
    public static void onLootChestOpened(ServerPlayer player) {
        award(player, IdentityXpSource.LOOT_CHEST);
    }

    /**
     * Lootr 的 looted_stat 统计恰好增加 1 时，视为玩家首次开启该战利品箱并发放奖励。
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLootrFirstOpen(StatAwardEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }

        Stat<?> stat = event.getStat();
        // The player's stored value for the stat is passed as previous and the event's value as
        // updated. With a stored 4, an event value of 5 qualifies, while 6 does not.
        if (!isLootrFirstOpen(stat, player.getStats().getValue(stat), event.getValue())) {
            return;
        }
        onLootChestOpened(player);
    }

    /**
     * Requires a CUSTOM-type stat whose value is the lootr looted_stat id, a non-negative previous
     * value, and a difference of exactly one. The subtraction is widened to long because in int
     * arithmetic Integer.MIN_VALUE minus Integer.MAX_VALUE wraps to 1 and would pass.
     */
    public static boolean isLootrFirstOpen(Stat<?> stat, int previous, int updated) {
        return stat.getType() == Stats.CUSTOM
                && LOOTR_LOOTED_STAT.equals(stat.getValue())
                && previous >= 0
                && (long) updated - (long) previous == 1L;
    }

    @SubscribeEvent
    public static void onMonsterKilled(LivingDeathEvent event) {
        if (event.isCanceled()) {
            return;
        }
        // Only deaths whose damage source entity is a server player count, and the self check
        // below excludes a player dying from their own damage.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (event.getEntity() == player) {
            return;
        }
        if (!isMonster(event.getEntity())) {
            return;
        }
        IdentityManager.recordJournal(player, IdentityJournalSource.MONSTER_KILL,
                BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType()).toString());
        award(player, IdentityXpSource.MONSTER_KILL);
    }

    private static boolean isMonster(Entity entity) {
        // Accepts either a Monster subclass or any entity type in the MONSTER category, so hostile
        // mobs outside the Monster hierarchy still count.
        return entity instanceof Monster || entity.getType().getCategory() == MobCategory.MONSTER;
    }

    @SubscribeEvent
    public static void onOreMined(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        // The placed-block tracking takes a Level, so breaks reported through any other level
        // accessor are ignored.
        if (!(event.getLevel() instanceof Level level)) {
            return;
        }
        BlockState state = event.getState();
        if (!state.is(Tags.Blocks.ORES)) {
            return;
        }
        // An ore the environment marks as player-placed yields neither a journal entry nor
        // experience.
        boolean playerPlaced = IdentityConnections.environment().playerPlaced(level, event.getPos());
        if (!playerPlaced) {
            IdentityManager.recordJournal(player, IdentityJournalSource.ORE_MINE,
                    BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
            award(player, IdentityXpSource.ORE_MINE);
        }
        // The placed mark is cleared on every ore break, whether or not it was set, so the spot
        // does not stay marked after the block is gone.
        IdentityConnections.environment().clearPlaced(level, event.getPos());
    }

    @SubscribeEvent
    public static void onCropHarvested(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        if (!isMatureCrop(event.getState())) {
            return;
        }
        IdentityManager.recordJournal(player, IdentityJournalSource.HARVEST,
                BuiltInRegistries.BLOCK.getKey(event.getState().getBlock()).toString());
        award(player, IdentityXpSource.HARVEST);
    }

    /**
     * Cocoa counts as mature at age 2 or more, and nether wart at age 3 or more. CropBlock
     * subclasses use their own max-age check. Any other block in the crops tag is mature when its
     * integer property named age is at its highest possible value, or always when it has no such
     * property. Example: a tagged block with ages 0 to 7 counts only at 7.
     */
    private static boolean isMatureCrop(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof CropBlock crop) {
            return crop.isMaxAge(state);
        }
        if (block instanceof NetherWartBlock) {
            return state.getValue(NetherWartBlock.AGE) >= 3;
        }
        if (block instanceof CocoaBlock) {
            return state.getValue(CocoaBlock.AGE) >= 2;
        }
        if (!state.is(BlockTags.CROPS)) {
            return false;
        }
        IntegerProperty age = ageProperty(state);
        if (age == null) {
            return true;
        }
        return state.getValue(age) >= Collections.max(age.getPossibleValues());
    }

    /**
     * Returns the first integer property named age, or null when the state has none.
     */
    private static IntegerProperty ageProperty(BlockState state) {
        for (Property<?> property : state.getProperties()) {
            if (property instanceof IntegerProperty integerProperty && "age".equals(integerProperty.getName())) {
                return integerProperty;
            }
        }
        return null;
    }

    @SubscribeEvent
    public static void onAnimalBred(BabyEntitySpawnEvent event) {
        if (event.isCanceled()) {
            return;
        }
        // Only breeding attributed to a server player counts. Experience is awarded even when the
        // child is null; only the journal entry needs the child.
        if (!(event.getCausedByPlayer() instanceof ServerPlayer player)) {
            return;
        }
        AgeableMob child = event.getChild();
        if (child != null) {
            IdentityManager.recordJournal(player, IdentityJournalSource.BREED,
                    BuiltInRegistries.ENTITY_TYPE.getKey(child.getType()).toString());
        }
        award(player, IdentityXpSource.BREED);
    }

    @SubscribeEvent
    public static void onItemFished(ItemFishedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Each non-empty catch is journaled separately, but experience is awarded once per event,
        // however many items came up.
        for (ItemStack drop : event.getDrops()) {
            if (!drop.isEmpty()) {
                IdentityManager.recordJournal(player, IdentityJournalSource.FISH,
                        BuiltInRegistries.ITEM.getKey(drop.getItem()).toString());
            }
        }
        award(player, IdentityXpSource.FISH);
    }

    @SubscribeEvent
    public static void onVillagerTraded(TradeWithVillagerEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // A trade whose result is empty still earns experience; only the journal entry is skipped.
        var result = event.getMerchantOffer().getResult();
        if (!result.isEmpty()) {
            IdentityManager.recordJournal(player, IdentityJournalSource.TRADE,
                    BuiltInRegistries.ITEM.getKey(result.getItem()).toString());
        }
        award(player, IdentityXpSource.TRADE);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Online-time benefits tick on every server tick, including for spectators, before the
        // spectator and interval filters below.
        player.getData(IdentityData.DATA).benefits().tickOnline();
        if (player.isSpectator()) {
            return;
        }
        if (player.tickCount % BIOME_CHECK_INTERVAL != 0) {
            return;
        }
        // The biome is looked up only for players with a biome journal passive. A biome without a
        // registry key is skipped.
        IdentityPassive journal = IdentityManager.journalPassiveFor(player, IdentityJournalSource.BIOME);
        if (journal == null) {
            return;
        }
        String biomeId = player.serverLevel().getBiome(player.blockPosition()).unwrapKey()
                .map(key -> key.location().toString())
                .orElse(null);
        if (biomeId == null) {
            return;
        }
        IdentityManager.recordJournal(player, IdentityJournalSource.BIOME, biomeId);
    }

    @SubscribeEvent
    public static void onItemCrafted(PlayerEvent.ItemCraftedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Whether a craft counts is left to the environment hook, which receives the whole event.
        if (!IdentityConnections.environment().eligibleCraft(player, event)) {
            return;
        }
        IdentityManager.recordJournal(player, IdentityJournalSource.CRAFT,
                BuiltInRegistries.ITEM.getKey(event.getCrafting().getItem()).toString());
        award(player, IdentityXpSource.CRAFT);
    }

    /**
     * Called directly with the dishes taken rather than through the event bus. Experience is
     * awarded once per call, even when the list is empty or every dish is empty.
     */
    public static void onDishTaken(ServerPlayer player, List<ItemStack> dishes) {
        if (player.isSpectator()) {
            return;
        }
        for (ItemStack dish : dishes) {
            if (!dish.isEmpty()) {
                IdentityManager.recordJournal(player, IdentityJournalSource.COOK,
                        BuiltInRegistries.ITEM.getKey(dish.getItem()).toString());
            }
        }
        award(player, IdentityXpSource.COOK);
    }

    /**
     * 法师消耗魔力时累积进度，每攒满一份就发放一次魔耗经验，余量留待下次。
     */
    public static void onManaSpent(ServerPlayer player, float mana) {
        // Non-finite, zero and negative mana amounts, creative and spectator players, players
        // whose profession id is not mage, and players with no positive MANA bonus all stop here.
        if (!Float.isFinite(mana) || mana <= 0.0F || player.isCreative() || player.isSpectator()) {
            return;
        }
        if (!"mage".equals(IdentityManager.getProfessionId(player))) {
            return;
        }
        if (IdentityManager.bonusFor(player, IdentityXpSource.MANA) <= 0) {
            return;
        }
        IdentityData data = player.getData(IdentityData.DATA);
        // MageProgressRules.spend combines the stored progress and this spend with the
        // environment's mana-per-experience value. It returns a payout count and a remainder; the
        // remainder is stored before one award runs per payout.
        MageProgressRules.ManaPayout payout = MageProgressRules.spend(
                data.getMageManaProgress(), mana, IdentityConnections.environment().manaPerExperience());
        data.setMageManaProgress(payout.remainder());
        for (int i = 0; i < payout.count(); i++) {
            award(player, IdentityXpSource.MANA);
        }
    }

    /**
     * 法师首次施放某个已知法术时记录该发现，并把由此新增的法术手记条目写入日志。
     * 带命名空间的法术 id 不计入。
     */
    public static void onSpellCast(ServerPlayer player, String spellId) {
        if (player.isCreative() || player.isSpectator()) {
            return;
        }
        if (!"mage".equals(IdentityManager.getProfessionId(player))) {
            return;
        }
        // Null ids and ids containing a colon are rejected before the known-spell lookup runs.
        if (spellId == null || spellId.contains(":") || !IdentityConnections.environment().knownSpell(spellId)) {
            return;
        }
        IdentityPassive spell = IdentityManager.journalPassiveFor(player, IdentityJournalSource.SPELL);
        if (spell == null) {
            return;
        }
        IdentityData data = player.getData(IdentityData.DATA);
        // Nothing further happens unless discoverMageSpell returns true.
        if (!data.discoverMageSpell(spellId)) {
            return;
        }
        // The entries already recorded under the spell passive's journal id, or an empty list if
        // there are none, are given to pendingEntries together with all known spells and the step
        // value. Each returned entry is journaled with its own spell list.
        List<String> recorded = data.getProfessionJournals().getOrDefault(spell.journalId(), List.of());
        for (MageProgressRules.Entry entry : MageProgressRules.pendingEntries(
                data.getMageKnownSpells(), recorded, spell.entryStepValue())) {
            IdentityManager.recordJournal(player, IdentityJournalSource.SPELL, entry.id(), entry.spells());
        }
    }

    /**
     * 拾取经验球时，按智慧之光加成额外给予经验。
     */
    @SubscribeEvent
    public static void onPickupXp(PlayerXpEvent.PickupXp event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }
        // Orbs worth zero or less get no top-up. This handler never cancels the event; it only
        // adds extra points on top.
        int orbValue = event.getOrb().getValue();
        if (orbValue <= 0) {
            return;
        }
        int extra = IdentityWisdomLight.bonusAmount(player, orbValue);
        if (extra > 0) {
            player.giveExperiencePoints(extra);
        }
    }

    /**
     * Spectators get nothing, and a source with a bonus of zero or less grants nothing at all.
     * Otherwise the player receives the bonus combined with the wisdom-light extra computed on
     * that bonus. Proficiencies advance by the base bonus only, and an income notification
     * follows.
     */
    private static void award(ServerPlayer player, IdentityXpSource source) {
        if (player.isSpectator()) {
            return;
        }
        int bonus = IdentityManager.bonusFor(player, source);
        if (bonus > 0) {
            player.giveExperiencePoints(IdentityWisdomLight.totalWithBonus(
                    bonus, IdentityWisdomLight.bonusAmount(player, bonus)));
            IdentityProficiencies.award(player, bonus);
            IdentityConnections.notifications().income(player);
        }
    }
}
