/*
 * Holds the single process-wide set of spell page view callbacks, installed once and read
 * afterwards. install runs under the class lock and rejects null or a second installation, while
 * views() throws until install has run, so installation must come before any spell page use.
 */
package com.dalbenia.edenpower.spell.client;

import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;

import java.util.List;
import java.util.Objects;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** 法术页依赖的展示定义与动作出口。 */
public final class SpellPageViews {
	/**
	 * Volatile so a value written inside the synchronized install is seen by the unsynchronized
	 * read in views().
	 */
	private static volatile Views views;

	private SpellPageViews() {}

	public static synchronized void install(Views value) {
		Objects.requireNonNull(value);
		if (views != null) {
			throw new IllegalStateException("法术页视图组合已装配");
		}
		views = value;
	}

	public static Views views() {
		Views value = views;
		if (value == null) {
			throw new IllegalStateException("法术页视图组合尚未装配");
		}
		return value;
	}

	public interface Views {
		SkillView definition(String skillId);

		ActiveSkillCastType castType(String skillId);

		int definitionVersion();

		boolean matches(SkillView skill, String query);

		void details(
				GuiGraphics graphics,
				Font font,
				SkillView skill,
				List<Component> tooltip,
				int mouseX,
				int mouseY,
				int screenWidth,
				int screenHeight);

		void click();
	}
}
