/*
 * Checks that rewriting definitions.json and posting a config reload on the mod bus swaps the
 * skill catalog while the host runs. After the reload, maximum levels change and an already owned
 * skill's attribute modifier takes its new value. A second file, which the test expects to be
 * refused, leaves the catalog from the first reload live and records an error in ErrorManager.
 */
package com.dalbenia.example.abilities;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.Edenpower;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.server.active.AttributeRegistry;
import com.dalbenia.edenpower.impl.server.active.ErrorManager;
import com.dalbenia.edenpower.impl.server.sp.SpManager;
import com.dalbenia.edenpower.network.CActionSkillPayload;
import com.dalbenia.example.TestHost;
import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DefinitionsReloadTest {
    /**
     * Replacement definitions: critical_hit capped at level 2 instead of 5, plus the haggler
     * skill.
     */
    static final String CRIT = "{\"schema\":2,\"categories\":{},\"skills\":{"
            + AbilitiesTest.effect("critical_hit", "", "").replace("\"maximumLevel\":5", "\"maximumLevel\":2") + ","
            // Owned haggler: +40 reputation at level 1 instead of +25.
            + "\"haggler\":{\"active\":true,\"id\":\"haggler\",\"maximumLevel\":1,\"prices\":[1],\"type\":\"GENERIC\",\"icon\":\"eden_power:x.png\","
            + "\"displayName\":\"n\",\"description\":\"d\",\"modifiers\":[{\"attribute\":\"eden_power:villager_reputation\",\"operation\":\"ADD_VALUE\","
            + "\"values\":[40],\"unit\":\"r\"}]}}}";

    @Test
    void editedDefinitionsApplyOnConfigReloadAndABadEditKeepsTheLiveOnes(@TempDir Path dir) throws Exception {
        try (TestHost t = new TestHost(dir)) {
            // No definitions file exists here yet, so the maximum of 5 applies.
            assertEquals(5, SkillCatalog.get().getSkill("critical_hit").getMaximumLevel());
            SpManager.addSP(t.host.player, 10, false);
            // With 10 SP, the client's action leaves haggler owned, which puts villager reputation
            // at 25 before any reload.
            t.fromClient(new CActionSkillPayload("haggler", 0));
            assertEquals(25, t.host.player.getAttributeValue(AttributeRegistry.VILLAGER_REPUTATION));
            Path file = dir.resolve("config/eden_power/definitions.json");
            Files.createDirectories(file.getParent());
            // What FML posts on the mod bus when the common config file changes.
            ModConfig common = new ModConfig(ModConfig.Type.COMMON, Config.COMMON_SPEC, new ModContainer(Edenpower.MODID, Edenpower.MOD_BUS), "c");
            // The file is written before the event is posted, so the reload sees the new content.
            Files.writeString(file, CRIT);
            Edenpower.MOD_BUS.post(new ModConfigEvent.Reloading(common));
            assertEquals(2, SkillCatalog.get().getSkill("critical_hit").getMaximumLevel());
            assertEquals(40, t.host.player.getAttributeValue(AttributeRegistry.VILLAGER_REPUTATION), "the owned skill takes the new value");
            assertFalse(ErrorManager.hasErrors());
            // Only the schema number changes, to 2.0, and the test expects this file to be
            // refused.
            Files.writeString(file, CRIT.replace("\"schema\":2", "\"schema\":2.0"));
            Edenpower.MOD_BUS.post(new ModConfigEvent.Reloading(common));
            // Still 2: the refused file does not replace the catalog loaded from the first edit.
            assertEquals(2, SkillCatalog.get().getSkill("critical_hit").getMaximumLevel());
            assertTrue(ErrorManager.hasErrors());
        }
    }
}
