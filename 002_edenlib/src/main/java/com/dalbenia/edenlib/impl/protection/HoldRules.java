/*
 * Registers hold-back rules by unique ID, then freezes them into an immutable list sorted by ID
 * string. Registration is rejected after freeze, and queries are rejected before it. A query must
 * run on the attacker's server thread, and it blocks the hit if any rule protects the target,
 * unless the attacker is sneaking.
 */
package com.dalbenia.edenlib.impl.protection;

import com.dalbenia.edenlib.api.protection.HoldRule;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** 冻结的留手注册表；ID 排序确保注册顺序不影响语义或诊断。 */
public final class HoldRules {
  public static final HoldRules INSTANCE = new HoldRules();

  private final Map<ResourceLocation, HoldRule> definitions = new HashMap<>();
  /**
   * Null until freeze; non-null also means registration is closed. It is volatile so
   * unsynchronized readers see the published list.
   */
  private volatile List<Map.Entry<ResourceLocation, HoldRule>> snapshot;

  public synchronized void register(ResourceLocation id, HoldRule rule) {
    Objects.requireNonNull(id, "留手规则 ID");
    Objects.requireNonNull(rule, "留手规则 " + id);
    if (snapshot != null) {
      throw new IllegalStateException("冻结后登记留手规则：" + id);
    }
    // putIfAbsent returns the earlier rule, so a duplicate ID throws and the first rule stays
    // registered.
    if (definitions.putIfAbsent(id, rule) != null) {
      throw new IllegalStateException("重复留手规则：" + id);
    }
  }

  public synchronized void requireRegistered(ResourceLocation id) {
    if (!definitions.containsKey(Objects.requireNonNull(id, "留手规则 ID"))) {
      throw new IllegalStateException("缺少留手规则：" + id);
    }
  }

  public synchronized void freeze() {
    // Freezing is idempotent: a second call keeps the first snapshot.
    if (snapshot == null) {
      snapshot = definitions.entrySet().stream()
          .sorted(Comparator.comparing(entry -> entry.getKey().toString()))
          .map(entry -> Map.entry(entry.getKey(), entry.getValue()))
          .toList();
    }
  }

  public void requireFrozen() {
    if (snapshot == null) {
      throw new IllegalStateException("留手规则尚未冻结：" + ids());
    }
  }

  private synchronized Set<ResourceLocation> ids() {
    return Set.copyOf(definitions.keySet());
  }

  public boolean blocks(ServerPlayer attacker, LivingEntity target) {
    requireFrozen();
    Objects.requireNonNull(attacker, "留手攻击玩家");
    Objects.requireNonNull(target, "留手目标");
    // Rules are evaluated only on the attacker's server thread; calls from any other thread throw
    // and list the known IDs.
    if (!attacker.server.isSameThread()) {
      throw new IllegalStateException("留手查询必须在玩家所属服务器线程：" + ids());
    }
    // A sneaking attacker bypasses every rule, and short-circuiting skips evaluation entirely.
    return !attacker.isShiftKeyDown() && evaluate(attacker, target);
  }

  boolean evaluate(ServerPlayer attacker, LivingEntity target) {
    requireFrozen();
    // Rules run in ID order and the first that protects wins, so "a:x" is consulted before "b:y".
    for (var entry : snapshot) {
      try {
        if (entry.getValue().protects(attacker, target)) {
          return true;
        }
      } catch (RuntimeException failure) {
        // A failing rule aborts the whole query, wrapped with its ID.
        throw new IllegalStateException("留手规则失败：" + entry.getKey(), failure);
      }
    }
    return false;
  }
}
