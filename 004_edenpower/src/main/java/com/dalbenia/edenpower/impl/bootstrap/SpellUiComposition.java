/*
 * Installs the client-side adapters the spell UI relies on. Levels, contexts and definitions come
 * from ClientCache, key state from MainKeybind, and search, tooltip rendering and the click sound
 * from client tools. Wheel requests go to the server as payloads. The display and skill-detail
 * compositions are installed first, then each spell UI contract gets an anonymous implementation.
 * None of these adapters keeps fields of its own, so each call reads current client state or sends
 * a message.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.impl.client.BeltDiskManager;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.SoundPlayer;
import com.dalbenia.edenpower.impl.client.active.ActiveSkillClient;
import com.dalbenia.edenpower.impl.client.key.MainKeybind;
import com.dalbenia.edenpower.impl.client.tools.SkillSearch;
import com.dalbenia.edenpower.impl.client.tooltips.DockedSkillTooltip;
import com.dalbenia.edenpower.impl.core.skill.SkillContext;
import com.dalbenia.edenpower.impl.core.skill.SkillView;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spell.ActiveSkillCastType;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;
import com.dalbenia.edenpower.network.CActiveSkillInterruptPayload;
import com.dalbenia.edenpower.network.CSpellWheelPayload;
import com.dalbenia.edenpower.spell.client.SpellCardState;
import com.dalbenia.edenpower.spell.client.SpellClientLevels;
import com.dalbenia.edenpower.spell.client.SpellPageViews;
import com.dalbenia.edenpower.spell.client.SpellWheelInput;
import com.dalbenia.edenpower.spell.client.SpellWheelRequests;

import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Host composition for spell-UI contracts and live client adapters.
 */
public final class SpellUiComposition {
    private SpellUiComposition() {}

    /**
     * Connects spell-UI contracts to client state, key bindings and wire messages.
     */
    public static void install() {
        // Delegates display and skill-detail wiring to the two sibling compositions before
        // registering the contracts below.
        SpellDisplayComposition.install();
        SkillDetailsComposition.install();
        // A method reference, so each level lookup reads whatever ClientCache holds at call time.
        SpellClientLevels.install(ClientCache::getSkillLevel);
        SpellWheelInput.install(new SpellWheelInput.Keys() {
            @Override
            public boolean held() {
                return MainKeybind.isSpellWheelKeyHeld();
            }

            @Override
            public String displayName() {
                return MainKeybind.SPELL_WHEEL_KEY.getTranslatedKeyMessage().getString();
            }

            @Override
            public boolean blockedByOtherDisk() {
                // The wheel is blocked if any belt disk is active, the belt key is held, or the
                // pet client feature reports itself active. Any one of the three is enough.
                return BeltDiskManager.isAnyActive()
                        || MainKeybind.isBeltKeyHeld()
                        || PetClientFeatureLoader.active();
            }
        });
        SpellCardState.install(new SpellCardState.Queries() {
            @Override
            public SkillContext context(String skillId) {
                return ClientCache.getCurrentContext(skillId);
            }

            @Override
            public boolean enabled(String skillId) {
                return ClientCache.isSkillEnabled(skillId);
            }
        });
        SpellWheelRequests.install(new SpellWheelRequests.Sink() {
            @Override
            public void save(List<String> slots, String skill, int ordinal) {
                // The current slot list, the chosen skill and its ordinal travel together in a
                // single CSpellWheelPayload.
                PacketDistributor.sendToServer(new CSpellWheelPayload(slots, skill, ordinal),
                        new CustomPacketPayload[0]);
            }

            @Override
            public void interruptIfSustained() {
                // The interrupt packet is sent only while the client reports a sustained skill.
                // Otherwise nothing goes out.
                if (ActiveSkillClient.isSustaining()) {
                    PacketDistributor.sendToServer(CActiveSkillInterruptPayload.INSTANCE, new CustomPacketPayload[0]);
                }
            }
        });
        SpellPageViews.install(new SpellPageViews.Views() {
            @Override
            public SkillView definition(String skillId) {
                return ClientCache.getSkill(skillId);
            }

            @Override
            public ActiveSkillCastType castType(String skillId) {
                // Cast type comes from ActiveSkillRegistry rather than ClientCache. An id the
                // registry does not know yields null, so callers must handle null.
                ActiveSkill skill =
                        ActiveSkillRegistry.get(skillId);
                return skill == null ? null : skill.castType();
            }

            @Override
            public int definitionVersion() {
                // Exposes ClientCache's skill table version as the definition version.
                return ClientCache.getSkillTableVersion();
            }

            @Override
            public boolean matches(SkillView definition, String filter) {
                return SkillSearch.matchesSkillSearch(definition, filter);
            }

            @Override
            public void details(GuiGraphics graphics, Font font, SkillView definition,
                    List<Component> actions, int left, int top, int width, int height) {
                DockedSkillTooltip.render(graphics, font, definition, actions, left, top, width, height);
            }

            @Override
            public void click() {
                // UI click feedback only; no state changes.
                SoundPlayer.PlayUIClick();
            }
        });
    }
}
