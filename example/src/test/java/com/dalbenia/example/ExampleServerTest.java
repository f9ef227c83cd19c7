package com.dalbenia.example;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleServerTest {
    @Test
    void startsTheModsAndRunsThePlayersCommands(@TempDir Path game) throws Exception {
        assumeTrue(getClass().getClassLoader().getResource("com/dalbenia/edenpower/Edenpower.class") != null,
                "Edenpower is not in the build yet");
        String input = "/edenpower spell unlock " + ExampleServer.PLAYER + " all\n/edenpower crystal list\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExampleServer.run(game, new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        String[] replies = out.toString(StandardCharsets.UTF_8).split("\\R");
        // No language is loaded on the server, so a translated reply reads as its key.
        assertEquals("command.eden_power.spell.unlocked_all", replies[0], String.join("\n", replies));
        assertEquals(ExampleServer.PLAYER + "的灵魂水晶死亡备份：0/3", replies[1]);
    }
}
