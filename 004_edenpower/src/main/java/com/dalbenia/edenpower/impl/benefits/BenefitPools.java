/*
 * Loads weighted reward pools from two JSON resources. Animals nest three levels, rarity to source
 * to entity type, and foods nest two, source to item. A draw calls choose at each level in turn.
 * Sources whose required mod is absent are skipped, entries whose lookup returns null are dropped,
 * and a pool that ends up empty is not added to its parent, so each nested pool has at least one
 * entry. pool() enforces weight and size limits whenever a pool is built.
 */
package com.dalbenia.edenpower.impl.benefits;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.neoforged.fml.ModList;

public final class BenefitPools {
    public record Choice<T>(T value, long weight) {}

    /**
     * total must equal the sum of the entry weights; pool() computes it, but the record
     * constructor does not check it.
     */
    public record Pool<T>(List<Choice<T>> entries, long total) {
        public Pool {
            entries = List.copyOf(entries);
        }

        /**
         * Picks a value in [0, total) and subtracts weights in list order until it drops below
         * zero. For weights 3 and 5, total 8: values 0–2 give the first entry, and value 4 becomes
         * 1 and then −4, which gives the second.
         */
        public T choose(RandomSource random) {
            if (total <= 0L) {
                throw new IllegalStateException("奖池为空");
            }
            // toIntExact cannot overflow here because pool() caps total at 1,000,000,000.
            long value = random.nextInt(Math.toIntExact(total));
            for (Choice<T> entry : entries) {
                value -= entry.weight();
                if (value < 0L) {
                    return entry.value();
                }
            }
            // Reached only when total is larger than the sum of the weights.
            throw new IllegalStateException("奖池权重不一致");
        }

        public boolean empty() {
            return entries.isEmpty();
        }
    }

    public record Snapshot(
            Pool<Pool<Pool<EntityType<?>>>> animals,
            Pool<Pool<Item>> foods
    ) {
        public static Snapshot empty() {
            // Both pools have total 0, so choose on them throws.
            return new Snapshot(pool(List.of()), pool(List.of()));
        }
    }

    /**
     * Each weight must be between 1 and 1,000,000, and a pool may hold at most 256 entries with a
     * total of at most 1,000,000,000.
     */
    public static <T> Pool<T> pool(List<Choice<T>> entries) {
        long total = 0L;
        for (Choice<T> entry : entries) {
            if (entry.weight() <= 0L || entry.weight() > 1_000_000L) {
                throw new IllegalArgumentException("奖池权重超界");
            }
            total = Math.addExact(total, entry.weight());
        }
        if (entries.size() > 256 || total > 1_000_000_000L) {
            throw new IllegalArgumentException("奖池规模超界");
        }
        return new Pool<>(entries, total);
    }

    /**
     * Loads from the eden_power namespace. A missing resource throws, and schema is compared as a
     * string, so 1 and "1" both pass.
     */
    private static JsonObject read(ResourceManager manager, String path) throws IOException {
        try (BufferedReader reader = manager.getResourceOrThrow(ResourceLocation.fromNamespaceAndPath("eden_power", path))
                .openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (!json.get("schema").getAsString().equals("1")) {
                throw new IllegalArgumentException("奖池版本错误");
            }
            return json;
        }
    }

    private static long weight(JsonObject json) {
        JsonPrimitive value = json.getAsJsonPrimitive("weight");
        // Accepts only positive integers written without leading zeros or decimals and with at
        // most seven digits, so "01" and "1.0" are rejected.
        if (value == null || !value.isNumber() || !value.getAsString().matches("[1-9][0-9]{0,6}")) {
            throw new IllegalArgumentException("奖池权重须为正整数");
        }
        return value.getAsLong();
    }

    private static <T> Pool<Pool<T>> sources(
            JsonArray sources,
            String key,
            Function<ResourceLocation, T> lookup,
            boolean weighted
    ) {
        ArrayList<Choice<Pool<T>>> result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (JsonElement element : sources) {
            JsonObject source = element.getAsJsonObject();
            // Source ids must be unique inside the array, and this is checked before the mod test,
            // so a skipped source still counts.
            if (!names.add(source.get("id").getAsString())) {
                throw new IllegalArgumentException("奖池来源重复");
            }
            // The weight is read before the mod check, so a malformed weight fails even on a
            // source that will be skipped.
            long weight = weight(source);
            String mod = source.get("requires_mod").getAsString();
            // "minecraft" is always treated as loaded, and any other mod id must be present.
            if (!mod.equals("minecraft") && !ModList.get().isLoaded(mod)) {
                continue;
            }
            ArrayList<Choice<T>> values = new ArrayList<>();
            Set<ResourceLocation> ids = new HashSet<>();
            for (JsonElement entry : source.getAsJsonArray("entries")) {
                JsonObject object = entry.getAsJsonObject();
                ResourceLocation id = ResourceLocation.parse(object.get(key).getAsString());
                // The duplicate check runs before lookup, so repeated ids fail even when the
                // lookup would have dropped them.
                if (!ids.add(id)) {
                    throw new IllegalArgumentException("奖池条目重复：" + id);
                }
                // Unweighted sources (foods) give each entry weight 1, so each entry is equally
                // likely.
                long entryWeight = weighted ? weight(object) : 1L;
                T value = lookup.apply(id);
                // A null lookup result drops the entry silently instead of failing.
                if (value != null) {
                    values.add(new Choice<>(value, entryWeight));
                }
            }
            Pool<T> pool = pool(values);
            if (!pool.empty()) {
                result.add(new Choice<>(pool, weight));
            }
        }
        return pool(result);
    }

    public static Snapshot load(ResourceManager manager) throws IOException {
        ArrayList<Choice<Pool<Pool<EntityType<?>>>>> rarities = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (JsonElement element : read(manager, "identity_benefits/animal_pools/default.json").getAsJsonArray("rarities")) {
            JsonObject rarity = element.getAsJsonObject();
            if (!names.add(rarity.get("id").getAsString())) {
                throw new IllegalArgumentException("稀有度重复");
            }
            // Animals rejected by BreedableAnimals are dropped, but an allowed id missing from the
            // entity registry aborts the load.
            Pool<Pool<EntityType<?>>> sources = sources(rarity.getAsJsonArray("sources"), "entity", id -> {
                if (!BreedableAnimals.allows(id)) {
                    return null;
                }
                if (!BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                    throw new IllegalArgumentException("未知动物：" + id);
                }
                return BuiltInRegistries.ENTITY_TYPE.get(id);
            }, true);
            if (!sources.empty()) {
                // A rarity's weight is read and checked only when it kept at least one source.
                rarities.add(new Choice<>(sources, weight(rarity)));
            }
        }
        Pool<Pool<Item>> foods = sources(read(manager, "identity_benefits/food_pools/default.json")
                .getAsJsonArray("sources"), "item", id -> {
            if (!BuiltInRegistries.ITEM.containsKey(id)) {
                throw new IllegalArgumentException("未知大餐：" + id);
            }
            return BuiltInRegistries.ITEM.get(id);
        }, false);
        return new Snapshot(pool(rarities), foods);
    }

    private BenefitPools() {
    }
}
