/*
 * Builds the fixed, insertion-ordered table of benefit scrolls, one entry per identity, each
 * pairing an item id in the eden_power namespace with a factory that makes its item. The table is
 * checked at class load, so a duplicate identity or item id fails initialisation. register hands
 * every entry to a deferred item register and checks that each built item reports the identity it
 * was listed under. The returned suppliers keep the table order.
 */
package com.dalbenia.edenpower.impl.benefits;

import com.dalbenia.edenpower.identity.BenefitDescriptions;
import com.dalbenia.edenpower.identity.BenefitState;
import com.dalbenia.edenpower.impl.benefits.mantle.MantleReveal;
import com.dalbenia.edenpower.impl.benefits.treasure.TreasureReveal;
import com.dalbenia.edenpower.impl.server.skills.active.SpellProgression;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class BenefitScrollCatalog {
    /** 卷轴入口注册项：身份、物品 id 与物品工厂。 */
    public record Entry(String identity, ResourceLocation itemId,
                        Function<Item.Properties, ? extends BenefitScrollItem> factory) {
        public Entry {
            BenefitState.requireIdentity(identity);
            Objects.requireNonNull(itemId);
            Objects.requireNonNull(factory);
        }
    }

    /**
     * The fisher and merchant scrolls apply an effect lasting 12,000 ticks; scholar is a bare
     * subclass that adds no behaviour of its own.
     */
    private static final Map<String, Entry> ENTRIES = entries(
            entry("warrior", WarriorScrollItem::new),
            entry("miner", p -> new EffectBenefitScrollItem(
                    "miner", p, MantleReveal::start)),
            entry("scholar", p -> new BenefitScrollItem("scholar", p) {
            }),
            entry("farmer", p -> new TargetBenefitScrollItem("farmer", p)),
            entry("rancher", p -> new TargetBenefitScrollItem("rancher", p)),
            entry("fisher", p -> new EffectBenefitScrollItem("fisher", p,
                    player -> player.addEffect(new MobEffectInstance(
                            BenefitEffects.TIDE, 12_000)))),
            entry("tourist", p -> new EffectBenefitScrollItem(
                    "tourist", p, TreasureReveal::start)),
            entry("merchant", p -> new EffectBenefitScrollItem("merchant", p,
                    player -> player.addEffect(new MobEffectInstance(
                            BenefitEffects.REPUTATION, 12_000)))),
            entry("chef", FeastScrollItem::new),
            entry("mage", p -> new EffectBenefitScrollItem(
                    "mage", p, SpellProgression::awardScroll)));

    private BenefitScrollCatalog() {
    }

    private static Entry entry(String identity,
                               Function<Item.Properties, ? extends BenefitScrollItem> factory) {
        // The item path comes from the description table, so two identities that map to the same
        // path are rejected by entries.
        return new Entry(identity, ResourceLocation.fromNamespaceAndPath("eden_power",
                BenefitDescriptions.scrollPath(identity)), factory);
    }

    private static Map<String, Entry> entries(Entry... entries) {
        Map<String, Entry> result = new LinkedHashMap<>();
        Set<ResourceLocation> itemIds = new HashSet<>();
        for (Entry entry : entries) {
            // Both the identity key and the item id must be new; the first clash throws and aborts
            // building the whole table.
            if (result.putIfAbsent(entry.identity(), entry) != null
                    || !itemIds.add(entry.itemId())) {
                throw new IllegalArgumentException("卷轴目录重复：" + entry.identity());
            }
        }
        return Collections.unmodifiableMap(result);
    }

    public static Map<String, Entry> entries() {
        return ENTRIES;
    }

    public static Entry find(String identity) {
        // Returns null for an identity with no scroll.
        return ENTRIES.get(identity);
    }

    public static Map<String, Supplier<? extends BenefitScrollItem>> register(
            DeferredRegister.Items registry) {
        Map<String, Supplier<? extends BenefitScrollItem>> registered = new LinkedHashMap<>();
        ENTRIES.forEach((identity, entry) -> registered.put(identity,
                registry.registerItem(entry.itemId().getPath(), properties -> {
                    BenefitScrollItem item = entry.factory().apply(properties);
                    if (!identity.equals(item.identity())) {
                        throw new IllegalStateException("卷轴工厂身份不匹配：" + identity);
                    }
                    return item;
                })));
        return Collections.unmodifiableMap(registered);
    }
}
