/*
 * Tracks airborne slam targets announced by tilt payloads and captures static block models under
 * each target's landing footprint, a few ground columns per tick. hint creates, seals or drops
 * requests. tick prunes stale requests, re-anchors each footprint to the entity's current
 * position, and prepares the columns that nextBatch hands out in rotation. nextImpact picks the
 * anchored, unsealed request nearest to impact. take hands over the collected models once the
 * impact payload's target UUID and seed match.
 */
package com.dalbenia.edenpower.impl.client.render;

import com.dalbenia.edenpower.impl.server.skills.active.MountainStompGround;
import com.dalbenia.edenpower.impl.util.AerialSlamFractureLogic;
import com.dalbenia.edenpower.impl.util.AerialSlamGround;
import com.dalbenia.edenpower.network.SAerialSlamImpactPayload;
import com.dalbenia.edenpower.network.SAerialSlamTiltPayload;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

final class AerialSlamPreparation {
  static final int COLUMNS_PER_TICK = 2;
  /**
   * The maximum ticks a request may live after receipt, and also the largest payload age that hint
   * accepts.
   */
  static final int MAX_AGE = 240;

  static final class Request {
    final int entityId;
    final UUID uuid;
    final long started;
    final long seed;
    final long received;
    final double groundY;
    final int initialAge;
    boolean sealed;
    boolean anchored;
    int cx;
    int cz;
    int cursor;
    AerialSlamPreparedModels models = new AerialSlamPreparedModels();

    Request(SAerialSlamTiltPayload payload, long now) {
      entityId = payload.entityId();
      uuid = payload.entityUuid();
      started = payload.started();
      seed = payload.motionSeed();
      groundY = payload.groundY();
      received = now;
      initialAge = payload.age();
    }

    boolean matches(UUID id, long start) {
      return uuid.equals(id) && started == start;
    }

    /**
     * Fails when the entity is dead, its UUID no longer matches, or more than MAX_AGE ticks have
     * passed since receipt.
     */
    boolean valid(UUID id, boolean alive, long now) {
      return alive && uuid.equals(id) && now - received <= MAX_AGE;
    }

    /**
     * Moving to a new origin restarts the column scan and discards the models captured for the old
     * spot; the same origin keeps its progress.
     */
    void locate(double x, double z) {
      int nextX = AerialSlamFractureLogic.footprintOrigin(x);
      int nextZ = AerialSlamFractureLogic.footprintOrigin(z);
      if (anchored && cx == nextX && cz == nextZ) {
        return;
      }
      cx = nextX;
      cz = nextZ;
      anchored = true;
      cursor = 0;
      models = new AerialSlamPreparedModels();
    }

    /**
     * Walks a 4 by 4 grid with offsets -2 to 1 on each axis. For example, cursor 5 gives x = 5/4 -
     * 2 = -1 and z = 5%4 - 2 = -1. Cells outside the footprint are skipped, and null means the
     * grid is used up.
     */
    BlockPos nextColumn() {
      int r = 2;
      while (cursor < (2 * r) * (2 * r)) {
        int index = cursor++;
        int x = index / (2 * r) - r;
        int z = index % (2 * r) - r;
        if (AerialSlamFractureLogic.inFootprint(x, z)) {
          return BlockPos.containing(cx + x, groundY, cz + z);
        }
      }
      return null;
    }

    boolean finished() {
      // 16 is the number of grid cells that nextColumn walks, so a finished request has no columns
      // left.
      return cursor >= 16;
    }
  }

  private final Map<Integer, Request> requests = new LinkedHashMap<>();
  private int turn;

  void hint(SAerialSlamTiltPayload payload, long now) {
    Request previous = requests.get(payload.entityId());
    // An active tilt with no impact starts a new request, unless one with the same UUID already
    // has the same or a later start. Any other payload seals or removes only a matching request.
    if (payload.active() && payload.impactAge() < 0) {
      if (previous != null
          && previous.uuid.equals(payload.entityUuid())
          && previous.started >= payload.started()) return;
      if (payload.age() > MAX_AGE || !Double.isFinite(payload.groundY())) return;
      while (requests.size() >= 8) requests.remove(requests.keySet().iterator().next());
      requests.put(payload.entityId(), new Request(payload, now));
      return;
    }
    if (previous == null || !previous.matches(payload.entityUuid(), payload.started())) return;
    if (payload.impactAge() >= 0) previous.sealed = true;
    else requests.remove(payload.entityId());
  }

