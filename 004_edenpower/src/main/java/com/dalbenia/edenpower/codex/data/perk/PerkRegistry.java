/*
 * Keeps the perk set in a static insertion-ordered map plus typed static fields, and build
 * rebuilds both from a Settings snapshot. init reads the common config, while
 * reinitializeForClient reads the client-side config store and casts its buff values to float.
 * Each rebuild clears the map and creates new perk instances, so references taken earlier still
 * point to the previous instances.
 */
package com.dalbenia.edenpower.codex.data.perk;

import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;
import com.dalbenia.edenpower.codex.config.CodexCommonConfig;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** 能力注册表；可按通用配置或客户端同步的配置重建。 */
public final class PerkRegistry {
	private static final Map<ResourceLocation, Perk<?>> PERKS = new LinkedHashMap<>();
	/**
	 * These fields are reassigned on every build and stay null until init or reinitializeForClient
	 * has run.
	 */
	public static Perk<Integer> REROLL;
	public static Perk<Float> EXECUTE;
	public static Perk<Float> LIFESTEAL;
	public static Perk<Float> REFLEX;
	public static Perk<Boolean> HOLD;
	public static Perk<Float> CONTAINMENT;

	private PerkRegistry() {}

	public static void init() {
		build(new Settings(
				CodexCommonConfig.REROLL_MAX_LEVEL.get(),
				CodexCommonConfig.REROLL_LEVELS_PER_POINT.get(),
				CodexCommonConfig.EXECUTE_MAX_LEVEL.get(),
				CodexCommonConfig.EXECUTE_LEVELS_PER_POINT.get(),
				CodexCommonConfig.LIFESTEAL_MAX_LEVEL.get(),
				CodexCommonConfig.LIFESTEAL_LEVELS_PER_POINT.get(),
				CodexCommonConfig.REFLEX_MAX_LEVEL.get(),
				CodexCommonConfig.EXECUTE_BUFF_PER_LEVEL.get().floatValue(),
				CodexCommonConfig.LIFESTEAL_BUFF_PER_LEVEL.get().floatValue(),
				CodexCommonConfig.REFLEX_BUFF_PER_LEVEL.get().floatValue()));
	}

	public static void reinitializeForClient() {
		CodexClientConfigStore config = CodexClientConfigStore.INSTANCE;
		build(new Settings(
				config.rerollMaxLevel,
				config.rerollLevelsPerPoint,
				config.executeMaxLevel,
				config.executeLevelsPerPoint,
				config.lifestealMaxLevel,
				config.lifestealLevelsPerPoint,
				config.reflexMaxLevel,
				(float) config.executeBuffPerLevel,
				(float) config.lifestealBuffPerLevel,
				(float) config.reflexBuffPerLevel));
	}

	private static void build(Settings s) {
		// Clearing first makes the map hold exactly the six perks registered below, in this order.
		PERKS.clear();
		REROLL = register(new IntPerk(id("reroll"), 0, 1, s.rerollMaxLevel, s.rerollLevelsPerPoint));
		EXECUTE = register(new FloatPerk(id("execute"), 0f, s.executePerLevel, s.executeMaxLevel, true,
				s.executeLevelsPerPoint));
		LIFESTEAL = register(new FloatPerk(id("lifesteal"), 0f, s.lifestealPerLevel, s.lifestealMaxLevel, true,
				s.lifestealLevelsPerPoint));
		// Reflex uses the five-argument constructor, so its levelsPerPoint is 0 and it needs no
		// bestiary level; hold and containment ignore the settings.
		REFLEX = register(new FloatPerk(id("reflex"), 0f, s.reflexPerLevel, s.reflexMaxLevel, false));
		HOLD = register(new HoldPerk());
		CONTAINMENT = register(new ContainmentPerk());
	}

	private static ResourceLocation id(String path) {
		return ResourceLocation.fromNamespaceAndPath("eden_power", path);
	}

	public static <T> Perk<T> register(Perk<T> perk) {
		// A duplicate id replaces the earlier perk but keeps its original position in iteration
		// order.
		PERKS.put(perk.getId(), perk);
		return perk;
	}

	public static Perk<?> get(ResourceLocation id) {
		return PERKS.get(id);
	}

	public static Collection<Perk<?>> all() {
		// Returns the map's live values view in registration order, not a copy.
		return PERKS.values();
	}

	private record Settings(
			int rerollMaxLevel,
			int rerollLevelsPerPoint,
			int executeMaxLevel,
			int executeLevelsPerPoint,
			int lifestealMaxLevel,
			int lifestealLevelsPerPoint,
			int reflexMaxLevel,
			float executePerLevel,
			float lifestealPerLevel,
			float reflexPerLevel) {
	}
}
