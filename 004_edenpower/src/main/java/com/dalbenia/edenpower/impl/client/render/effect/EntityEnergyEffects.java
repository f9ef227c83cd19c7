/*
 * Queues entity energy orbs and projectile halos onto an EffectQueue. Each entry carries its
 * material, the squared camera distance as the sort key, a frame record, its age, and one of two
 * shared emitters. The orb emitter builds a pose from the frame's matrix scaled by heartbeat and
 * draws through RadiantOrb. The halo emitter picks a halo by kind and turns its 2D points into
 * vertices.
 */
package com.dalbenia.edenpower.impl.client.render.effect;

import com.mojang.blaze3d.vertex.PoseStack;
import com.dalbenia.edenpower.impl.client.render.FireballHalo;
import com.dalbenia.edenpower.impl.client.render.FrostArrowHalo;
import com.dalbenia.edenpower.impl.client.render.MeteorStrikeHalo;
import com.dalbenia.edenpower.impl.client.render.RadiantOrb;

import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/** 实体持续能量体与投射物光晕的排序队列入口。 */
public final class EntityEnergyEffects {
   /**
    * Passed unchanged to RadiantOrb.render as its two three-element arrays.
    */
   private static final int[] INNER = new int[]{0, 51, 102};
   private static final int[] OUTER = new int[]{179, 217, 255};
   private static final EffectQueue.Emitter<EntityEnergyEffects.OrbFrame> ORB = (frame, out, event, age) -> {
      PoseStack pose = new PoseStack();
      pose.mulPose(frame.matrix);
      pose.scale(frame.heartbeat, frame.heartbeat, frame.heartbeat);
      // Age is divided by 200 before rendering, so an age of 100 gives 0.5.
      RadiantOrb.render(age / 200.0F, pose, out, 0.01F, 64, INNER, OUTER);
   };
   private static final EffectQueue.Emitter<EntityEnergyEffects.HaloFrame> HALO = (frame, out, event, age) -> {
      // Each 2D point becomes a vertex at z = 0, transformed by the frame's matrix and coloured as
      // the halo supplies.
      FireballHalo.VertexSink sink = (x, y, r, g, b, a) -> out.addVertex(frame.matrix, x, y, 0.0F).setColor(r, g, b, a);
      // The public methods only pass kind 0, 1 or 2; any other value throws.
      switch (frame.kind) {
         case 0:
            FireballHalo.emit(age, sink);
            break;
         case 1:
            FrostArrowHalo.emit(age, frame.axisX, frame.axisY, sink);
            break;
         case 2:
            MeteorStrikeHalo.emit(age, frame.scale, frame.alpha, sink);
            break;
         default:
            throw new IllegalArgumentException("未知光晕类型");
      }
   };

   public static void orb(EffectQueue queue, Matrix4f matrix, Vec3 center, Vec3 camera, float age, float heartbeat) {
      queue.add(EffectMaterials.RADIANT, center.distanceToSqr(camera), new EntityEnergyEffects.OrbFrame(matrix, heartbeat), age, ORB);
   }

   public static void fireball(EffectQueue queue, Matrix4f matrix, Vec3 center, Vec3 camera, float ageTicks) {
      // A fireball has no axis and uses a neutral scale and alpha of 1.
      halo(queue, matrix, center, camera, ageTicks, 0, 0.0F, 0.0F, 1.0F, 1.0F);
   }

   public static void frostArrow(EffectQueue queue, Matrix4f matrix, Vec3 center, Vec3 camera, float ageTicks, float axisX, float axisY) {
      halo(queue, matrix, center, camera, ageTicks, 1, axisX, axisY, 1.0F, 1.0F);
   }

   public static void meteor(EffectQueue queue, Matrix4f matrix, Vec3 center, Vec3 camera, float ageTicks, float scale, float alpha) {
      halo(queue, matrix, center, camera, ageTicks, 2, 0.0F, 0.0F, scale, alpha);
   }

   private static void halo(
      EffectQueue queue, Matrix4f matrix, Vec3 center, Vec3 camera, float age, int kind, float axisX, float axisY, float scale, float alpha
   ) {
      // Squared distance is enough for ordering and avoids a square root.
      queue.add(EffectMaterials.RIFT_GLOW, center.distanceToSqr(camera), new EntityEnergyEffects.HaloFrame(matrix, kind, axisX, axisY, scale, alpha), age, HALO);
   }

   private EntityEnergyEffects() {
   }

   private static record HaloFrame(Matrix4f matrix, int kind, float axisX, float axisY, float scale, float alpha) {
      private HaloFrame {
         // The matrix is copied so that a caller who keeps changing its matrix after queuing does
         // not alter the queued frame.
         matrix = new Matrix4f(matrix);
      }
   }

   private static record OrbFrame(Matrix4f matrix, float heartbeat) {
      private OrbFrame {
         // Copied for the same reason as in HaloFrame, so the orb renders with the matrix as it
         // was when queued.
         matrix = new Matrix4f(matrix);
      }
   }
}