  void clear() {
    requests.clear();
    turn = 0;
  }

  void remove(int id) {
    requests.remove(id);
  }

  int size() {
    return requests.size();
  }

  Request request(int id) {
    return requests.get(id);
  }

  Request nextImpact(double now) {
    Request nearest = null;
    double soonest = Double.POSITIVE_INFINITY;
    for (Request request : requests.values()) {
      // Ticks left until impact at age 34. For example, initialAge 10, received 100 and now 120
      // give 34 - 30 = 4, which is inside the window above 0 and at most 6.
      double remaining = 34.0
          - ((request.initialAge + now) - request.received);
      if (!request.anchored || request.sealed || remaining <= 0 || remaining > 6) continue;
      if (remaining < soonest) {
        soonest = remaining;
        nearest = request;
      }
    }
    return nearest;
  }

  AerialSlamPreparedModels take(SAerialSlamImpactPayload payload) {
    Request request = requests.get(payload.targetId());
    // On a seed or UUID mismatch, the request stays in place and null is returned.
    if (request == null
        || !request.uuid.equals(payload.targetUuid())
        || request.seed != payload.seed()) return null;
    requests.remove(payload.targetId());
    return request.models;
  }

  void tick(Minecraft mc, long now) {
    if (requests.isEmpty()) return;
    Iterator<Request> iterator = requests.values().iterator();
    while (iterator.hasNext()) {
      Request request = iterator.next();
      Entity target = mc.level.getEntity(request.entityId);
      if (target == null || !request.valid(target.getUUID(), target.isAlive(), now)) {
        iterator.remove();
        continue;
      }
      request.locate(target.getX(), target.getZ());
    }
    List<Work> columns = nextBatch();
    if (columns.isEmpty()) return;
    for (Work work : columns) {
      Request request = work.request();
      BlockPos column = work.column();
      Vec3 center = new Vec3(request.cx, request.groundY, request.cz);
      // Skips columns whose footprint centre is more than 64 blocks from the camera; the
      // comparison uses squared distances.
      if (mc.gameRenderer
              .getMainCamera()
              .getPosition()
              .distanceToSqr(center)
          > 64.0 * 64.0) continue;
      MountainStompGround.Surface surface = AerialSlamGround.support(
          mc.level,
          MountainStompGround.surface(
              mc.level, column.getX() + 0.5, column.getZ() + 0.5, request.groundY));
      if (!AerialSlamGround.safeSurface(mc.level, surface)) continue;
      prepare(mc, request, surface.pos(), surface.state());
      for (MountainStompGround.Plant cover : AerialSlamGround.covers(mc.level, surface.pos())) {
        prepare(mc, request, cover.pos(), cover.state());
      }
    }
  }

  record Work(Request request, BlockPos column) {}

  List<Work> nextBatch() {
    List<Request> ready = new ArrayList<>();
    for (Request request : requests.values()) {
      if (request.anchored && !request.sealed && !request.finished()) ready.add(request);
    }
    if (ready.isEmpty()) return List.of();
    ArrayList<Work> batch = new ArrayList<>();
    int attempts = 0;
    // The cap of ready count plus two ends the loop when requests return no column. turn carries
    // over between calls so that work rotates among requests, and floorMod keeps the index
    // non-negative after overflow.
    while (batch.size() < COLUMNS_PER_TICK && attempts++ < ready.size() + 2) {
      Request request = ready.get(Math.floorMod(turn++, ready.size()));
      BlockPos column = request.nextColumn();
      if (column != null) batch.add(new Work(request, column));
    }
    return batch;
  }

  private static void prepare(Minecraft mc, Request request, BlockPos pos, BlockState state) {
    // Only loaded positions with reusable states and static models are captured.
    if (!mc.level.hasChunkAt(pos) || !AerialSlamNeighborChecks.reusable(state)) return;
    BakedModel model = mc.getBlockRenderer().getBlockModel(state);
    if (!AerialSlamPreparedModels.staticModel(model)) return;
    ModelData data = model.getModelData(mc.level, pos, state, ModelData.EMPTY);
    request.models.prepare(pos, state, model, data);
  }
}
