/*
 * Tracks per-identity benefit cooldowns and at most one in-flight delivery receipt, guarded by two
 * counters. prepare reserves the next sequence number and holds the receipt as pending. confirm
 * then starts that identity's cooldown and advances the delivered high-water mark. tickOnline
 * counts cooldowns down, and snapshot and restore move the whole state through the validated
 * Snapshot record.
 */
package com.dalbenia.edenpower.identity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** 身份福利冷却与交付回执状态；槽位变更以尺寸受控的字节列表记录。 */
public final class BenefitState {
    /**
     * confirm sets a cooldown to COOLDOWN_TICKS, and one tickOnline call removes one tick.
     * MAX_RECEIPT_BYTES caps the byte images of a single slot change and of a whole receipt.
     */
    public static final long COOLDOWN_TICKS = 72_000L; public static final int MAX_RECEIPT_BYTES = 256*1024;
    public static final Set<String> IDENTITIES = Set.of("warrior","miner","scholar","farmer","rancher","fisher","tourist","merchant","chef","mage");

    public record SlotChange(int slot, List<Byte> before, List<Byte> after) {
        /**
         * The slot must lie in 0..35. Both images are copied, must be non-empty and must differ,
         * because a change that rewrites a slot with identical bytes is rejected.
         */
        public SlotChange { if(slot<0||slot>=36) throw new IllegalArgumentException("福利槽位超出主背包"); before=List.copyOf(before); after=List.copyOf(after); if(before.isEmpty()||after.isEmpty()||before.equals(after)) throw new IllegalArgumentException("福利槽位前后像无效"); if((long)before.size()+after.size()>MAX_RECEIPT_BYTES) throw new IllegalArgumentException("福利槽位前后像超预算"); }
    }
    public record Receipt(long sequence, java.util.UUID requestSession, long requestSequence, String identity, String configHash, List<SlotChange> slotChanges, String payloadDigest) {
        /**
         * The byte estimate is 1024 plus, for each change, 128 plus both image sizes. For example,
         * two changes of 100+100 bytes give 1024+2*(128+200)=1680. A slot may appear only once,
         * and a receipt may hold 1 to 36 changes.
         */
        public Receipt { if(sequence<=0||requestSequence<0) throw new IllegalArgumentException("福利请求序号非法"); Objects.requireNonNull(requestSession); requireIdentity(identity); requireDigest(configHash); requireDigest(payloadDigest); slotChanges=List.copyOf(slotChanges); if(slotChanges.isEmpty()||slotChanges.size()>36) throw new IllegalArgumentException("福利槽位计划为空或超限"); long bytes=1024L; Set<Integer> slots=new HashSet<>(); for(SlotChange change:slotChanges){if(!slots.add(change.slot()))throw new IllegalArgumentException("福利槽位重复");bytes+=128L+change.before().size()+change.after().size();} if(bytes>MAX_RECEIPT_BYTES) throw new IllegalArgumentException("福利回执超预算"); }
    }
    public record Snapshot(Map<String, Long> cooldowns, long deliverySequence, long deliveredThrough, Receipt pending) {
        /**
         * With nothing pending, both counters must be equal. With a receipt pending, its sequence
         * must equal deliveredThrough+1 and deliverySequence. For example, deliveredThrough 4 with
         * pending 5 needs deliverySequence 5.
         */
        public Snapshot { cooldowns=Map.copyOf(cooldowns); cooldowns.forEach((id,left)->{requireIdentity(id); if(left<0||left>COOLDOWN_TICKS)throw new IllegalArgumentException("福利冷却超范围");}); if(deliverySequence<0||deliveredThrough<0||deliveredThrough>deliverySequence) throw new IllegalArgumentException("福利交付高水位非法"); if(pending==null?deliverySequence!=deliveredThrough:deliveredThrough==Long.MAX_VALUE||pending.sequence()!=deliveredThrough+1||deliverySequence!=pending.sequence()) throw new IllegalArgumentException("福利交付序号不连续"); }
        public static Snapshot empty(){return new Snapshot(Map.of(),0,0,null);}
    }
    private final Map<String, Long> cooldowns = new HashMap<>(); private long deliverySequence, deliveredThrough; private Receipt pending;
    public long remaining(String identity){requireIdentity(identity);return cooldowns.getOrDefault(identity,0L);}
    /**
     * Entries that reach 0 are removed, so the map holds only positive values and remaining
     * reports 0 for absent identities.
     */
    public void tickOnline(){cooldowns.replaceAll((id,left)->Math.max(0,left-1));cooldowns.values().removeIf(left->left==0);}
    /**
     * Fails if a receipt is already pending, if the sequence skips or repeats, or if the identity
     * is still cooling down.
     */
    public void prepare(Receipt receipt){Objects.requireNonNull(receipt); if(pending!=null||deliverySequence==Long.MAX_VALUE||receipt.sequence()!=deliverySequence+1||remaining(receipt.identity())!=0)throw new IllegalStateException("福利交付当前不可准备"); deliverySequence=receipt.sequence(); pending=receipt;}
    /**
     * Only the pending sequence is accepted. Confirming starts the full cooldown and closes the
     * gap between the two counters.
     */
    public void confirm(long sequence){if(pending==null||pending.sequence()!=sequence)throw new IllegalStateException("福利确认与待交付不匹配"); cooldowns.put(pending.identity(),COOLDOWN_TICKS); deliveredThrough=sequence; pending=null;}
    /**
     * The live map is passed to Snapshot, whose constructor copies it. restore drops zero-tick
     * entries to keep the positive-only rule that tickOnline keeps.
     */
    public Snapshot snapshot(){return new Snapshot(cooldowns,deliverySequence,deliveredThrough,pending);} public void restore(Snapshot snapshot){Objects.requireNonNull(snapshot);cooldowns.clear();snapshot.cooldowns().forEach((id,left)->{if(left>0)cooldowns.put(id,left);});deliverySequence=snapshot.deliverySequence();deliveredThrough=snapshot.deliveredThrough();pending=snapshot.pending();}
    /**
     * A digest must be exactly 64 lowercase hex characters.
     */
    public static void requireIdentity(String id){if(id==null||!IDENTITIES.contains(id))throw new IllegalArgumentException("未知福利身份："+id);} private static void requireDigest(String digest){if(digest==null||!digest.matches("[0-9a-f]{64}"))throw new IllegalArgumentException("福利摘要必须为 SHA-256");}
}
