/*
 * Builds the client-side NeoForge config spec, which holds one string setting, mobPreviewScales,
 * recording each mob's preview model size in the codex.
 */
package com.dalbenia.edenpower.codex.config;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class CodexClientConfig
{
    public static final ModConfigSpec CLIENT_CONFIG;

    public static final ModConfigSpec.ConfigValue<String> MOB_PREVIEW_SCALES;

    private CodexClientConfig()
    {

    }

    static
    {
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        MOB_PREVIEW_SCALES = builder
            .comment("玩家在图鉴里用滚轮给每只生物单独调过的预览模型大小，由游戏自动读写，一般不用手改。")
            .translation("eden_power.configuration.mobPreviewScales")
            .define("mobPreviewScales", "");

        // The spec is built after the value is defined, so the value is part of it.
        CLIENT_CONFIG = builder.build();
    }
}
