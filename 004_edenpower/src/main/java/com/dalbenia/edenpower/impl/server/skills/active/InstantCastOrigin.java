/*
 * Computes where an instant cast starts: the caster's hand. The hand point is derived once, at
 * class load, from the middle frame of a bundled pose file and then turned by the body yaw.
 * withClientFacing lets a cast use a hand offset reported by the client, after range checks and a
 * block clip from the eye, by holding it in a thread-local while the cast runs. of returns that
 * offset for the same player during the cast, and the yaw-based offset otherwise. The static
 * fields rely on declaration order: HAND reads POSE, and HEIGHT reads HAND.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dalbenia.edenpower.impl.compat.SpellRaycast;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class InstantCastOrigin {

  /**
   * Class initialization fails with an IllegalStateException if the resource is missing,
   * unreadable or has no frames.
   */
  private static final JsonObject POSE = loadMiddlePose();
  private static final double PIXEL = 0.05859375D;
  private static final Vec3 HAND = handInModel();
  private static final double HEIGHT = (24.016D - HAND.y) * PIXEL;

  private record CastFacing(ServerPlayer player, Vec3 offset) {
  }

  /**
   * Hand offset of the cast currently running on this thread, set by {@link #withClientFacing}.
   */
  private static final ThreadLocal<CastFacing> CAST_FACING = new ThreadLocal<>();

  private InstantCastOrigin() {
  }

  public static boolean withClientFacing(final ServerPlayer player, final float bodyYaw,
      final Vec3 handOffset, final BooleanSupplier cast) {
    final CastFacing previous = CAST_FACING.get();
    // Use the client's hand offset only when it is plausible; otherwise derive it from the body yaw.
    final Vec3 fallback = offset(checkedBodyYaw(bodyYaw, player.yBodyRot), 1.0F);
    // Both the client offset and the yaw fallback are scaled by the player's scale, which is why
    // the fallback is built at scale 1.
    final Vec3 checked = checkedOffset(handOffset, fallback).scale(player.getScale());
    Vec3 origin = player.position().add(checked);
    final Vec3 eye = player.getEyePosition();
    // Pull the origin back in front of any block between the eye and the hand.
    final SpellRaycast.Contact blockedPath = SpellRaycast.clip(player.level(),
        new ClipContext(eye, origin, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE,
            player));
    if (blockedPath.getType() != HitResult.Type.MISS) {
      // The origin is placed 0.01 blocks from the hit point toward the eye, just off the block
      // face.
      origin = blockedPath.getLocation().add(eye.subtract(origin).normalize().scale(0.01D));
    }
    CAST_FACING.set(new CastFacing(player, origin.subtract(player.position())));
    try {
      return cast.getAsBoolean();
    } finally {
      // Restoring the previous value lets casts nest without clearing an outer cast's offset.
      if (previous == null) {
        CAST_FACING.remove();
      } else {
        CAST_FACING.set(previous);
      }
    }
  }

  public static Vec3 of(final ServerPlayer player) {
    final CastFacing facing = CAST_FACING.get();
    // The identity check keeps a stored offset from applying to another player's cast on the same
    // thread.
    final Vec3 facingOffset = facing != null && facing.player() == player
        ? facing.offset() : offset(player.yBodyRot, player.getScale());
    return player.position().add(facingOffset);
  }

  static Vec3 checkedOffset(final Vec3 facing, final Vec3 fallback) {
    if (facing == null || !Double.isFinite(facing.x) || !Double.isFinite(facing.y)
        || !Double.isFinite(facing.z) || facing.lengthSqr() < 1.0E-8D
        || facing.x * facing.x + facing.z * facing.z > 1.5D * 1.5D
        || facing.y < -0.5D || facing.y > 2.5D) {
      return fallback;
    }
    return facing;
  }

  static float checkedBodyYaw(final float received, final float fallback) {
    final float value = Float.isFinite(received) ? received : fallback;
    if (!Float.isFinite(value)) {
      return 0.0F;
    }
    // Java's remainder keeps the sign, so results land in [-180, 180): 540 gives -180 and -190
    // gives 170.
    float yaw = value % 360.0F;
    if (yaw >= 180.0F) {
      yaw -= 360.0F;
    }
    if (yaw < -180.0F) {
      yaw += 360.0F;
    }
    return yaw;
  }

  static Vec3 offset(final float yaw, final float scale) {
    final double theta = Math.toRadians(checkedBodyYaw(yaw, 0.0F));
    final double localX = HAND.x * PIXEL;
    final double localForward = -HAND.z * PIXEL;
    // Rotates the hand's sideways and forward model offsets by the yaw. At yaw 0, x is localX and
    // z is localForward; at yaw 90, x is -localForward and z is localX.
    return new Vec3(localX * Math.cos(theta) - localForward * Math.sin(theta), HEIGHT,
        localX * Math.sin(theta) + localForward * Math.cos(theta)).scale(scale);
  }

  private static JsonObject loadMiddlePose() {
    try(final InputStream stream = InstantCastOrigin.class.getResourceAsStream(
        "/assets/eden_power/skill_animations/instant_cast_pose.json")) {
      if (stream == null) {
        throw new IllegalStateException("缺少瞬发动作参数");
      }
      final JsonObject root = JsonParser.parseReader(
          new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
      final var frames = new ArrayList<JsonObject>();
      for (final JsonElement frame : root.getAsJsonArray("slots")) {
        if (!frame.isJsonNull()) {
          frames.add(frame.getAsJsonObject());
        }
      }
      frames.sort(Comparator.comparingDouble(frame -> frame.get("seconds").getAsDouble()));
      if (frames.isEmpty()) {
        throw new IllegalStateException("瞬发动作没有保存帧");
      }
      // Frames are sorted by their seconds value and the middle one is taken, which is index 2 for
      // both 5 and 4 frames.
      return frames.get(frames.size() / 2);
    } catch (final IOException exception) {
      throw new IllegalStateException("无法读取瞬发动作参数", exception);
    }
  }

  private static Vec3 handInModel() {
    Vec3 point = rotate("leftForeArm", new Vec3(1.0D, 5.0D, -2.0D)).add(0.0D, 4.0D, 2.0D);
    point = rotate("leftArm", point).add(5.0D, -10.0D, 0.0D);
    return point.add(0.0D, 12.0D, 0.0D);
  }

  private static Vec3 rotate(final String joint, final Vec3 input) {
    final JsonArray rotation = POSE.getAsJsonObject("joints").getAsJsonArray(joint);
    final double x = Math.toRadians(rotation.get(0).getAsDouble());
    final double y = Math.toRadians(rotation.get(1).getAsDouble());
    final double z = Math.toRadians(rotation.get(2).getAsDouble());
    // Applies the joint's Y rotation, then X, then Z, with the angles read in degrees as [x, y,
    // z].
    final double px = Math.cos(y) * input.x + Math.sin(y) * input.z;
    double pz = -Math.sin(y) * input.x + Math.cos(y) * input.z;
    final double py = Math.cos(x) * input.y - Math.sin(x) * pz;
    pz = Math.sin(x) * input.y + Math.cos(x) * pz;
    return new Vec3(Math.cos(z) * px - Math.sin(z) * py, Math.sin(z) * px + Math.cos(z) * py, pz);
  }
}
