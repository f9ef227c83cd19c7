/*
 * Registers each custom network payload of the mod with NeoForge's PayloadRegistrar. Each
 * registration binds a payload's type id to the stream codec that reads and writes its bytes, and
 * to the method that runs when it arrives. playToClient entries are sent by the server and handled
 * on the client, and playToServer entries go the other way. Most payloads carry their own TYPE,
 * STREAM_CODEC and static handle method. The imported skill-visual and spell-port payloads instead
 * expose a CODEC field and are handled by a separate class. Registrations chained through
 * versioned(...) tag just that one payload with a version string.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.skills.active.DomainCollapseVisualPayload;
import com.dalbenia.edenpower.impl.server.skills.active.DomainCollapseVisuals;
import com.dalbenia.edenpower.impl.server.skills.active.MountainStompVisualPayload;
import com.dalbenia.edenpower.impl.server.skills.active.MountainStompVisuals;
import com.dalbenia.edenpower.impl.server.skills.active.RiftPierceVisualPayload;
import com.dalbenia.edenpower.impl.server.skills.active.RiftPierceVisuals;
import com.dalbenia.edenpower.impl.server.skills.active.SolarTorrentVisualPayload;
import com.dalbenia.edenpower.impl.server.skills.active.SolarTorrentVisuals;
import com.dalbenia.edenpower.impl.spellport.MinghaiScorchNetwork;
import com.dalbenia.edenpower.impl.spellport.MinghaiScorchPayload;
import com.dalbenia.edenpower.impl.spellport.MinghaiTargetNetwork;
import com.dalbenia.edenpower.impl.spellport.MinghaiTargetPayload;
import com.dalbenia.edenpower.impl.spellport.ShadowLurkNetwork;
import com.dalbenia.edenpower.impl.spellport.ShadowLurkPayload;

import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Holds no fields or state; all the work is in the static register method, which takes the
 * registrar from its caller.
 */
public final class ModPackets {
    /**
     * The private constructor stops instances from being made, since the class is only a container
     * for register.
     */
    private ModPackets() {}

