/*
 * Base class for leveled perks: subclasses supply computeValue, and this class builds info, label,
 * unit and value text from translation keys taken from the id path under codex.perk. Info text
 * comes from getInfo(level), then an optional mob-name substitution, then a per-mob-type hook that
 * subclasses may override. requiredBestiaryLevelFor turns levelsPerPoint into the bestiary level
 * needed for the next point.
 */
package com.dalbenia.edenpower.codex.data.perk;

import com.dalbenia.edenpower.codex.Codex;

import java.util.IllegalFormatException;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

/**
 * 使用技能点分配的能力。
 * <p>
 * 每个能力拥有各自的说明文案。
 */
public abstract class Perk<T> {

	/**
	 * 说明文案中替换为目标生物名的占位符。
	 */
	public static final String MOB_PLACEHOLDER = "{生物}";

	protected final ResourceLocation id;
	protected final T defaultValue;
	protected final int maxLevel;
	protected final int levelsPerPoint;
	public Perk(ResourceLocation id, T defaultValue, int maxLevel) {
		this(id, defaultValue, maxLevel, 0);
	}

	public Perk(ResourceLocation id, T defaultValue, int maxLevel, int levelsPerPoint) {
		this.id = id;
		this.defaultValue = defaultValue;
		this.maxLevel = maxLevel;
		this.levelsPerPoint = levelsPerPoint;
	}

	public ResourceLocation getId() {
		return id;
	}

	public T getDefaultValue() {
		return defaultValue;
	}

	public int getMaxLevel() {
		return maxLevel;
	}

	/** 每分配一点所需的图鉴等级数；0 表示不限制。 */
	public int getBestiaryLevelsPerPoint() {
		return levelsPerPoint;
	}

	/** 从当前等级再分配一点所需的图鉴等级，上限为 int 最大值。 */
	public int requiredBestiaryLevelFor(int currentLevel) {
		if (levelsPerPoint <= 0)
			return 0;
		// The product is widened to long so it cannot overflow before clamping; levelsPerPoint 5
		// at current level 2 requires 15.
		return (int) Math.min(Integer.MAX_VALUE, (long) levelsPerPoint * (currentLevel + 1L));
	}

	/** 是否为天生能力。 */
	public boolean isInnate() {
		return false;
	}

	/** 计算给定等级下的取值。 */
	public abstract T computeValue(int level);

	// ---------- 说明文案 ----------

	private String translationPrefix() {
		return "codex.perk." + id.getPath();
	}

	public MutableComponent getDisplayNameComponent() {
		return Component.translatable(translationPrefix());
	}

	/** 显示名称的纯文本形式。 */
	public String getDisplayName() {
		return getDisplayNameComponent().getString();
	}

	protected String getBaseInfo(int level) {
		// Level 0 reads the .info.unleveled key, and formatInfo returns that text unformatted.
		String key = translationPrefix() + (level == 0 ? ".info.unleveled" : ".info");
		return Component.translatable(key).getString();
	}

	/**
	 * 把 {@code value} 格式化到说明文案中；格式串有误时记录错误并退回未升级的文案。
	 */
	protected String formatInfo(int level, Object value) {
		String template = getBaseInfo(level);
		// Nothing is formatted at level 0, so the unleveled text needs no value placeholder.
		if (level == 0)
			return template;
		try {
			return String.format(template, value);
		} catch (IllegalFormatException exception) {
			Codex.LOGGER.error("能力 '{}' 的说明文案格式串有问题（等级 {}）：'{}'，{}",
					id, level, template, exception.getMessage());
			// The fallback is the unleveled text, which takes no format arguments.
			return getBaseInfo(0);
		}
	}

	public String getInfo(int level) {
		return getBaseInfo(level);
	}

	public String getInfo(int level, @Nullable String mobName) {
		String info = getInfo(level);
		// Without a mob name, the placeholder stays in the text as it is.
		return mobName == null || mobName.isEmpty() ? info : info.replace(MOB_PLACEHOLDER, mobName);
	}

	/**
	 * 按目标生物返回说明文案。默认与不区分生物类型时相同；子类可按生物类型改写。
	 */
	public String getInfo(int level, @Nullable String mobName, @Nullable EntityType<?> mobType) {
		return getInfo(level, mobName);
	}

	/** 分配数值的标签；缺少翻译时使用显示名称。 */
	public Component getAllocationLabel() {
		// The fallback is the resolved display-name string, so a missing .value key shows the perk
		// name.
		return Component.translatableWithFallback(translationPrefix() + ".value",
				getDisplayNameComponent().getString());
	}

	/** 分配数值单位的翻译键。 */
	public String getAllocationUnitKey() {
		return translationPrefix() + ".unit";
	}

	/** 给定等级的分配数值文本，可能为 null。 */
	public @Nullable String getAllocationValueText(int level) {
		// The default text is the value's string form, such as "3" or "true"; subclasses may
		// replace it or return null.
		return String.valueOf(computeValue(level));
	}

	/** 分配等级提高时数值是否增大。 */
	public boolean allocationIncreases() {
		return true;
	}
}
