package com.dalbenia.edenlib.api.protection;

import com.dalbenia.edenlib.impl.protection.HoldRules;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/**
 * 注册长按期间的服务端攻击与伤害保护规则。
 */
public final class HoldProtection {
    /**
     * Every registration and lookup in this class goes through this one shared rule table.
     */
    private static final HoldRules RULES = HoldRules.INSTANCE;

    private HoldProtection() {
    }

    /**
     * 注册一个长按保护规则。
     *
     * @param id 规则的资源 ID
     * @param rule 长按期间保护目标免受当前玩家攻击的规则
     */
    public static void register(ResourceLocation id, HoldRule rule) {
        RULES.register(id, rule);
    }

    /**
     * 确保指定 ID 已经完成保护规则注册。
     *
     * @param id 规则的资源 ID
     */
    public static void requireRegistered(ResourceLocation id) {
        RULES.requireRegistered(id);
    }

    /**
     * 判断一名玩家正在进行的注册长按动作是否阻止其攻击指定目标。
     *
     * @param player 当前攻击者
     * @param target 玩家正在攻击的实体
     * @return 是否应取消攻击
     */
    public static boolean blocksAttack(ServerPlayer player, LivingEntity target) {
        return RULES.blocks(player, target);
    }

    /**
     * 判断一次攻击是否应跳过对目标的真实伤害。
     *
     * @param attacker 已解析出的攻击玩家
     * @param target 当前准备接收攻击的实体
     * @return 是否应跳过本次伤害
     */
    public static boolean blocksDamage(ServerPlayer attacker, LivingEntity target) {
        // This is the same rule test as blocksAttack, so for a given player and target the two
        // methods always agree.
        return RULES.blocks(attacker, target);
    }

    /**
     * 判断自动攻击候选目标是否应被排除；仅当攻击者是服务端玩家时才按规则匹配。
     *
     * @param attacker 发起自动攻击的实体
     * @param candidate 自动瞄准候选实体
     * @return 是否跳过该候选
     */
    public static boolean excludesAutomaticTarget(LivingEntity attacker, LivingEntity candidate) {
        // The freeze check runs before the player test, so it applies to every attacker, not only
        // to server players.
        RULES.requireFrozen();
        return attacker instanceof ServerPlayer player && RULES.blocks(player, candidate);
    }
}
