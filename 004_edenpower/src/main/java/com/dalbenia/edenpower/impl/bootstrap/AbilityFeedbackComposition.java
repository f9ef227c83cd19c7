package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.ability.AbilityFeedback;
import com.dalbenia.edenpower.network.SkillTriggerPayload;

import net.neoforged.neoforge.network.PacketDistributor;

/** Connects ability outcomes to client-side feedback. */
public final class AbilityFeedbackComposition {
    private AbilityFeedbackComposition() {}

    /** Installs the skill-trigger feedback, sent to the acting player as a packet. */
    public static void install() {
        // Only the acting player receives the skill-trigger packet; no other client is notified.
        AbilityFeedback.install(
                (player, id) -> PacketDistributor.sendToPlayer(player, new SkillTriggerPayload(id)));
    }
}
