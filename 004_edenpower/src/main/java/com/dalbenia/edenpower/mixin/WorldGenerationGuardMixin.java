/*
 * Guards the world directory during server startup and shutdown. Just before runServer calls
 * initServer, WorldGenerationFiles.verify checks the world root, given whether overworld data is
 * already initialized. createLevels then re-checks with verifyExisting before any level is built.
 * Either IOException becomes an IllegalStateException that aborts startup. saveAllChunks is cut
 * short when no level exists.
 */
package com.dalbenia.edenpower.mixin;

import com.dalbenia.edenpower.persistence.WorldGenerationFiles;

import java.io.IOException;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.progress.ChunkProgressListener;
import net.minecraft.world.level.storage.LevelResource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MinecraftServer.class)
public abstract class WorldGenerationGuardMixin {
    @Inject(
        method = "runServer",
        at = @At(value = "INVOKE", target = "Lnet/minecraft/server/MinecraftServer;initServer()Z")
    )
    private void edenpower$beginGeneration(CallbackInfo callback) {
        MinecraftServer self = (MinecraftServer)(Object)this;
        try {
            // The initialized flag lets verify tell a world that has overworld data from one that
            // does not.
            WorldGenerationFiles.verify(
                self.getWorldPath(LevelResource.ROOT),
                self.getWorldData().overworldData().isInitialized()
            );
        } catch (IOException failure) {
            // The unchecked exception escapes the startup path. The message says world generation
            // verification failed and the original directory is kept.
            throw new IllegalStateException("Eden Power 世界代际校验失败；原目录保留", failure);
        }
    }

    @Inject(method = "saveAllChunks", at = @At("HEAD"), cancellable = true)
    private void edenpower$skipAbsentWorldSave(
        boolean logWarnings, boolean flush, boolean suppressLogs,
        CallbackInfoReturnable<Boolean> callback
    ) {
        edenpower$guardAbsentWorldSave((MinecraftServer)(Object)this, callback);
    }

    private static void edenpower$guardAbsentWorldSave(
        MinecraftServer self, CallbackInfoReturnable<Boolean> callback
    ) {
        // Saving is skipped only when there is neither an overworld nor any other level, for
        // example when startup stopped before createLevels. The method then returns false without
        // touching storage.
        if (self.overworld() == null && !self.getAllLevels().iterator().hasNext()) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "createLevels", at = @At("HEAD"))
    private void edenpower$verifyGeneration(ChunkProgressListener listener, CallbackInfo callback) {
        MinecraftServer self = (MinecraftServer)(Object)this;
        try {
            // Runs at the head of createLevels, so a failed check stops startup before any level
            // object exists.
            WorldGenerationFiles.verifyExisting(self.getWorldPath(LevelResource.ROOT));
        } catch (IOException failure) {
            throw new IllegalStateException("Eden Power 世界代际复验失败；原目录保留", failure);
        }
    }
}
