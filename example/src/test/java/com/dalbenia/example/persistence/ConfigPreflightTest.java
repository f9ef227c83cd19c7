/*
 * Writes a common.toml with max_sp = -5 under config/eden_power before any host starts. It expects
 * building a TestHost to throw with common.toml named in the exception or its cause, and checks
 * that the file's text is unchanged afterwards.
 */
package com.dalbenia.example.persistence;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.example.TestHost;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigPreflightTest {
    @Test
    void aCommonFileTheSpecWouldRewriteStopsTheStartAndIsKept(@TempDir Path game) throws Exception {
        Path common = Files.createDirectories(game.resolve("config/eden_power")).resolve("common.toml");
        String text = "[Limits]\nmax_sp = -5\n";
        Files.writeString(common, text);
        Exception failure = assertThrows(Exception.class, () -> new TestHost(game).close());
        // The file name may appear in the exception itself or only in its cause, so both are
        // searched.
        assertTrue(failure.toString().contains("common.toml") || String.valueOf(failure.getCause()).contains("common.toml"), failure::toString);
        assertEquals(text, Files.readString(common));
    }
}
