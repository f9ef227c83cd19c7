// Stand-in for NeoForge's ModelData: only the members this project calls.
package net.neoforged.neoforge.client.model.data;

/** Extra data a block model reads; nothing here carries any. */
public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {}
}
