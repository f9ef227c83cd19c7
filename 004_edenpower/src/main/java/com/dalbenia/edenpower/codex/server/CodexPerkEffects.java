/*
 * Applies a player's codex perks in combat, each looked up by the mob's entity type id in that
 * player's CodexManager: HOLD spares targets, REROLL adds loot rolls, EXECUTE raises damage to
 * lethal on weakened targets, LIFESTEAL heals the attacker, REFLEX knocks attackers back. Handlers
 * return early when codex data is missing or the perk has never been spent. Reroll and execute
 * find the player through PlayerAttackers, while lifesteal takes only a player who is the source's
 * direct entity. Execute and lifesteal skip sources that CodexConnections reports as settled.
 */
package com.dalbenia.edenpower.codex.server;

import com.dalbenia.edenlib.api.protection.PlayerAttackers;
import com.dalbenia.edenpower.codex.data.CodexManager;
import com.dalbenia.edenpower.codex.data.CodexPlayerStore;
import com.dalbenia.edenpower.codex.data.perk.PerkRegistry;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

@EventBusSubscriber(modid = "eden_power")
public class CodexPerkEffects {

    /** 潜行时不保护；否则按HOLD效果判定是否保护该目标不受伤害。 */
    public static boolean holdsDamage(ServerPlayer player, LivingEntity target) {
        if (player.isShiftKeyDown()) {
            return false;
        }
        CodexManager data = CodexPlayerStore.get(player);
        // An unregistered HOLD perk yields false, so nothing is protected.
        return data != null && PerkRegistry.HOLD != null
                && data.getPerkValue(PerkRegistry.HOLD, BuiltInRegistries.ENTITY_TYPE.getKey(target.getType()));
    }

    /**
     * Only player casters can exclude a target; a non-player caster always gets false.
     */
    public static boolean excludesAutomaticTarget(LivingEntity caster, LivingEntity target) {
        return caster instanceof ServerPlayer player && holdsDamage(player, target);
    }

    /** 按REROLL效果额外抽取目标的战利品表。 */
    @SubscribeEvent
    public static void applyReroll(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        Level level = entity.level();
        if (level.isClientSide) return;
        ServerPlayer player = attackerOf(event.getSource());
        if (player == null) return;

        CodexManager data = CodexPlayerStore.get(player);
        if (data == null || !data.hasAnySpentPerk(PerkRegistry.REROLL)) return;
        ResourceLocation mobId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType());
        int extra = (int) data.getPerkValue(PerkRegistry.REROLL, mobId);
        if (extra <= 0) return;

        MinecraftServer server = level.getServer();
        if (server == null) return;
        LootTable table = server.reloadableRegistries().getLootTable(entity.getLootTable());
        if (table == LootTable.EMPTY) return;
        // The killer is passed as both last damage player and attacking entity, so loot conditions
        // that need a player kill can still pass on the extra rolls.
        LootParams params = new LootParams.Builder((ServerLevel) level)
                .withParameter(LootContextParams.THIS_ENTITY, entity)
                .withParameter(LootContextParams.ORIGIN, entity.position())
                .withParameter(LootContextParams.DAMAGE_SOURCE, event.getSource())
                .withOptionalParameter(LootContextParams.LAST_DAMAGE_PLAYER, player)
                .withOptionalParameter(LootContextParams.ATTACKING_ENTITY, player)
                .create(LootContextParamSets.ENTITY);
        // 每次重掷独立抽取一次战利品表。
        for (int i = 0; i < extra; i++) {
            for (ItemStack stack : table.getRandomItems(params)) {
                event.getDrops().add(new ItemEntity(level, entity.getX(), entity.getEyeY(), entity.getZ(), stack));
            }
        }
    }

    /** 以最低优先级执行；目标生命低于阈值比例时把伤害提高到致死量。 */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void applyExecute(LivingDamageEvent.Pre event) {
        if (CodexConnections.settledDamage(event.getSource())) {
            return;
        }
        ServerPlayer player = attackerOf(event.getSource());
        if (player == null) {
            return;
        }
        CodexManager data = CodexPlayerStore.get(player);
        if (data == null || !data.hasAnySpentPerk(PerkRegistry.EXECUTE)) {
            return;
        }
        LivingEntity target = event.getEntity();
        float beforeMultipliers = event.getNewDamage();
        if (!Float.isFinite(beforeMultipliers) || beforeMultipliers <= 0.0F
                || !target.isAlive() || target.isInvulnerableTo(event.getSource())
                || holdsDamage(player, target)) return;
        ResourceLocation mobId = BuiltInRegistries.ENTITY_TYPE.getKey(target.getType());
        float threshold = data.getPerkValue(PerkRegistry.EXECUTE, mobId);
        float health = target.getHealth();
        float maxHealth = target.getMaxHealth();
        // 非有限或非正的阈值、血量都不能作为斩杀依据。
        if (!Float.isFinite(threshold) || threshold <= 0.0F || !Float.isFinite(health) || health <= 0.0F
                || !Float.isFinite(maxHealth) || maxHealth <= 0.0F || health >= maxHealth * threshold) {
            return;
        }
        float absorption = target.getAbsorptionAmount();
        if (!Float.isFinite(absorption) || absorption < 0.0F) {
            return;
        }
        // Absorption is part of the total, since it would soak damage before health does.
        float required = health + absorption;
        // Float rounding can leave the sum short of covering health; bump to the next float.
        if (required - absorption < health) {
            required = Math.nextUp(required);
        }
        // If health plus absorption overflowed to infinity, the damage is left unchanged.
        if (Float.isFinite(required)) {
            // Never lower a damage amount that is already larger.
            event.setNewDamage(Math.max(beforeMultipliers, required));
        }
    }

    /** 按LIFESTEAL效果以实际伤害的比例治疗攻击玩家。 */
    @SubscribeEvent
    public static void applyLifesteal(LivingDamageEvent.Post event) {
        if (CodexConnections.settledDamage(event.getSource())) {
            return;
        }
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return;
        }
        CodexManager data = CodexPlayerStore.get(player);
        if (data == null || !data.hasAnySpentPerk(PerkRegistry.LIFESTEAL)) {
            return;
        }
        ResourceLocation mobId = BuiltInRegistries.ENTITY_TYPE.getKey(event.getEntity().getType());
        float ratio = data.getPerkValue(PerkRegistry.LIFESTEAL, mobId);
        if (ratio > 0.0F) {
            player.heal(event.getNewDamage() * ratio);
        }
    }

    /** 按REFLEX效果击退攻击玩家的生物。 */
    @SubscribeEvent
    public static void applyReflex(LivingDamageEvent.Pre event) {
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getSource().getEntity() instanceof LivingEntity attacker)) {
            return;
        }
        CodexManager data = CodexPlayerStore.get(player);
        if (data == null || !data.hasAnySpentPerk(PerkRegistry.REFLEX)) {
            return;
        }
        ResourceLocation mobId = BuiltInRegistries.ENTITY_TYPE.getKey(attacker.getType());
        float force = data.getPerkValue(PerkRegistry.REFLEX, mobId);
        if (force > 0.0F) {
            // 方向向量取攻方指向玩家，击退使攻方远离玩家。
            attacker.knockback(force, player.getX() - attacker.getX(), player.getZ() - attacker.getZ());
        }
    }

    /** 解析伤害来源对应的玩家攻击者。 */
    private static ServerPlayer attackerOf(DamageSource source) {
        return PlayerAttackers.resolve(source);
    }
}
