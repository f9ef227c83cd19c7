/*
 * Reports whether a shadow pass is being rendered, using the Iris API through reflection so it
 * works with or without Iris installed. The lookup runs only once. A missing class means there is
 * never a shadow pass. Any other reflective failure makes every later call report a shadow pass.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

public final class EffectViewCompat {
   private static boolean initialized;
   private static boolean unavailable;
   private static Object api;
   private static Method shadowPass;

   public static boolean isShadowPass() {
      if (!initialized) {
         // Set before the lookup, so a failed lookup is never retried.
         initialized = true;

         try {
            Class<?> type = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            api = type.getMethod("getInstance").invoke(null);
            shadowPass = type.getMethod("isRenderingShadowPass");
         } catch (ClassNotFoundException missing) {
            // 未安装 Iris，视为没有阴影绘制
         } catch (ReflectiveOperationException | LinkageError error) {
            fail(error);
         }
      }

      if (unavailable) {
         // When the API is unusable, returning true makes callers treat every frame as a shadow
         // pass and skip their work.
         return true;
      } else if (shadowPass == null) {
         return false;
      } else {
         try {
            return Boolean.TRUE.equals(shadowPass.invoke(api));
         } catch (ReflectiveOperationException | LinkageError error) {
            fail(error);
            return true;
         }
      }
   }

   /**
    * Clears the API handles so later calls take the unavailable path.
    */
   private static void fail(Throwable error) {
      unavailable = true;
      shadowPass = null;
      api = null;
      LogUtils.getLogger().warn("无法辨别光影附加绘制，本次运行跳过实体能量体及外围光晕的共享登记", error);
   }

   private EffectViewCompat() {
   }
}
