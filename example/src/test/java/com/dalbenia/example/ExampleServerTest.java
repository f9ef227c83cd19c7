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
        String replies = out.toString(StandardCharsets.UTF_8);
        assertTrue(replies.contains("unlock"), replies);
        assertTrue(replies.contains("crystal"), replies);
    }
}
