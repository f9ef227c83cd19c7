/*
 * Connects the client to the three ability-window extension points. AbilityPageState reads skills,
 * bookmarks and the purchase flag from ClientCache. AbilityListPreferences builds a Filter from
 * the main-window tabs and SortingTools. AbilityPageActions plays the click sound, applies a local
 * prediction in ClientCache, sends a CActionSkillPayload to the server and refreshes an open
 * MainGUI's bookmarks. The same six actions are mapped in both predict and request, so a new
 * action needs a case in both switches.
 */
package com.dalbenia.edenpower.impl.bootstrap;

import com.dalbenia.edenpower.ability.client.AbilityListPreferences;
import com.dalbenia.edenpower.ability.client.AbilityPageActions;
import com.dalbenia.edenpower.ability.client.AbilityPageState;
import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.impl.client.SoundPlayer;
import com.dalbenia.edenpower.impl.client.screen.MainGUI;
import com.dalbenia.edenpower.impl.client.tools.SortType;
import com.dalbenia.edenpower.impl.client.tools.SortingTools;
import com.dalbenia.edenpower.impl.core.skill.Enums;
import com.dalbenia.edenpower.impl.server.model.Skill;
import com.dalbenia.edenpower.network.CActionSkillPayload;
import com.dalbenia.edenpower.presentation.MainWindowTabs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.PacketDistributor;

/** Adapts client caches, sorting, and packets into the ability window actions. */
public final class AbilityUiComposition {
    private AbilityUiComposition() {}

    /** Translates a UI action into the server's numeric action id. */
    private static CActionSkillPayload request(String id, AbilityPageActions.Action action) {
        // Only this integer travels in the payload with the id, so REFUND_MAX on skill "x" is sent
        // as ("x", 4); changing a number changes the request the server receives.
        int requestCode =
                switch (action) {
                    case BUY -> 0;
                    case REFUND -> 1;
                    case BOOKMARK -> 2;
                    case BUY_MAX -> 3;
                    case REFUND_MAX -> 4;
                    case TOGGLE -> 5;
                };
        return new CActionSkillPayload(id, requestCode);
    }

    public static void install() {
        // Each call queries the client cache, so bookmark changes are always seen.
        AbilityPageState.install(
                new AbilityPageState.Source() {
                    @Override
                    public List<Skill> skills() {
                        return ClientCache.getAllSkills();
                    }

                    @Override
                    public boolean bookmarked(String id) {
                        return ClientCache.isSkillBookmarked(id);
                    }

                    @Override
                    public boolean purchaseEnabled() {
                        // Passes true as the fallback for the "purchase_system" key.
                        return ClientCache.getConfigBool("purchase_system", true);
                    }
                });
        AbilityListPreferences.install(
                new AbilityListPreferences.Source() {
                    @Override
                    public AbilityListPreferences.Filter filter() {
                        MainWindowTabs tabs = MainWindowComposition.tabs();
                        // Re-clamp the selected category to the current main tab.
                        tabs.validateCurrentCategory();
                        SortType sort = SortingTools.getCurrentSortType();
                        // A selected category replaces the main-tab category.
                        Enums.SortingCategory category =
                                tabs.categoryId().isEmpty()
                                        ? switch (tabs.mainTab()) {
                                            case "identity" -> Enums.SortingCategory.IDENTITY;
                                            case "bestiary" -> Enums.SortingCategory.BESTIARY;
                                            default -> Enums.SortingCategory.ALL;
                                        }
                                        : null;
                        // Descending is true only for DESCENDING. A missing sort type yields a
                        // null comparator rather than a default one.
                        return new AbilityListPreferences.Filter(
                                category,
                                tabs.categoryId(),
                                SortingTools.getShowMaxedState(),
                                SortingTools.getShowDisabledState(),
                                SortingTools.getCurrentSortingDirection()
                                        == Enums.SortingDirection.DESCENDING,
                                sort == null ? null : sort.comparator());
                    }
                });
        AbilityPageActions.install(
                new AbilityPageActions.Sink() {
                    @Override
                    public void click() {
                        SoundPlayer.PlayUIClick();
                    }

                    @Override
                    public void predict(Skill skill, AbilityPageActions.Action action) {
                        // Updates ClientCache before the server answers. If the server rejects the
                        // change, the rejected hook in AbilityTransactionsComposition resends the
                        // account so this guess is overwritten.
                        switch (action) {
                            case BUY -> ClientCache.predictBuy(skill);
                            case REFUND -> ClientCache.predictRefund(skill);
                            case BOOKMARK -> ClientCache.predictBookmark(skill);
                            case BUY_MAX -> ClientCache.predictBuyMax(skill);
                            case REFUND_MAX -> ClientCache.predictRefundMax(skill);
                            case TOGGLE -> ClientCache.predictToggle(skill);
                        }
                    }

                    @Override
                    public void send(String id, AbilityPageActions.Action action) {
                        PacketDistributor.sendToServer(request(id, action));
                    }

                    @Override
                    public void bookmarksChanged() {
                        // Refreshes only when MainGUI is the open screen. Otherwise nothing
                        // happens, because bookmarked() reads the cache again on the next query.
                        if (Minecraft.getInstance().screen instanceof MainGUI screen) {
                            screen.refreshBookmarks();
                        }
                    }
                });
    }
}