    /**
     * Takes the registrar and records every payload in one pass. Nothing is sent here: this only
     * teaches both sides which codec decodes each id and which handler receives the result. Plain
     * calls use the registrar as passed in, so those payloads carry whatever default version the
     * registrar was created with. Only the versioned(...) lines set their own string.
     */
    public static void register(PayloadRegistrar registrar) {
        // Each call takes three pieces that must belong to the same payload: its type id, its
        // codec and its handler. The generic types of playToClient tie all three to one payload
        // class, so mixing up two payloads' pieces fails to compile instead of failing at runtime.
        registrar.playToClient(SpUpdatePayload.TYPE, SpUpdatePayload.STREAM_CODEC, SpUpdatePayload::handle);
        registrar.playToClient(SpCapPayload.TYPE, SpCapPayload.STREAM_CODEC, SpCapPayload::handle);
        registrar.playToClient(SkillSyncPayload.TYPE, SkillSyncPayload.STREAM_CODEC, SkillSyncPayload::handle);
        registrar.playToClient(SkillLevelSyncPayload.TYPE, SkillLevelSyncPayload.STREAM_CODEC, SkillLevelSyncPayload::handle);
        registrar.playToClient(SkillBookmarksPayload.TYPE, SkillBookmarksPayload.STREAM_CODEC, SkillBookmarksPayload::handle);
        registrar.playToClient(SkillTogglePayload.TYPE, SkillTogglePayload.STREAM_CODEC, SkillTogglePayload::handle);
        registrar.playToClient(SkillTriggerPayload.TYPE, SkillTriggerPayload.STREAM_CODEC, SkillTriggerPayload::handle);
        registrar.playToClient(LevelToastPayload.TYPE, LevelToastPayload.STREAM_CODEC, LevelToastPayload::handle);
        registrar.playToClient(ExchangeReadyPayload.TYPE, ExchangeReadyPayload.STREAM_CODEC, ExchangeReadyPayload::handle);
        registrar.playToClient(AutoExchangeStatePayload.TYPE, AutoExchangeStatePayload.STREAM_CODEC, AutoExchangeStatePayload::handle);
        registrar.playToClient(ResetPayload.TYPE, ResetPayload.STREAM_CODEC, ResetPayload::handle);
        registrar.playToClient(CategoriesPayload.TYPE, CategoriesPayload.STREAM_CODEC, CategoriesPayload::handle);
        // ConfigSyncPayload is a different type from the ConfigSyncPacket registered near the end
        // under version "5". Both are registered, so their TYPE ids have to differ.
        registrar.playToClient(ConfigSyncPayload.TYPE, ConfigSyncPayload.STREAM_CODEC, ConfigSyncPayload::handle);
        registrar.playToClient(IdentitySyncPayload.TYPE, IdentitySyncPayload.STREAM_CODEC, IdentitySyncPayload::handle);
        registrar.playToClient(IdentityProficiencyPayload.TYPE, IdentityProficiencyPayload.STREAM_CODEC, IdentityProficiencyPayload::handle);
        registrar.playToClient(SIdentityBenefitsPayload.TYPE, SIdentityBenefitsPayload.STREAM_CODEC, SIdentityBenefitsPayload::handle);
        registrar.playToClient(SJourneyRulesPayload.TYPE, SJourneyRulesPayload.STREAM_CODEC, SJourneyRulesPayload::handle);
        registrar.playToClient(KeepsakeSlotsPayload.TYPE, KeepsakeSlotsPayload.STREAM_CODEC, KeepsakeSlotsPayload::handle);
        registrar.playToClient(KeepsakeHintPayload.TYPE, KeepsakeHintPayload.STREAM_CODEC, KeepsakeHintPayload::handle);
        registrar.playToClient(SContainerHighlightPayload.TYPE, SContainerHighlightPayload.STREAM_CODEC, SContainerHighlightPayload::handle);
        registrar.playToClient(SAirJumpPayload.TYPE, SAirJumpPayload.STREAM_CODEC, SAirJumpPayload::handle);
        registrar.playToClient(SWaterWalkPayload.TYPE, SWaterWalkPayload.STREAM_CODEC, SWaterWalkPayload::handle);
        registrar.playToClient(SSoulShieldPayload.TYPE, SSoulShieldPayload.STREAM_CODEC, SSoulShieldPayload::handle);
        registrar.playToClient(SFurnaceBindingsPayload.TYPE, SFurnaceBindingsPayload.STREAM_CODEC, SFurnaceBindingsPayload::handle);
        registrar.playToClient(SFurnaceBindingDeltaPayload.TYPE, SFurnaceBindingDeltaPayload.STREAM_CODEC, SFurnaceBindingDeltaPayload::handle);
        // Unlike its furnace neighbours, this one is client-to-server. Its handler runs on the
        // server with data that came in over the client's connection.
        registrar.playToServer(CFurnaceResyncPayload.TYPE, CFurnaceResyncPayload.STREAM_CODEC, CFurnaceResyncPayload::handle);
        registrar.playToClient(SYearsAmberPayload.TYPE, SYearsAmberPayload.STREAM_CODEC, SYearsAmberPayload::handle);
        registrar.playToClient(SSwordShadowFocusCountPayload.TYPE, SSwordShadowFocusCountPayload.STREAM_CODEC, SSwordShadowFocusCountPayload::handle);
        registrar.playToClient(SSwordShadowFocusLaunchPayload.TYPE, SSwordShadowFocusLaunchPayload.STREAM_CODEC, SSwordShadowFocusLaunchPayload::handle);
        registrar.playToClient(SSixfoldStarRingSwordsPayload.TYPE, SSixfoldStarRingSwordsPayload.STREAM_CODEC, SSixfoldStarRingSwordsPayload::handle);
        registrar.playToClient(SSixfoldStarRingLaunchPayload.TYPE, SSixfoldStarRingLaunchPayload.STREAM_CODEC, SSixfoldStarRingLaunchPayload::handle);
        registrar.playToClient(SSixStarGuidingStackPayload.TYPE, SSixStarGuidingStackPayload.STREAM_CODEC, SSixStarGuidingStackPayload::handle);
        registrar.playToClient(SSixStarGuidingMeteorPayload.TYPE, SSixStarGuidingMeteorPayload.STREAM_CODEC, SSixStarGuidingMeteorPayload::handle);
        // versioned returns a copy of the registrar that carries the given version string. The
        // copy isn't stored, so the tag applies to this single payload, and the next line goes
        // back to the plain registrar. NeoForge compares these strings between client and server
        // when they connect, so both builds must register the same string for this payload.
        registrar.versioned("meteor-stage-2").playToClient(SMeteorStrikeMeteorPayload.TYPE, SMeteorStrikeMeteorPayload.STREAM_CODEC, SMeteorStrikeMeteorPayload::handle);
        // Each tagged payload has its own string ("shock-chain-2" here, "meteor-stage-2" above).
        // Changing one tag does not affect any other payload's version.
        registrar.versioned("shock-chain-2").playToClient(SShockArcPayload.TYPE, SShockArcPayload.STREAM_CODEC, SShockArcPayload::handle);
        registrar.playToClient(SShockHitPayload.TYPE, SShockHitPayload.STREAM_CODEC, SShockHitPayload::handle);
        registrar.playToClient(SAerialSlamControlPayload.TYPE, SAerialSlamControlPayload.STREAM_CODEC, SAerialSlamControlPayload::handle);
        registrar.playToClient(SAerialSlamTiltPayload.TYPE, SAerialSlamTiltPayload.STREAM_CODEC, SAerialSlamTiltPayload::handle);
        registrar.playToClient(SAerialSlamImpactPayload.TYPE, SAerialSlamImpactPayload.STREAM_CODEC, SAerialSlamImpactPayload::handle);
        // These four skill visuals use the payload's CODEC field rather than STREAM_CODEC. They
        // route handling to the receive method of a matching *Visuals class instead of a method on
        // the payload itself. Any method reference that accepts the payload and its
        // IPayloadContext fits the handler slot.
        registrar.playToClient(DomainCollapseVisualPayload.TYPE, DomainCollapseVisualPayload.CODEC, DomainCollapseVisuals::receive);
        registrar.playToClient(MountainStompVisualPayload.TYPE, MountainStompVisualPayload.CODEC, MountainStompVisuals::receive);
        registrar.playToClient(RiftPierceVisualPayload.TYPE, RiftPierceVisualPayload.CODEC, RiftPierceVisuals::receive);
        registrar.playToClient(SolarTorrentVisualPayload.TYPE, SolarTorrentVisualPayload.CODEC, SolarTorrentVisuals::receive);
        // The two Minghai payloads follow the same split pattern, with receive methods on their
        // *Network classes.
        registrar.playToClient(MinghaiScorchPayload.TYPE, MinghaiScorchPayload.CODEC, MinghaiScorchNetwork::receive);
        registrar.playToClient(MinghaiTargetPayload.TYPE, MinghaiTargetPayload.CODEC, MinghaiTargetNetwork::receive);
        // Same pattern again, except that the shadow-lurk handler method is named onView rather
        // than receive.
        registrar.playToClient(ShadowLurkPayload.TYPE, ShadowLurkPayload.CODEC, ShadowLurkNetwork::onView);
        registrar.playToClient(SLightningStrikePayload.TYPE, SLightningStrikePayload.STREAM_CODEC, SLightningStrikePayload::handle);
        registrar.versioned("pech-stage-2").playToClient(SPechCursePayload.TYPE, SPechCursePayload.STREAM_CODEC, SPechCursePayload::handle);
        registrar.playToClient(SSoulLanternBurstPayload.TYPE, SSoulLanternBurstPayload.STREAM_CODEC, SSoulLanternBurstPayload::handle);
        registrar.playToClient(SEarthShockPayload.TYPE, SEarthShockPayload.STREAM_CODEC, SEarthShockPayload::handle);
        registrar.playToClient(SActiveSkillCooldownPayload.TYPE, SActiveSkillCooldownPayload.STREAM_CODEC, SActiveSkillCooldownPayload::handle);
        registrar.playToClient(SActiveSkillCooldownSnapshotPayload.TYPE, SActiveSkillCooldownSnapshotPayload.STREAM_CODEC, SActiveSkillCooldownSnapshotPayload::handle);
        registrar.playToClient(SActiveSkillChannelPayload.TYPE, SActiveSkillChannelPayload.STREAM_CODEC, SActiveSkillChannelPayload::handle);
        registrar.versioned("chant-pose-1").playToClient(SChantSoundPayload.TYPE, SChantSoundPayload.STREAM_CODEC, SChantSoundPayload::handle);
        registrar.playToClient(SActiveSkillInstantPosePayload.TYPE, SActiveSkillInstantPosePayload.STREAM_CODEC, SActiveSkillInstantPosePayload::handle);
        registrar.playToClient(SPhasingStatePayload.TYPE, SPhasingStatePayload.STREAM_CODEC, SPhasingStatePayload::handle);
        registrar.playToClient(SPhasingAfterimagePayload.TYPE, SPhasingAfterimagePayload.STREAM_CODEC, SPhasingAfterimagePayload::handle);
        registrar.playToClient(SDodgeStatePayload.TYPE, SDodgeStatePayload.STREAM_CODEC, SDodgeStatePayload::handle);
        registrar.versioned("soul-split-stage-2").playToClient(SSoulSplitPayload.TYPE, SSoulSplitPayload.STREAM_CODEC, SSoulSplitPayload::handle);
        registrar.versioned("scythe-stage-2").playToClient(SPhantomScythePayload.TYPE, SPhantomScythePayload.STREAM_CODEC, SPhantomScythePayload::handle);
        registrar.playToClient(SPhasingChargePayload.TYPE, SPhasingChargePayload.STREAM_CODEC, SPhasingChargePayload::handle);
        // The phasing charge uses one payload per direction: the server-to-client payload just
        // above, and this client input going to the server.
        registrar.playToServer(CPhasingChargeInputPayload.TYPE, CPhasingChargeInputPayload.STREAM_CODEC, CPhasingChargeInputPayload::handle);
        registrar.playToClient(SActiveSkillProficiencyPayload.TYPE, SActiveSkillProficiencyPayload.STREAM_CODEC, SActiveSkillProficiencyPayload::handle);
        registrar.playToClient(SActiveSkillProficiencySnapshotPayload.TYPE, SActiveSkillProficiencySnapshotPayload.STREAM_CODEC, SActiveSkillProficiencySnapshotPayload::handle);
        registrar.versioned("unlock-progress-1").playToClient(SActiveSkillUnlocksPayload.TYPE, SActiveSkillUnlocksPayload.STREAM_CODEC, SActiveSkillUnlocksPayload::handle);
        // The server-to-client and client-to-server spell-wheel payloads both carry
        // "spell-wheel-1". Tags are checked per payload, so moving one side to a new string does
        // not move the other; each must be changed where it is registered.
        registrar.versioned("spell-wheel-1").playToClient(SSpellWheelPayload.TYPE, SSpellWheelPayload.STREAM_CODEC, SSpellWheelPayload::handle);
        registrar.versioned("spell-wheel-1").playToServer(CSpellWheelPayload.TYPE, CSpellWheelPayload.STREAM_CODEC, CSpellWheelPayload::handle);
        registrar.playToClient(SManaPayload.TYPE, SManaPayload.STREAM_CODEC, SManaPayload::handle);

        // From here most entries are client-to-server, with handlers that run on the server.
        // Server-to-client registrations for the sleeve, containment and soul-homecoming payloads
        // are still mixed in. Direction comes only from the method called, not from a payload's
        // place in the list.
        registrar.playToServer(CActionSkillPayload.TYPE, CActionSkillPayload.STREAM_CODEC, CActionSkillPayload::handle);
        registrar.versioned("shifting-shadows-1").playToServer(CActiveSkillCastPayload.TYPE, CActiveSkillCastPayload.STREAM_CODEC, CActiveSkillCastPayload::handle);
        registrar.playToServer(CActiveSkillInterruptPayload.TYPE, CActiveSkillInterruptPayload.STREAM_CODEC, CActiveSkillInterruptPayload::handle);
        registrar.playToServer(CExchangeSpPayload.TYPE, CExchangeSpPayload.STREAM_CODEC, CExchangeSpPayload::handle);
        registrar.playToServer(CAutoExchangePayload.TYPE, CAutoExchangePayload.STREAM_CODEC, CAutoExchangePayload::handle);
        registrar.playToServer(CSelectIdentityPayload.TYPE, CSelectIdentityPayload.STREAM_CODEC, CSelectIdentityPayload::handle);
        registrar.playToServer(CMakeIdentityScrollPayload.TYPE, CMakeIdentityScrollPayload.STREAM_CODEC, CMakeIdentityScrollPayload::handle);
        registrar.playToServer(CJourneyReadPayload.TYPE, CJourneyReadPayload.STREAM_CODEC, CJourneyReadPayload::handle);
        registrar.playToServer(CDodgePayload.TYPE, CDodgePayload.STREAM_CODEC, CDodgePayload::handle);
        registrar.playToServer(CKeepsakeSlotPayload.TYPE, CKeepsakeSlotPayload.STREAM_CODEC, CKeepsakeSlotPayload::handle);
        registrar.playToServer(CKeepsakeSlotsRequestPayload.TYPE, CKeepsakeSlotsRequestPayload.STREAM_CODEC, CKeepsakeSlotsRequestPayload::handle);
        registrar.playToServer(CAirJumpPayload.TYPE, CAirJumpPayload.STREAM_CODEC, CAirJumpPayload::handle);
        registrar.playToServer(CChainMiningPayload.TYPE, CChainMiningPayload.STREAM_CODEC, CChainMiningPayload::handle);
        registrar.playToServer(COpenYearsAmberPayload.TYPE, COpenYearsAmberPayload.STREAM_CODEC, COpenYearsAmberPayload::handle);
        registrar.playToServer(CYearsAmberEquipPayload.TYPE, CYearsAmberEquipPayload.STREAM_CODEC, CYearsAmberEquipPayload::handle);
        // A server-to-client payload set among client requests; its handler runs on the client.
        registrar.playToClient(SCosmicSleevePayload.TYPE, SCosmicSleevePayload.STREAM_CODEC, SCosmicSleevePayload::handle);
        // Both directions of the containment pair are tagged "4", the same string the bestiary
        // payloads use. The tags are compared payload by payload, so sharing a value links nothing
        // between them.
        registrar.versioned("4").playToClient(SContainmentPayload.TYPE, SContainmentPayload.STREAM_CODEC, SContainmentPayload::handle);
        registrar.versioned("4").playToServer(CContainmentReleasePayload.TYPE, CContainmentReleasePayload.STREAM_CODEC, CContainmentReleasePayload::handle);
        registrar.playToServer(CCosmicSleeveEquipPayload.TYPE, CCosmicSleeveEquipPayload.STREAM_CODEC, CCosmicSleeveEquipPayload::handle);
        // The three soul-homecoming payloads here go to the client. The five that follow are
        // client-to-server, and their handlers run on the server.
        registrar.playToClient(SSoulHomecomingPayload.TYPE, SSoulHomecomingPayload.STREAM_CODEC, SSoulHomecomingPayload::handle);
        registrar.playToClient(SSoulHomecomingChannelPayload.TYPE, SSoulHomecomingChannelPayload.STREAM_CODEC, SSoulHomecomingChannelPayload::handle);
        registrar.playToClient(SSoulHomecomingSablePayload.TYPE, SSoulHomecomingSablePayload.STREAM_CODEC, SSoulHomecomingSablePayload::handle);
        registrar.playToServer(CSoulHomecomingTeleportPayload.TYPE, CSoulHomecomingTeleportPayload.STREAM_CODEC, CSoulHomecomingTeleportPayload::handle);
        registrar.playToServer(CSoulHomecomingChargePayload.TYPE, CSoulHomecomingChargePayload.STREAM_CODEC, CSoulHomecomingChargePayload::handle);
        registrar.playToServer(CSoulHomecomingChargeStopPayload.TYPE, CSoulHomecomingChargeStopPayload.STREAM_CODEC, CSoulHomecomingChargeStopPayload::handle);
        registrar.playToServer(CSoulHomecomingRecordPayload.TYPE, CSoulHomecomingRecordPayload.STREAM_CODEC, CSoulHomecomingRecordPayload::handle);
        registrar.playToServer(CSoulHomecomingRenamePayload.TYPE, CSoulHomecomingRenamePayload.STREAM_CODEC, CSoulHomecomingRenamePayload::handle);

        // 发送端（同步图鉴、配置）
        registrar.versioned("4").playToClient(BestiarySyncPacket.TYPE, BestiarySyncPacket.STREAM_CODEC, BestiarySyncPacket::handle);
        // Registered separately from BestiarySyncPacket with its own TYPE and codec, and also
        // tagged "4".
        registrar.versioned("4").playToClient(BestiaryBatchSyncPacket.TYPE, BestiaryBatchSyncPacket.STREAM_CODEC, BestiaryBatchSyncPacket::handle);
        // Tagged "5", which is independent of the "4" used on the lines above and of the untagged
        // ConfigSyncPayload registered earlier.
        registrar.versioned("5").playToClient(ConfigSyncPacket.TYPE, ConfigSyncPacket.STREAM_CODEC, ConfigSyncPacket::handle);
        // 接收端（请求同步）
        registrar.playToServer(RequestBestiarySyncPacket.TYPE, RequestBestiarySyncPacket.STREAM_CODEC, RequestBestiarySyncPacket::handle);
        // 接收端（分配点数）
        registrar.playToServer(SpendPointPacket.TYPE, SpendPointPacket.STREAM_CODEC, SpendPointPacket::handle);
        // Client-to-server like SpendPointPacket above; its handler runs on the server.
        registrar.playToServer(RefundPointPacket.TYPE, RefundPointPacket.STREAM_CODEC, RefundPointPacket::handle);
        // Being last has no effect: each id maps to its handler through its TYPE, not through
        // where the call sits in register. A new payload can be added anywhere in this method, as
        // long as its TYPE is not already registered.
        registrar.playToServer(ToggleCodexPerkPacket.TYPE, ToggleCodexPerkPacket.STREAM_CODEC, ToggleCodexPerkPacket::handle);
    }
}
