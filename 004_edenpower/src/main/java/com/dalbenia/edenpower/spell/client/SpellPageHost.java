/*
 * Extends the row page host with what a spell page needs from its screen: font, scroll view,
 * search text, slot keybind actions and keybind hover rendering, with only the scrollbar position
 * given a default.
 */
package com.dalbenia.edenpower.spell.client;

import com.dalbenia.edenpower.impl.client.models.CustomScrollView;
import com.dalbenia.edenpower.impl.client.view.RowPageHost;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public interface SpellPageHost extends RowPageHost {
	@Override
	default int pageScrollbarLeft() {
		// The scrollbar sits two units right of a four-column-wide scroll area, measured from the
		// content's left edge.
		return pageContentLeft() + CustomScrollView.widthForColumns(4) + 2;
	}

	@Override
	int pageContentLeft();

	@Override
	int pageContentTop();

	Font font();

	CustomScrollView scrollView();

	String searchQuery();

	void openActiveSkillKeybind(int slot);

	Component spellSlotKeyLabel(int slot);

	void renderSpellKeybindHover(GuiGraphics graphics, int gridX, int mouseX, int mouseY, int screenWidth,
			int screenHeight);
}
