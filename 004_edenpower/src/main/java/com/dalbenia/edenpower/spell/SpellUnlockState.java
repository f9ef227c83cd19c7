/*
 * Tracks the spell ids a player has unlocked, the ids an administrator has locked, and per-id
 * progress toward unlocking, with optional deduplication by source. Ids are lowercased on entry.
 * The advance methods only ever raise progress, and a true result means the required count is met.
 * None of them adds the id to the unlocked set, so the caller must still call unlock. Snapshot
 * copies and validates all four collections, and restore replaces the whole state from one.
 */
package com.dalbenia.edenpower.spell;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.ToIntFunction;

/** 法术解锁状态：已解锁、管理员锁、解锁进度和进度来源。 */
public final class SpellUnlockState {
    public record Snapshot(
        Set<String> unlocked, Set<String> locks, Map<String, Integer> progress, Map<String, Set<UUID>> sources){
        /**
         * Each collection is copied, so later changes to the live sets do not reach the snapshot.
         * An invalid id, a negative count or an id that is both unlocked and locked rejects the
         * whole snapshot.
         */
        public Snapshot{unlocked=Set.copyOf(unlocked);locks=Set.copyOf(locks);progress=Map.copyOf(progress);
            Map<String,Set<UUID>> copied=new HashMap<>();sources.forEach((id,entries)->copied.put(id,Set.copyOf(entries)));
            sources=Map.copyOf(copied);unlocked.forEach(SpellUnlockState::validId);locks.forEach(SpellUnlockState::validId);
            progress.forEach((id,count) -> { validId(id); if(count<0) throw new IllegalArgumentException("解锁进度为负"); });
            sources.keySet().forEach(SpellUnlockState::validId);if(!Collections.disjoint(unlocked,locks))throw new IllegalArgumentException("解锁与管理员锁冲突");
        }
    }
    /**
     * requiredCount gives the number of progress steps each lowercase id needs. A value of zero or
     * less makes every advance method refuse that id.
     */
    private final ToIntFunction<String> requiredCount;private final Set<String> unlocked=new HashSet<>();
    private final Set<String> locks=new HashSet<>();private final Map<String,Integer> progress=new HashMap<>();private final Map<String,Set<UUID>> sources=new HashMap<>();

    public SpellUnlockState(ToIntFunction<String> requiredCount){this.requiredCount=Objects.requireNonNull(requiredCount);}
    /**
     * validId rejects blank ids, ids longer than 128 characters, ids with surrounding whitespace
     * or upper-case letters, "phasing", and ids starting with "edenheal:".
     */
    private static String key(String id){return id.toLowerCase(Locale.ROOT);}private static void validId(String id){
        if(id.isBlank()||id.length()>128||!id.equals(id.trim())||!id.equals(key(id))||id.equals("phasing")||id.startsWith("edenheal:"))throw new IllegalArgumentException("解锁标识非法");
    }
    private static boolean isValidId(String id){try{validId(id);return true;}catch(IllegalArgumentException e){return false;}}
    public boolean contains(String id){return id!=null&&unlocked.contains(key(id));}public boolean isCommandLocked(String id){return id!=null&&locks.contains(key(id));}
    /**
     * The id is lowercased before validation, so "Fire" is stored as "fire". The result is false
     * if the id is locked or already unlocked.
     */
    public boolean unlock(String id){return id!=null&&!id.isBlank()&&isValidId(key(id))&&!isCommandLocked(id)&&unlocked.add(key(id));}
    /**
     * unlocked.remove sits left of the "or", so it always runs and locking also revokes an unlock.
     * The result is true if either set changed.
     */
    public boolean lock(String id){if(id==null||id.isBlank()||!isValidId(key(id)))return false;id=key(id);boolean changed=locks.add(id);return unlocked.remove(id)||changed;}
    public void clearCommandLock(String id){if(id!=null)locks.remove(key(id));}
    public int progress(String id){return id==null?0:progress.getOrDefault(key(id),0);}
    /**
     * With required 3 and progress 2, advance stores 3 and returns true. If progress is already 3,
     * it returns true without storing anything. Unlocked or locked ids return false.
     */
    public boolean advance(String id){if(id==null||contains(id)||isCommandLocked(id))return false;id=key(id);int required=requiredCount.applyAsInt(id);
        if(required<=0)return false;int before=progress(id);if(before>=required)return true;int next=before+1;progress.put(id,next);return next>=required;}
    /** 让进度追平历史总数（截断到所需次数），进度只增不减。 */
    public boolean advanceTo(String id,int historicalTotal){
        if(id==null||contains(id)||isCommandLocked(id))return false;id=key(id);int required=requiredCount.applyAsInt(id);
        // With required 5 and progress 2, a historical total of 9 clamps to 5, which is stored and
        // returns true. A total of 1 leaves progress at 2, stores nothing and returns false.
        if(required<=0)return false;int before=progress(id),next=Math.max(before,Math.clamp(historicalTotal,0,required));
        if(next!=before)progress.put(id,next);return next>=required;
    }
    public boolean advanceUnique(String id,UUID source){if(id==null||source==null||contains(id)||isCommandLocked(id))return false;
        id=key(id);int required=requiredCount.applyAsInt(id);if(required<=0||progress(id)>=required)return false;
        // The source is recorded before advance runs, so a repeated source returns false without
        // adding progress. Once progress reaches the required count, new sources are no longer
        // recorded.
        if(!sources.computeIfAbsent(id,ignored->new HashSet<>()).add(source))return false;return advance(id);}
    public Map<String,Integer> progressSnapshot(){return Map.copyOf(progress);}
    public List<String> unlocked(){return unlocked.stream().sorted().toList();}

    /**
     * The live collections are passed in, and the Snapshot constructor copies them.
     */
    public Snapshot snapshot(){return new Snapshot(unlocked,locks,progress,sources);}
    /**
     * Each collection is cleared before it is refilled. Source sets are copied into new mutable
     * sets so advanceUnique can keep adding to them.
     */
    public void restore(Snapshot state){Objects.requireNonNull(state);unlocked.clear();unlocked.addAll(state.unlocked());locks.clear();locks.addAll(state.locks());
        progress.clear();progress.putAll(state.progress());sources.clear();state.sources().forEach((id,entries)->sources.put(id,new HashSet<>(entries)));}
}
