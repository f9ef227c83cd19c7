/*
 * Reads the codex TOML text and refuses to continue when an old killsFormula has been customized
 * but no cognitionFormula is set, because cognition migrates at five times the old kill count and
 * would otherwise fall back to the default curve without notice. check reads the file and passes
 * the text to validate. A null read skips the check. Neither method writes the file.
 */
package com.dalbenia.edenpower.codex.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.dalbenia.edenpower.persistence.StrictConfigFiles;

import java.io.IOException;
import java.nio.file.Path;

/** Checks a legacy config for a formula migration conflict without writing to it. */
public final class CodexConfigUpgrade {
    private CodexConfigUpgrade() {}

    public static void check(Path file) {
        try {
            String source = StrictConfigFiles.readOptionalUtf8(file, 1048576);
            if (source != null) validate(source);
        } catch (IOException failure) {
            throw new IllegalStateException("图鉴配置读取失败，原文件保持不动：" + file, failure);
        }
    }

    public static void validate(String source) {
        CommentedConfig values = TomlFormat.instance().createParser().parse(source);
        // Once cognitionFormula is present the old formula no longer matters, so any killsFormula
        // is accepted.
        if (values.contains("Stats.cognitionFormula")) return;
        Object old = values.get("Stats.killsFormula");
        // Whitespace is stripped before comparing, so "2 * L + 0.08 * L^2" counts as the default;
        // an absent or non-string killsFormula also passes.
        if (old instanceof String expression
                && !expression.replaceAll("\\s+", "").equals("2*L+0.08*L^2"))
            throw new IllegalStateException("检测到自定义 killsFormula，但没有 cognitionFormula；请备份 codex.toml，显式设置对应的认知公式后重启。认知按旧击杀数的 5 倍迁移，不能静默改用默认曲线。");
    }
}
