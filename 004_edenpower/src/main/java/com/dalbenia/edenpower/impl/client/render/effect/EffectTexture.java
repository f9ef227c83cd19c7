/*
 * Validates an effect sprite-sheet texture on every resource reload and hands out its GL texture
 * id only while that check holds. reload reads the image to verify the columns-by-rows grid.
 * textureId then looks the texture up through the texture manager and, for particle sampling,
 * turns filtering off once. Each reload clears the validity, warning and filter flags, so it
 * starts fresh and may warn once more.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public final class EffectTexture {
   private final ResourceLocation location;
   private final int columns;
   private final int rows;
   private final boolean particleSampling;
   private boolean valid;
   private boolean warned;
   private boolean filterApplied;

   public EffectTexture(ResourceLocation location, int columns, int rows) {
      this(location, columns, rows, false);
   }

   public EffectTexture(ResourceLocation location, int columns, int rows, boolean particleSampling) {
      this.location = location;
      this.columns = columns;
      this.rows = rows;
      this.particleSampling = particleSampling;
   }

   /** 资源重载阶段校验贴图；失败会覆盖旧有效状态。 */
   public void reload(ResourceManager manager) {
      this.reload(manager, location -> Minecraft.getInstance().getTextureManager().release(location));
   }

   void reload(ResourceManager manager, Consumer<ResourceLocation> release) {
      this.valid = false;
      this.warned = false;
      this.filterApplied = false;
      // Releasing the location drops any texture the manager holds for it, so the next lookup
      // loads the new resource.
      release.accept(this.location);

      try (
         InputStream input = manager.open(this.location);
         NativeImage image = NativeImage.read(input);
      ) {
         // A bad layout is thrown as an IOException so that it goes through the single catch and
         // leaves valid false.
         if (!validLayout(image.getWidth(), image.getHeight(), this.columns, this.rows)) {
            throw new IOException("贴图尺寸不符合 " + this.columns + "×" + this.rows + " 裁格布局");
         }

         this.valid = true;
      } catch (IOException | RuntimeException exception) {
         this.warn(exception.getMessage());
      }
   }

   /**
    * 校验宽高可被列数与行数整除且每格宽高相等，避免越界 UV 或裁格尺寸歪斜。
    */
   public static boolean validLayout(int width, int height, int columns, int rows) {
      // For example, 128×64 with 4 columns and 2 rows gives 32×32 cells and passes. With 2 columns
      // and 2 rows it gives 64×32 cells and fails. Zero or negative counts fail before any
      // division.
      return columns > 0 && rows > 0 && width >= columns && height >= rows
         && width % columns == 0 && height % rows == 0
         && width / columns == height / rows;
   }

   public int textureId(Minecraft mc) {
      if (!this.valid) {
         return -1;
      }

      AbstractTexture texture = mc.getTextureManager().getTexture(this.location);
      // If the manager falls back to the missing texture, this texture is marked invalid, so later
      // calls return -1 until the next reload.
      if (texture == MissingTextureAtlasSprite.getTexture()) {
         this.valid = false;
         this.warn("纹理管理器返回缺失纹理");
         return -1;
      }

      this.configureFilter(texture);
      return texture.getId();
   }

   void configureFilter(AbstractTexture texture) {
      // Filtering is switched off at most once per reload, because reload clears filterApplied
      // again.
      if (this.particleSampling && !this.filterApplied) {
         texture.setFilter(false, false);
         this.filterApplied = true;
      }
   }

   private void warn(String reason) {
      if (!this.warned) {
         this.warned = true;
         LogUtils.getLogger().warn("跳过异常特效纹理 {}：{}；修复资源并重载后重试", this.location, reason);
      }
   }
}
