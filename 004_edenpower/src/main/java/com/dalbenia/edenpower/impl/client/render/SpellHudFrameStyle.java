/*
 * Fixed size, texture, background colour and neighbour brightness shared by the spell HUD slot
 * drawing code.
 */
package com.dalbenia.edenpower.impl.client.render;

/**
 * 固定技能槽位与边框描述，避免渲染中散落魔法数字。
 */
public final class SpellHudFrameStyle {
    public static final int SIZE = 34;
    public static final int TEXTURE_SIZE = 64;
    public static final String TEXTURE_PATH = "textures/gui/spell_hud_frame.png";
    public static final int BACKGROUND = 0xf20d0b07;

    public static final float NEIGHBOR_BRIGHTNESS = 0.55F;

    private SpellHudFrameStyle() {
    }
}
