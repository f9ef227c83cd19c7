/*
 * Sets texture sampling filters for the mod's GUI textures. Fixed path lists become eden_power
 * ResourceLocations once, at class initialisation. The two public methods then fetch each texture
 * from the texture manager and call setFilter. Two weak maps, keyed by texture object, record what
 * each pass has handled; a texture that resolves to a new object is handled again. Entries vanish
 * once the texture is no longer referenced elsewhere.
 */
package com.dalbenia.edenpower.impl.client.tools;

import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/**
 * HD 贴图采样设置：面板/列表用到的贴图切换为 NEAREST 采样，身份名称横幅切换为 LINEAR 采样。
 * 每张贴图只设置一次。
 */
public final class HdTextures {
    private HdTextures() {}

    /**
     * These are full paths inside the namespace, used unchanged because ids gets an empty prefix
     * and suffix.
     */
    private static final String[] EDEN_PATHS = new String[] {
            "textures/gui/background.png",
            "textures/gui/panel_main.png",
            "textures/gui/panel_left.png",
            "textures/gui/panel_right.png",
            "textures/gui/identity_confirm.png",
            "textures/gui/plate_card.png",
            "textures/gui/plate_row.png",
            "textures/gui/plate_toolbar.png",
            "textures/gui/plate_search.png",
            "textures/gui/plate_tab.png",
            "textures/gui/plate_tab_active.png",
            "textures/gui/plate_card_outline.png",
            "textures/gui/plate_lighten.png",
            "textures/gui/glint_sweep.png",
            "textures/gui/skill_button.png",
            "textures/gui/skill_button_highlighted.png",
            "textures/gui/soul_shield_runes.png",
            "textures/gui/soul_shield_slot.png",
            "textures/gui/toolbar_flipped.png",
            "textures/gui/icons/tab_active_skill.png",
            "textures/gui/icons/tab_pet.png",
            "textures/gui/icons/tab_ability.png",
            "textures/gui/icons/tab_bookmarks.png",
            "textures/gui/icons/tab_identity.png",
            "textures/gui/icons/tab_search.png",
            "textures/gui/icons/tab_bestiary.png",
            "textures/gui/icons/lock_icon.png",
            "textures/gui/icons/btn_detail.png",
            "textures/gui/icons/btn_plus.png",
            "textures/gui/icons/btn_minus.png",
            "textures/gui/icons/switch_on.png",
            "textures/gui/icons/switch_off.png",
            "textures/gui/icons/btn_swap_plain.png",
            "textures/gui/icons/btn_sort_name.png",
            "textures/gui/icons/btn_sort_custom.png",
            "textures/gui/icons/btn_page_left.png",
            "textures/gui/icons/btn_page_right.png",
            "textures/gui/icons/btn_zoom_left.png",
            "textures/gui/icons/btn_zoom_right.png",
            "textures/gui/icons/tri_up.png",
            "textures/gui/icons/tri_down.png",
            "textures/gui/icons/star_off.png",
            "textures/gui/icons/star_on.png",
            "textures/gui/icons/star_off_lg.png",
            "textures/gui/icons/star_on_lg.png",
            "textures/gui/identity_icons/warrior.png",
            "textures/gui/identity_icons/miner.png",
            "textures/gui/identity_icons/scholar.png",
            "textures/gui/identity_icons/farmer.png",
            "textures/gui/identity_icons/rancher.png",
            "textures/gui/identity_icons/fisher.png",
            "textures/gui/identity_icons/tourist.png",
            "textures/gui/identity_icons/merchant.png",
            "textures/gui/identity_icons/chef.png",
            "textures/gui/identity_icons/mage.png",
            "textures/gui/identity_icons/proficiency.png",
            "textures/gui/identity_icons/wisdom_light.png",
    };

    /** 身份名称横幅，使用 LINEAR 采样，与 EDEN_PATHS 分开处理。 */
    private static final String[] IDENTITY_NAME_PATHS = new String[] {
        "textures/gui/identity/warrior.png",
        "textures/gui/identity/miner.png",
        "textures/gui/identity/scholar.png",
        "textures/gui/identity/farmer.png",
        "textures/gui/identity/rancher.png",
        "textures/gui/identity/fisher.png",
        "textures/gui/identity/tourist.png",
        "textures/gui/identity/merchant.png",
        "textures/gui/identity/chef.png",
        "textures/gui/identity/mage.png",
    };

