package com.dalbenia.edenpower.impl.spell;

import com.dalbenia.edenpower.impl.combat.targeting.ActiveSkillTargetingHelper;

import java.util.Set;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Contract implemented by every active spell definition.
 *
 * <p>A spell implements this interface to cast against its current usage
 * level.</p>
 */
public interface ActiveSkill {

	/** Stable spell identifier. */
	@NotNull
	String id();

	/** Maximum usage level supported by this active spell. */
	default int maximumLevel() {
		return 10;
	}

	/** Immutable custom values consumed by this spell implementation. */
	@NotNull
	default Set<String> requiredValueKeys() {
		return Set.of();
	}

	/**
	 * Cooldown in ticks for {@code level}.
	 */
	int cooldownTicks(int level);

	/**
	 * Executes the spell effect.
	 *
	 * @param player casting server player
	 * @param level  usage level of the triggered slot
	 */
	void cast(@NotNull ServerPlayer player, int level);

	/**
	 * Casts at the target when one is given, otherwise casts freely.
	 */
	default boolean tryCast(@NotNull ServerPlayer player, @Nullable Entity target, int level) {
		if (target != null) {
			// The default castOnTarget does nothing, so targeted spells must override it.
			castOnTarget(player, target, level);
		} else {
			cast(player, level);
		}
		// The default always reports success.
		return true;
	}

	/** Activation model of this active spell. */
	default ActiveSkillCastType castType() {
		return ActiveSkillCastType.INSTANT;
	}

	/** Cast time in ticks for channelled or charged spells. */
	default int castTimeTicks(int level) {
		// 0 suits instant spells; channelled and charged spells override this.
		return 0;
	}

	/**
	 * Called when a channel starts.
	 */
	default void onChannelStart(@NotNull ServerPlayer player, @Nullable Entity target, int level, int totalTicks) {}

	/**
	 * Called on each tick of a channel.
	 */
	default void onChannelTick(@NotNull ServerPlayer player, @Nullable Entity target, int level, int elapsedTicks,
			int totalTicks) {}

	/** Called when a channel completes. */
	default void onChannelFinish(@NotNull ServerPlayer player, @Nullable Entity target, int level) {}

	/**
	 * Finishes a channel; by default runs {@link #onChannelFinish} and returns false.
	 */
	default boolean tryFinishChannel(@NotNull ServerPlayer player, @Nullable Entity target, int level) {
		onChannelFinish(player, target, level);
		// Always false by default, after onChannelFinish has run.
		return false;
	}

	/** Called when a channel is cancelled. */
	default void onChannelCancel(@NotNull ServerPlayer player, int level) {}

	/** Targeting mode of this spell. */
	default ActiveSkillTargeting targeting() {
		return ActiveSkillTargeting.FREE;
	}

	/** Whether an optional target is locked for the cast. */
	default boolean locksOptionalTarget() {
		return false;
	}

	/** Checks whether a cast target is valid for this spell. */
	default boolean acceptsCastTarget(Entity caster, Entity target) {
		// The default defers to the shared caster-target check.
		return ActiveSkillTargetingHelper.isCasterableTarget(caster, target);
	}

	/** Chooses the actual target from the aimed entity. */
	@Nullable
	default Entity selectCastTarget(Entity caster, @Nullable Entity aimed) {
		return aimed;
	}

	/** Whether aim assist is used; targeted spells use it by default. */
	default boolean usesAimAssist() {
		// Only TARGETED spells use aim assist by default.
		return targeting() == ActiveSkillTargeting.TARGETED;
	}

	/** Whether an entity may become the aim result. */
	default boolean acceptsAimTarget(Entity caster, Entity target) {
		return true;
	}

	/** Resolves the free aim point within the target range. */
	default ActiveSkillTargetingHelper.AimPoint freeAim(Entity caster, int level, float partialTick) {
		// The range passes through rangeOrDefault, and candidates are filtered by
		// acceptsAimTarget.
		return ActiveSkillTargetingHelper.freeAim(caster, ActiveSkillTargetingHelper
				.rangeOrDefault(targetRange(level)), partialTick, target -> acceptsAimTarget(caster, target));
	}

	/** Target search range in blocks. */
	default int targetRange(int level) {
		return 32;
	}

	/** Casts at the given target. */
	default void castOnTarget(@NotNull ServerPlayer player, @NotNull Entity target, int level) {}

	/**
	 * Spell-specific cast precondition; spectators cannot cast by default.
	 */
	default boolean canCast(@NotNull ServerPlayer player, int level) {
		// Overrides that add conditions should keep the spectator check.
		return !player.isSpectator();
	}

	/**
	 * Mana cost of the spell.
	 */
	default float manaCost(int level) {
		return 0;
	}

	/** Whether this spell is a sustained channel. */
	default boolean sustainedChannel() {
		return false;
	}

	/** Whether mana is paid when the channel is released. */
	default boolean paysManaOnRelease() {
		return false;
	}

	/** Mana required to start the cast; defaults to the mana cost. */
	default float initialManaCost(int level) {
		// Overriding manaCost also changes the starting cost unless this is overridden too.
		return manaCost(level);
	}

	/** Base spell damage at the given level. */
	default float baseSpellDamage(int level) {
		return 0;
	}
}
