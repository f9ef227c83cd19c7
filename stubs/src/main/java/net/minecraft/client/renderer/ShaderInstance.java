// Stand-in for Minecraft's ShaderInstance: only the members this project calls.
// The program's description and its two sources must exist (a missing one throws, as loading does);
// nothing is compiled, and uniforms keep the values set on them.
package net.minecraft.client.renderer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.joml.Matrix4f;

public class ShaderInstance implements AutoCloseable {
    private final Map<String, Uniform> uniforms = new HashMap<>();
    private final Map<String, Object> samplers = new HashMap<>();
    public final Uniform COLOR_MODULATOR = safeGetUniform("ColorModulator");
    public final Uniform CHUNK_OFFSET = safeGetUniform("ChunkOffset");

    public ShaderInstance(ResourceProvider resourceProvider, ResourceLocation location, VertexFormat format) throws IOException {
        JsonObject program;
        try (Reader reader = resourceProvider.openAsReader(location.withPath("shaders/core/" + location.getPath() + ".json"))) {
            program = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (String[] stage : new String[][] {{"vertex", ".vsh"}, {"fragment", ".fsh"}}) {
            ResourceLocation source = ResourceLocation.parse(program.get(stage[0]).getAsString());
            resourceProvider.getResourceOrThrow(source.withPath("shaders/core/" + source.getPath() + stage[1]));
        }
    }

    /**
     * Any name yields a stored uniform that keeps its value; Minecraft hands back a shared dummy
     * for names the program lacks.
     */
    public Uniform safeGetUniform(String name) {
        return uniforms.computeIfAbsent(name, key -> new Uniform());
    }

    public void setSampler(String name, Object texture) {
        samplers.put(name, texture);
    }

    /**
     * Only the two matrices are kept; Minecraft also sets values such as the screen size.
     */
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        safeGetUniform("ModelViewMat").set(modelView);
        safeGetUniform("ProjMat").set(projection);
    }

    public void apply() {
    }

    public void clear() {
    }

    @Override
    public void close() {
    }
}
