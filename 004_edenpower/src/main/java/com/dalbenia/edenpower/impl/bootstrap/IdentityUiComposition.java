/*
 * Binds the client identity UI to its services. Benefit requests and identity actions become
 * packets sent to the server. A rules supplier is rebuilt from Config, and SP comes from
 * ClientCache. Favourites and card order are stored in Config. Dock rendering and click and
 * failure sounds are supplied, along with a confirmation popup renderer. IdentityUi.install takes
 * these as positional callbacks, so reordering the arguments rebinds them silently.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.Config;
import com.dalbenia.edenpower.identity.client.BenefitProjection;
import com.dalbenia.edenpower.identity.client.IdentityUi;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.SoundPlayer;
import com.dalbenia.edenpower.impl.client.screen.IdentityConfirmPopup;
import com.dalbenia.edenpower.impl.client.tools.IdentityIcons;
import com.dalbenia.edenpower.impl.client.tools.SkillTextEnvironment;
import com.dalbenia.edenpower.impl.client.tooltips.AttributeDock;
import com.dalbenia.edenpower.impl.client.tooltips.DockText;
import com.dalbenia.edenpower.network.CJourneyReadPayload;
import com.dalbenia.edenpower.network.CMakeIdentityScrollPayload;
import com.dalbenia.edenpower.network.CSelectIdentityPayload;

import java.util.List;

import net.neoforged.neoforge.network.PacketDistributor;

/** Binds identity presentation to client services, configuration and network packets. */
public final class IdentityUiComposition {
    private IdentityUiComposition() {}

    public static void install() {
        // Each projection request is forwarded unchanged inside a CMakeIdentityScrollPayload.
        BenefitProjection.install(request -> PacketDistributor.sendToServer(
                new CMakeIdentityScrollPayload(request)));
        // Rules are rebuilt on each call from switch cost, mana per XP, mage bonus XP, discovery
        // XP and the mage gain percent.
        IdentityUi.install(() -> new IdentityUi.Rules(
                        Config.IDENTITY_SWITCH_COST.get(),
                        Config.MAGE_MANA_PER_XP.get(),
                        Config.MAGE_BONUS_XP.get(),
                        Config.IDENTITY_JOURNAL_DISCOVERY_XP.get(),
                        Config.IDENTITY_PROFICIENCY_GAIN_MAGE.get()),
                ClientCache::getSP,
                new IdentityUi.Preferences() {
                    @Override
                    public List<String> favorites() {
                        // Returns an unmodifiable copy, so UI code cannot edit the config list in
                        // place.
                        return List.copyOf(Config.IDENTITY_FAVORITES.get());
                    }

                    @Override
                    public void favorites(List<String> ids) {
                        // Setting and saving together writes a new favourites list to the config
                        // file immediately.
                        Config.IDENTITY_FAVORITES.set(ids);
                        Config.IDENTITY_FAVORITES.save();
                    }

                    @Override
                    public List<String> order() {
                        return List.copyOf(Config.IDENTITY_CARD_ORDER.get());
                    }

                    @Override
                    public void order(List<String> ids) {
                        // Card order is persisted the same way as favourites.
                        Config.IDENTITY_CARD_ORDER.set(ids);
                        Config.IDENTITY_CARD_ORDER.save();
                    }
                },
                (gui, font, icon, lines, left, top, width, height) -> DockText.render(gui, font,
                        icon == null ? null : g -> IdentityIcons.draw(g, icon, 3, 3, 16),
                        lines,
                        SkillTextEnvironment.revision(),
                        () -> AttributeDock.renderEmpty(gui, font, left, top, width, height),
                        left,
                        top,
                        width,
                        height),
                SoundPlayer::PlayUIClick,
                id -> PacketDistributor.sendToServer(
                        new CJourneyReadPayload("identity", id)),
                SoundPlayer::PlayExchangeFailSound,
                id -> PacketDistributor.sendToServer(new CSelectIdentityPayload(id)),
                IdentityConfirmPopup::render);
    }
}
