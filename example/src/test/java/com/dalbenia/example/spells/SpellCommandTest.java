/*
 * Drives the /edenpower spell commands through TestHost.command and checks each reply's
 * translation keys against the player's SpellData attachment and maximum mana. One host and one
 * player serve the whole class, so spell state carries from one test to the next. Each test
 * therefore first puts its spells into a known state, for example by setting the level to 0.
 */
package com.dalbenia.example.spells;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.spell.SpellDefinitions;
import com.dalbenia.example.TestHost;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The /edenpower spell commands, run as the operator's chat commands. */
class SpellCommandTest {
    // The mods can be constructed once a JVM: one host for the class, each test sets its spells up.
    private static TestHost t;
    private static ServerPlayer p;
    /**
     * Read once at start-up and then queried after every command, so the assertions depend on the
     * commands changing this same attachment object.
     */
    private static SpellData data;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // The host keeps its game files in the JUnit temporary directory, so nothing persists
        // between runs.
        t = new TestHost(dir);
        p = t.host.player;
        data = p.getData(SpellData.DATA);
    }

    @AfterAll
    static void stop() {
        t.close();
    }

    @Test
    void unlockAllThenLockOne() {
        // The spells still locked are counted first because only they produce an unlock line in
        // chat. If two were locked, the replies would be two unlock lines followed by the final
        // answer.
        long locked = SpellDefinitions.ids().stream().filter(id -> !data.isActiveSkillUnlocked(id)).count();
        List<String> replies = t.command("/edenpower spell unlock Dev all");
        // The player's chat tells of each spell it unlocks, then the command answers.
        assertEquals(Collections.nCopies((int) locked, "gui.eden_power.active_skill.unlocked"), replies.subList(0, replies.size() - 1));
        assertEquals("command.eden_power.spell.unlocked_all", replies.getLast());
        for (String id : SpellDefinitions.ids()) {
            assertTrue(data.isActiveSkillUnlocked(id), id);
            // Unlocking through "all" leaves every spell at level 1.
            assertEquals(1, data.getSkillLevel(id), id);
        }
        // An unlocked spell is also enabled.
        assertTrue(data.isSkillEnabled("fireball"));
        assertEquals(List.of("command.eden_power.spell.locked_one"), t.command("/edenpower spell lock Dev fireball"));
        assertFalse(data.isActiveSkillUnlocked("fireball"));
        // Locking an already locked spell changes nothing and gets its own reply.
        assertEquals(List.of("command.eden_power.spell.already_locked"), t.command("/edenpower spell lock Dev fireball"));
        // Mixed case and a quoted namespaced id resolve to the spell.
        assertEquals(List.of("gui.eden_power.active_skill.unlocked", "command.eden_power.spell.unlocked_one"), t.command("/edenpower spell unlock Dev FireBall"));
        // The tornado was unlocked by "all" above, so only the already_unlocked reply comes back.
        assertEquals(List.of("command.eden_power.spell.already_unlocked"),
                t.command("/edenpower spell unlock Dev \"eden_power:wind/tornado\""));
    }

    @Test
    void setAndResetLevelAndProficiency() {
        // Level 0 locks fireball, so the unlock below starts from the same state whichever test
        // ran first.
        t.command("/edenpower spell set level Dev fireball 0");
        t.command("/edenpower spell unlock Dev fireball");
        // This baseline is the mana at level 1, right after the unlock.
        float maxBefore = ManaManager.get().maxMana(p);
        assertEquals(List.of("command.eden_power.spell.changed"), t.command("/edenpower spell set level Dev fireball 4"));
        assertEquals(4, data.getSkillLevel("fireball"));
        assertTrue(ManaManager.get().maxMana(p) > maxBefore, "a higher spell level adds maximum mana");
        t.command("/edenpower spell set proficiency Dev fireball 3");
        assertEquals(3, data.getActiveSkillProficiency("fireball"));
        // The reset clears proficiency and also drops the level from 4 back to 1.
        t.command("/edenpower spell reset proficiency Dev fireball");
        assertEquals(0, data.getActiveSkillProficiency("fireball"));
        assertEquals(1, data.getSkillLevel("fireball"), "a reset puts an unlocked spell back to level 1");
        // Level 0 locks the spell, so mana falls below the level-1 baseline and not just back to
        // it.
        t.command("/edenpower spell set level Dev fireball 0");
        assertFalse(data.isActiveSkillUnlocked("fireball"));
        assertTrue(ManaManager.get().maxMana(p) < maxBefore, "locking takes the spell's mana bonus away");
        // A level above 0 unlocks it again.
        t.command("/edenpower spell set level Dev fireball 2");
        assertTrue(data.isActiveSkillUnlocked("fireball"));
        assertTrue(data.isSkillEnabled("fireball"));
    }

    @Test
    void refusesUnknownOutOfRangeAndLockedSpells() {
        // Frost arrow is locked first, so the proficiency and range checks below run against a
        // locked spell.
        t.command("/edenpower spell set level Dev frost_arrow 0");
        assertEquals(List.of("command.eden_power.spell.unknown_skill"), t.command("/edenpower spell unlock Dev nothing"));
        assertEquals(List.of("command.eden_power.spell.unknown_skill"), t.command("/edenpower spell set level Dev nothing 1"));
        // A locked spell refuses a proficiency change and keeps proficiency 0.
        assertEquals(List.of("command.eden_power.spell.not_unlocked"), t.command("/edenpower spell set proficiency Dev frost_arrow 5"));
        assertEquals(0, data.getActiveSkillProficiency("frost_arrow"));
        // Level 11 is refused and the spell stays locked. A refused level does not unlock it.
        assertEquals(List.of("command.eden_power.spell.level_out_of_range"), t.command("/edenpower spell set level Dev frost_arrow 11"));
        assertFalse(data.isActiveSkillUnlocked("frost_arrow"));
        // No reply is checked for -1, only that the level stays at 0.
        t.command("/edenpower spell set level Dev frost_arrow -1");
        assertEquals(0, data.getSkillLevel("frost_arrow"));
    }
}
