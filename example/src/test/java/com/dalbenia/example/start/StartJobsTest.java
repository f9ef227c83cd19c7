/*
 * Writes a client.toml holding every client spec key except those in CLIENT_ADDED_DEFAULTS, then
 * starts the host over that game directory. The first test checks that start-up left the file byte
 * for byte as written and that the skill catalog loaded. The second registers a load error and
 * closes the host, then checks that the catalog and the errors are empty. The order annotation
 * runs the tests in that sequence, because the second one closes the shared host and there is no
 * @AfterAll.
 */
package com.dalbenia.example.start;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.server.active.ErrorManager;
import com.dalbenia.example.TestHost;
import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** The mod's start and stop, around a client.toml written before the keys added later. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StartJobsTest {
    @TempDir static Path game;
    static Path client;
    static String older;
    static TestHost t;

    @BeforeAll static void start() throws Exception {
        // Correcting an empty in-memory config fills it with every default of the spec. Removing
        // the added keys then leaves a file in the older shape.
        CommentedConfig file = CommentedConfig.inMemory();
        Config.CLIENT_SPEC.correct(file);
        Config.CLIENT_ADDED_DEFAULTS.forEach(file::remove);
        older = TomlFormat.instance().createWriter().writeToString(file);
        // The file is written before the host starts, so start-up reads it.
        client = Files.createDirectories(game.resolve("config/eden_power")).resolve("client.toml");
        Files.writeString(client, older);
        t = new TestHost(game);
    }

    @Test @Order(1) void aClientFileWithoutTheLaterKeysPassesThePreflightUntouched() throws Exception {
        assertEquals(older, Files.readString(client));
        assertFalse(SkillCatalog.get().getAllSkills().isEmpty());
    }

    @Test @Order(2) void stoppingTheServerEmptiesTheCatalogAndItsLoadErrors() {
        ErrorManager.registerLoadError("test", "left from this server");
        // This close is the class's only shutdown of the host.
        t.close();
        assertTrue(SkillCatalog.get().getAllSkills().isEmpty());
        assertFalse(ErrorManager.hasErrors());
    }
}
