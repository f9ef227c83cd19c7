/*
 * Drives one player through the stop messages for a Soul Homecoming channel. Points are added, the
 * skill action is sent four times and point 3 is recorded before any charge starts. Three checks
 * follow: a stop carrying another cast number leaves the running channel alone, a reselecting stop
 * ends its own channel without marking an interruption, and a plain stop ends the channel and
 * marks it interrupted.
 */
package com.dalbenia.example.network;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.SoulHomecomingEffect;
import com.dalbenia.edenpower.network.*;
import com.dalbenia.edenpower.spi.skill.SkillPointsApi;
import com.dalbenia.example.TestHost;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client letting go of a Soul Homecoming channel: a plain stop, or a stop to pick another point. */
class ChannelStopTest {
    @TempDir static Path dir;

    @Test void aStopEndsOnlyItsOwnChannelAndOnlyAPlainStopCoolsDown() throws Exception {
        try (TestHost t = new TestHost(dir)) {
            var p = t.host.player;
            SkillPointsApi.add(p, 1000);
            // The skill action is sent four times, each drawing on the 1000 points added above,
            // before any record or charge payload is sent.
            for (int i = 0; i < 4; i++) t.fromClient(new CActionSkillPayload("soul_homecoming", 0));
            t.fromClient(new CSoulHomecomingRecordPayload(3));
            // Point 3 is recorded before this move, so the charge starts away from where the
            // player stood when it was recorded.
            p.teleportTo(100.5, 0, 100.5);

            t.fromClient(new CSoulHomecomingChargePayload(3, 1));
            // The channel started above carries cast 1, so a stop naming cast 7 must not end it.
            t.fromClient(new CSoulHomecomingChargeStopPayload(true, 7)); // another cast
            assertTrue(SoulHomecomingEffect.isChanneling(p));
            t.fromClient(new CSoulHomecomingChargeStopPayload(true, 1)); // reselecting
            assertFalse(SoulHomecomingEffect.isChanneling(p));
            assertFalse(SoulHomecomingEffect.isChannelInterrupted(p));

            t.fromClient(new CSoulHomecomingChargePayload(3, 2));
            assertTrue(SoulHomecomingEffect.isChanneling(p));
            // A plain stop (false) for cast 2 ends the channel and, unlike the reselecting stop,
            // leaves it marked interrupted.
            t.fromClient(new CSoulHomecomingChargeStopPayload(false, 2));
            assertFalse(SoulHomecomingEffect.isChanneling(p));
            assertTrue(SoulHomecomingEffect.isChannelInterrupted(p));
            // Right after that plain stop, a fresh charge for point 3 does not start a channel.
            t.fromClient(new CSoulHomecomingChargePayload(3, 3));
            assertFalse(SoulHomecomingEffect.isChanneling(p));
        }
    }
}
