// Stand-in for Sodium's UnlimitedResourceBudget: only the members this project calls.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.estimation;

public final class UnlimitedResourceBudget implements UploadResourceBudget {
    public static final UnlimitedResourceBudget INSTANCE = new UnlimitedResourceBudget();

    private UnlimitedResourceBudget() {
    }
}