    // 身份图鉴贴图，使用 NEAREST 采样
    private static final String[] CODEX_PATHS = new String[] {
        "textures/gui/codex/badges.png",
        "textures/gui/codex/list_card_dark.png",
        "textures/gui/codex/list_card_light.png",
        "textures/gui/codex/list_card_plain_dark.png",
        "textures/gui/codex/buff/default.png",
        "textures/gui/codex/buff/execute.png",
        "textures/gui/codex/buff/hold.png",
        "textures/gui/codex/buff/lifesteal.png",
        "textures/gui/codex/buff/reflex.png",
        "textures/gui/codex/buff/reroll.png",
    };

    // skill icons: all nearest-sampled. ResourceLocations are built once up front.
    private static final String[] SKILL_ICONS = new String[] {
        "chain_mining", "attack_damage", "gale_rush", "long_arm_reach",
        "bloodlust", "critical_hit", "eating_speed", "excavation",
        "green_thumb", "haggler", "keepsake", "magnet",
        "nutrition", "oxygen_boost", "rage", "resilience",
        "resistance", "shepherd_s_blessing", "skyward_steps", "smelting_speed",
        "frost_annihilation", "soul_shield", "spare_parts", "stealth",
        "wall_walk", "sunder_armor", "swift_learn", "swim_speed",
        "frenzied_strike", "twist_of_fate", "venomous_attack", "wave_stride",
        "default",
        "cosmic_sleeve", "keen_eyes", "soul_homecoming", "years_amber",
        "sword_shadow_focus", "six_star_guiding", "shifting_shadows",
        "soul_split", "unbroken_chant", "swift_chant",
    };

    /**
     * Static fields initialise in textual order, so these must stay below the arrays they read, or
     * ids would get null.
     */
    private static final ResourceLocation[] EDEN_IDS = ids(EDEN_PATHS, "", "");
    private static final ResourceLocation[] CODEX_IDS = ids(CODEX_PATHS, "", "");
    /**
     * Only these names get a prefix and suffix. For example, "magnet" becomes
     * textures/gui/skills/magnet.png.
     */
    private static final ResourceLocation[] SKILL_IDS = ids(SKILL_ICONS, "textures/gui/skills/", ".png");
    /**
     * Read only by applySmoothFiltering, never by the nearest pass.
     */
    private static final ResourceLocation[] IDENTITY_NAME_IDS = ids(IDENTITY_NAME_PATHS, "", "");

    /**
     * Textures already switched to nearest sampling. Weak keys keep this map from holding released
     * textures alive.
     */
    private static final WeakHashMap<AbstractTexture, Boolean> DONE = new WeakHashMap<>();
    /**
     * Kept apart from DONE so that marking a texture in one pass never skips it in the other.
     */
    private static final WeakHashMap<AbstractTexture, Boolean> SMOOTH_DONE = new WeakHashMap<>();

    /** 给 HD 贴图切换 NEAREST 采样。 */
    public static void applyNearestFiltering() {
        // Identity name banners are left out here; they get linear sampling in
        // applySmoothFiltering.
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        for (ResourceLocation id : EDEN_IDS) applyOne(tm, id);
        for (ResourceLocation id : CODEX_IDS) applyOne(tm, id);
        for (ResourceLocation id : SKILL_IDS) applyOne(tm, id);
    }

    /** 给身份名称横幅切换 LINEAR 采样，已处理记录与 NEAREST 路径分开保存。 */
    public static void applySmoothFiltering() {
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        for (ResourceLocation id : IDENTITY_NAME_IDS) applyOne(tm, id, true);
    }

    /**
     * Builds prefix + path + suffix in the eden_power namespace, with one location per input in
     * the same order.
     */
    private static ResourceLocation[] ids(String[] paths, String prefix, String suffix) {
        ResourceLocation[] out = new ResourceLocation[paths.length];
        for (int i = 0; i < paths.length; i++) {
            out[i] = ResourceLocation.fromNamespaceAndPath("eden_power", prefix + paths[i] + suffix);
        }
        return out;
    }

    /**
     * The default overload is the nearest pass.
     */
    private static void applyOne(TextureManager tm, ResourceLocation id) {
        applyOne(tm, id, false);
    }

    private static void applyOne(TextureManager tm, ResourceLocation id, boolean smooth) {
        try {
            // The done maps are keyed by this returned object, not by the id.
            AbstractTexture texture = tm.getTexture(id);
            WeakHashMap<AbstractTexture, Boolean> done = smooth ? SMOOTH_DONE : DONE;
            // Already set in this pass, so skip the GL filter call.
            if (done.containsKey(texture)) return;
            // setFilter(blur, mipmap)：nearest 路径传 (false, false)，smooth 路径传 (true, false)
            texture.setFilter(smooth, false);
            // Recorded only after setFilter returns normally.
            done.put(texture, Boolean.TRUE);
        } catch (RuntimeException ignored) {
            // 失败时不记录，下次调用重试
        }
    }
}
