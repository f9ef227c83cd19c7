/*
 * Decides whether an animal type may be bred. It splits the id into namespace and path and looks
 * the path up in a fixed set for that namespace, and it refuses every namespace without a set.
 */
package com.dalbenia.edenpower.impl.benefits;

import java.util.Set;

import net.minecraft.resources.ResourceLocation;

/**
 * 允许繁殖的动物白名单，按命名空间分源；未登记的命名空间一律不允许。
 */
public final class BreedableAnimals {

    private static final Set<String> VANILLA = Set.of(
            "cow", "sheep", "pig", "chicken", "rabbit", "horse", "donkey",
            "cat", "ocelot", "fox", "turtle", "frog", "axolotl",
            "camel", "armadillo", "mooshroom", "sniffer", "strider", "wolf",
            "bee", "goat", "llama", "panda");

    private static final Set<String> ALEX = Set.of(
            "bison", "gazelle", "moose", "raccoon", "seal", "grizzly_bear");

    /**
     * Paths are only checked within their own namespace, so minecraft:cow is allowed while
     * alexsmobs:cow and minecraft:bison are not.
     */
    public static boolean allows(ResourceLocation id) {
        return switch (id.getNamespace()) {
            case "minecraft" -> VANILLA.contains(id.getPath());
            case "alexsmobs" -> ALEX.contains(id.getPath());
            default -> false;
        };
    }

    private BreedableAnimals() {
    }
}
