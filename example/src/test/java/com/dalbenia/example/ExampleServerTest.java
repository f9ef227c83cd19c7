/*
 * Runs ExampleServer.run end to end with two command lines fed from a byte stream. The end of that
 * stream makes run stop the server and return, so the output can then be checked.
 */
package com.dalbenia.example;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ExampleServerTest {
    @Test
    void startsTheModsAndRunsThePlayersCommands(@TempDir Path game) throws Exception {
        // The test is skipped, not failed, when the Edenpower class is absent from the class path.
        assumeTrue(getClass().getClassLoader().getResource("com/dalbenia/edenpower/Edenpower.class") != null,
                "Edenpower is not in the build yet");
        // Each line ending in "\n" becomes one command; after the second line the reader queues
        // the end marker.
        String input = "/edenpower spell unlock " + ExampleServer.PLAYER + " all\n/edenpower crystal list\n";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ExampleServer.run(game, new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)),
                new PrintStream(out, true, StandardCharsets.UTF_8));
        List<String> replies = out.toString(StandardCharsets.UTF_8).lines().toList();
        // No language is loaded on the server, so a translated reply reads as its key. The player's
        // chat tells of each unlocked spell before the command answers.
        assertEquals("gui.eden_power.active_skill.unlocked", replies.getFirst(), String.join("\n", replies));
        // The last two lines are the reply to the unlock command, then the reply to the crystal
        // list command.
        assertEquals(List.of("command.eden_power.spell.unlocked_all", ExampleServer.PLAYER + "的灵魂水晶死亡备份：0/3"),
                replies.subList(replies.size() - 2, replies.size()));
    }
}
