/*
 * A hidden crafting recipe that copies an enchanted book: a grid with exactly one scholar scroll
 * and one copyable book yields one copy of the book, and the book itself is handed back as a
 * remaining item. One slot scan, bookSlot, drives matching, the result, the remainder and isCopy.
 * Matching also needs the scholar benefit to be enabled in the current definitions.
 */
package com.dalbenia.edenpower.impl.benefits;

import java.util.function.IntFunction;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.SimpleCraftingRecipeSerializer;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 隐藏合成：单本可复制的附魔书与一张学者卷轴同放时，复制这本书。
 * 由 scholar 功德开关控制，禁用时本配方不匹配。
 */
public final class KnowledgeScrollRecipe extends CustomRecipe {

    public static final DeferredRegister<RecipeSerializer<?>> SERIALIZERS =
            DeferredRegister.create(Registries.RECIPE_SERIALIZER, "eden_power");

    public static final DeferredHolder<RecipeSerializer<?>, SimpleCraftingRecipeSerializer<KnowledgeScrollRecipe>> SERIALIZER =
            SERIALIZERS.register("knowledge_scroll_copy",
                    () -> new SimpleCraftingRecipeSerializer<>(KnowledgeScrollRecipe::new));

    private static final TagKey<Item> BOOKS = TagKey.create(Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("eden_power", "copyable_enchanted_books"));
    private static final ResourceLocation SCROLL =
            ResourceLocation.fromNamespaceAndPath("eden_power", "scholar_scroll");

    public KnowledgeScrollRecipe(CraftingBookCategory category) {
        super(category);
    }

    /** 原版附魔书或 copyable_enchanted_books 标签内的物品可被复制。 */
    public static boolean isBook(ItemStack stack) {
        return !stack.isEmpty() && (stack.getItem() instanceof EnchantedBookItem || stack.is(BOOKS));
    }

    /** 按容器格顺序提取一对输入；多书、多卷轴或任意无关物品都使本配方整体失败。 */
    private static int bookSlot(int size, IntFunction<ItemStack> itemAt) {
        Item scroll = BuiltInRegistries.ITEM.get(SCROLL);
        boolean hasScroll = false;
        int book = -1;
        for (int i = 0; i < size; i++) {
            ItemStack stack = itemAt.apply(i);
            if (stack.isEmpty()) {
                continue;
            }
            // Only the first scroll is skipped; a second one falls through to the book test and
            // fails the match unless it counts as a book.
            if (stack.is(scroll) && !hasScroll) {
                hasScroll = true;
                continue;
            }
            // Example: a scroll in slot 0 and a book in slot 4 return 4, while a second book or
            // any non-book item returns -1 at once.
            if (book >= 0 || !isBook(stack)) {
                return -1;
            }
            book = i;
        }
        // A lone book without a scroll also gives -1.
        return hasScroll ? book : -1;
    }

    private static int bookSlot(CraftingInput input) {
        return bookSlot(input.size(), input::getItem);
    }

    /**
     * 实际结果是否来自本配方：容器里恰有一张卷轴和一本可复制的书，
     * 且结果与那本书的物品和组件相同。
     */
    public static boolean isCopy(Container matrix, ItemStack result) {
        if (!isBook(result)) {
            return false;
        }
        int book = bookSlot(matrix.getContainerSize(), matrix::getItem);
        // The result is checked against the book actually in the grid, so only a result with the
        // same item and components counts as a copy.
        return book >= 0 && ItemStack.isSameItemSameComponents(matrix.getItem(book), result);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return BenefitDefinitions.current().enabled("scholar") && bookSlot(input) >= 0;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider lookup) {
        int book = bookSlot(input);
        // copyWithCount(1) gives a single book even when the grid slot holds more.
        return book < 0 ? ItemStack.EMPTY : input.getItem(book).copyWithCount(1);
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> result = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        int book = bookSlot(input);
        if (book >= 0) {
            // A copy of the book in its own slot's remainder keeps the original in the grid, so
            // only the scroll is used up.
            result.set(book, input.getItem(book).copyWithCount(1));
        }
        return result;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return SERIALIZER.get();
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // A scroll plus a book need at least two slots, which rules out a 1x1 grid.
        return width * height >= 2;
    }
}
