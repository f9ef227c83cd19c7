/*
 * Runs one host and triggers the mod's config loads by hand to see their effects on the rest of
 * the mod. config finds the eden_power container's ModConfig of a given type and throws if either
 * is missing. The test checks four things: the files sit under config/eden_power, a changed
 * common.toml publishes the skill catalog again and caps SP gain at the new max_sp, a broken
 * definitions.json leaves the published generation as it was, and a changed client.toml value is
 * read after a load.
 */
package com.dalbenia.example.persistence;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.example.TestHost;
import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.server.sp.SpManager;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.ModList;
import net.neoforged.fml.config.ModConfig;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    static ModConfig config(ModConfig.Type type) {
        return ModList.get().getModContainerById("eden_power").orElseThrow().getConfigs().stream()
                .filter(c -> c.getType() == type).findFirst().orElseThrow();
    }

    @Test
    void configFilesLoadUnderTheModRootAndAReloadReachesTheJobs(@TempDir Path game) throws Exception {
        try (TestHost t = new TestHost(game)) {
            Path root = game.resolve("config/eden_power");
            Path common = root.resolve("common.toml");
            // No common.toml directly under config shows the file was placed under the mod's own
            // folder.
            assertFalse(Files.exists(game.resolve("config/common.toml")));
            // The replace only takes effect if the written file has the exact text max_sp = -1.
            // Otherwise nothing changes, and the cap check below fails.
            Files.writeString(common, Files.readString(common).replace("max_sp = -1", "max_sp = 5"));
            int generation = SkillCatalog.get().getGeneration();

            // What the config watcher does when the file changes: the definitions are published again.
            config(ModConfig.Type.COMMON).load();
            // Loading common.toml once publishes the catalog exactly once, so the generation rises
            // by 1.
            assertEquals(generation + 1, SkillCatalog.get().getGeneration());
            // Adding 10 SP leaves exactly 5, the cap just loaded.
            SpManager.addSP(t.host.player, 10);
            assertEquals(5, t.host.player.getData(AbilityData.DATA).getSP(), "the gain is capped by the reloaded max_sp");

            // A broken definitions override keeps the definitions in force.
            Files.writeString(root.resolve("definitions.json"), "{");
            config(ModConfig.Type.COMMON).load();
            // The failed definitions load publishes nothing, so the generation stays one above
            // where it started.
            assertEquals(generation + 1, SkillCatalog.get().getGeneration());

            // client.toml, as a client loads it, beside common.toml.
            config(ModConfig.Type.CLIENT).load();
            Path client = root.resolve("client.toml");
            Files.writeString(client, Files.readString(client).replace("show_skill_overlay = true", "show_skill_overlay = false"));
            config(ModConfig.Type.CLIENT).load();
            assertFalse(Config.SHOW_SKILL_OVERLAY.get());
        }
    }
}
