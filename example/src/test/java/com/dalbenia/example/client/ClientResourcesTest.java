/*
 * Starts the host with standard error captured, so the text logged during the first resource load
 * can be searched. It then checks that models, poses, shaders, particle sprites and sound files
 * are found through the client's resource manager. The captured text is echoed to the real stream
 * afterwards. The last test casts a phantom scythe at a zombie and reads the renderer's private
 * ghost map by reflection.
 */
package com.dalbenia.example.client;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.client.animation.EarthShockCastMotion;
import com.dalbenia.edenpower.impl.client.animation.FrostDragonChantMotion;
import com.dalbenia.edenpower.impl.client.particle.EarthShockSparkRenderType;
import com.dalbenia.edenpower.impl.client.particle.FrostMistShaders;
import com.dalbenia.edenpower.impl.client.render.DeathCrystalModelResources;
import com.dalbenia.edenpower.impl.client.render.DomainCollapseMirrorResources;
import com.dalbenia.edenpower.impl.client.render.FrostArrowModelResources;
import com.dalbenia.edenpower.impl.client.render.PhantomScytheRenderer;
import com.dalbenia.edenpower.impl.client.render.PhantomScytheResources;
import com.dalbenia.edenpower.impl.client.render.effect.EffectShaders;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.server.mana.ManaManager;
import com.dalbenia.edenpower.impl.spellport.BoneHandMesh;
import com.dalbenia.edenpower.impl.spellport.FrostDragonModelResources;
import com.dalbenia.edenpower.impl.spellport.MinghaiStormShaders;
import com.dalbenia.edenpower.network.CActiveSkillCastPayload;
import com.dalbenia.example.TestHost;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.entity.monster.Zombie;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client's assets: what its first resource load reads, and the phantom scythe drawn from them. */
class ClientResourcesTest {
    @TempDir static Path dir;
    static ResourceManager resources;
    /**
     * Everything written to standard error during ClientHost.start.
     */
    static String log;

    @BeforeAll static void start() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush plus UTF-8 on both the writing and the reading side keep non-ASCII log text
        // intact.
        System.setErr(new PrintStream(captured, true, StandardCharsets.UTF_8));
        try {
            ClientHost.start(dir);
        } finally {
            // Restored in finally, so a failing start does not leave standard error captured.
            System.setErr(err);
        }
        log = captured.toString(StandardCharsets.UTF_8);
        err.print(log);
        resources = Minecraft.getInstance().getResourceManager();
    }

    /**
     * A log line fails when it carries a "] WARN" or "] ERROR" level marker and mentions "eden_",
     * which covers any eden_ namespace; the whole log becomes the failure message.
     */
    @Test void theModelsAndPosesLoadAndNoLoaderMissesAFile() {
        assertTrue(EarthShockCastMotion.available() && FrostDragonChantMotion.available());
        assertNotNull(BoneHandMesh.left());
        assertNotNull(BoneHandMesh.right());
        assertNotNull(DeathCrystalModelResources.INSTANCE.model());
        assertNotNull(FrostArrowModelResources.INSTANCE.model());
        assertNotNull(FrostDragonModelResources.INSTANCE.model());
        assertNotNull(PhantomScytheResources.INSTANCE.mesh());
        assertNotNull(DomainCollapseMirrorResources.INSTANCE.model());
        // Model, texture and settings loaders name the resource they miss in a warning or an error.
        assertFalse(log.lines().anyMatch(line -> line.matches(".*\\] (WARN|ERROR) .*") && line.contains("eden_")), log);
    }

    @Test void everyShaderLoadsAndEverySpriteSetAndSoundEventHasItsFiles() throws IOException {
        // Both FrostMistShaders classes, from different packages, are checked.
        for (Object shader : new Object[] {EffectShaders.color(), EffectShaders.particle(), EarthShockSparkRenderType.prepareShader(),
                FrostMistShaders.get(), com.dalbenia.edenpower.impl.spellport.FrostMistShaders.get(),
                MinghaiStormShaders.get(), MinghaiStormShaders.lightning(), MinghaiStormShaders.emissive()}) assertNotNull(shader);
        // For each sprite-set provider, a type id a:b leads to a:particles/b.json, and every
        // texture "c:d" in its textures array must exist as c:textures/particle/d.png. Other
        // provider kinds have no sprite set and are skipped.
        for (Map.Entry<?, Object> provider : ClientHost.PARTICLES.getProviders().entrySet()) {
            if (!(provider.getValue() instanceof ParticleEngine.SpriteParticleRegistration<?>)) continue;
            ResourceLocation id = BuiltInRegistries.PARTICLE_TYPE.getKey((net.minecraft.core.particles.ParticleType<?>) provider.getKey());
            for (JsonElement texture : json(id.withPath("particles/" + id.getPath() + ".json")).getAsJsonArray("textures")) {
                ResourceLocation sprite = ResourceLocation.parse(texture.getAsString());
                assertTrue(resources.getResource(sprite.withPath("textures/particle/" + sprite.getPath() + ".png")).isPresent(), sprite.toString());
            }
        }
        // Every sound event in a namespace starting with eden_ needs an entry named by its path in
        // that namespace's sounds.json. Each item of that entry's sounds array is read as a plain
        // string c:d and must exist as c:sounds/d.ogg.
        for (ResourceLocation event : BuiltInRegistries.SOUND_EVENT.keySet()) {
            if (!event.getNamespace().startsWith("eden_")) continue;
            JsonObject sounds = json(event.withPath("sounds.json")).getAsJsonObject(event.getPath());
            assertNotNull(sounds, event.toString());
            for (JsonElement sound : sounds.getAsJsonArray("sounds")) {
                ResourceLocation file = ResourceLocation.parse(sound.getAsString());
                assertTrue(resources.getResource(file.withPath("sounds/" + file.getPath() + ".ogg")).isPresent(), file.toString());
            }
        }
    }

    @Test void aPhantomScytheCastReachesTheClientAsAGhost() throws Exception {
        ServerPlayer p = ClientHost.host.player;
        ClientHost.host.command("/edenpower spell unlock Dev phantom_scythe");
        TestHost.floor(p, 12);
        // Fills mana to the maximum ManaManager reports for p before the cast.
        p.getData(ManaData.DATA).setMana(ManaManager.get().maxMana(p));
        Zombie zombie = TestHost.ahead(p, TestHost.mob(Zombie::new, p.level()), 3);
        PacketDistributor.sendToServer(new CActiveSkillCastPayload("phantom_scythe", zombie.getId()));
        ClientHost.tick(1);
        // GHOSTS is a private static field, so it is made accessible and read with a null
        // receiver; one cast after one tick must yield exactly one ghost.
        var ghosts = PhantomScytheRenderer.class.getDeclaredField("GHOSTS");
        ghosts.setAccessible(true);
        assertEquals(1, ((Map<?, ?>) ghosts.get(null)).size());
    }

    /**
     * Opens the resource as a reader that try-with-resources closes; a missing resource throws,
     * and a file whose top level is not an object fails in getAsJsonObject.
     */
    static JsonObject json(ResourceLocation id) throws IOException {
        try (var reader = resources.openAsReader(id)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
