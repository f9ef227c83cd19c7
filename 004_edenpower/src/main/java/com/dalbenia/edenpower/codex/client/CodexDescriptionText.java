/*
 * Turns a raw mob description into drawable lines. Without a mob name it defers entirely to
 * DescriptionText's generic formatter; with one, each sentence is highlighted by MobText in gray
 * and then split by the font.
 */
package com.dalbenia.edenpower.codex.client;

import com.dalbenia.edenpower.impl.client.render.MobText;
import com.dalbenia.edenpower.impl.client.tools.DescriptionText;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.EntityType;

import org.jetbrains.annotations.Nullable;

// 生物描述按句断行并高亮生物名称；没有生物名称时按普通描述格式化。
public final class CodexDescriptionText {
    private CodexDescriptionText() {
    }

    public static List<FormattedCharSequence> lines(String rawDesc, @Nullable String mobName,
            @Nullable EntityType<?> entityType) {
        if (mobName == null || mobName.isEmpty()) {
            return DescriptionText.formatDescriptionLines(rawDesc);
        }
        Font font = Minecraft.getInstance().font;
        ArrayList<FormattedCharSequence> lines = new ArrayList<>();
        for (String sentence : DescriptionText.splitSentences(rawDesc)) {
            // The 10000-pixel width means the font almost never wraps here, so a sentence
            // typically becomes one line; it is not fitted to any panel width.
            lines.addAll(font.split(
                    MobText.highlight(sentence, mobName, entityType, ChatFormatting.GRAY),
                    10000));
        }
        return lines;
    }
}
