/*
 * Writes a definitions file that defines one effect under both eden_dodge:dodge and
 * eden_power:dodge, then checks that starting the host fails with an IllegalStateException whose
 * cause message ends with eden_dodge:dodge.
 */
package com.dalbenia.example.abilities;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.example.TestHost;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BrokenDefinitionsTest {
    @Test
    void anOverrideUnderBothTheLegacyAndTheCurrentIdStopsTheStart(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/eden_power/definitions.json");
        Files.createDirectories(file.getParent());
        String dodge = AbilitiesTest.effect("eden_dodge:dodge", "", "");
        // Both entries share one body; only the id differs.
        Files.writeString(file, "{\"schema\":2,\"categories\":{},\"skills\":{" + dodge + ","
                + dodge.replace("eden_dodge:dodge", "eden_power:dodge") + "}}");
        var refused = assertThrows(IllegalStateException.class, () -> new TestHost(dir).close());
        assertTrue(refused.getCause().getMessage().endsWith("eden_dodge:dodge"), refused::toString);
    }
}
