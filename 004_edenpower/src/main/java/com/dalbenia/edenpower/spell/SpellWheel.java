/*
 * Holds a twelve-slot spell wheel and its selected id as one immutable Snapshot that is always
 * swapped whole. replace builds a new snapshot from incoming data: it normalizes each id, drops
 * disallowed or duplicate entries, and clears the selection unless it sits in a slot. restore
 * installs a given snapshot directly.
 */
package com.dalbenia.edenpower.spell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

/** 法术轮盘槽位顺序和当前选择；槽位只承载法术标识。 */
public final class SpellWheel {
    public static final int SLOT_COUNT=12,MAX_ID_LENGTH=128;
    /**
     * Empty strings mark empty slots and may repeat. Non-empty ids must already be normalized and
     * unique, and a non-empty selection must appear in a slot.
     */
    public record Snapshot(List<String> slots,String selected){public Snapshot{slots=List.copyOf(slots);Objects.requireNonNull(selected);
        if(slots.size()!=SLOT_COUNT)throw new IllegalArgumentException("轮盘槽数错误");Set<String> seen=new HashSet<>();
        for(String id:slots){if(!id.equals(normalize(id))||id.equals("phasing")||id.startsWith("edenheal:")||(!id.isEmpty()&&!seen.add(id)))throw new IllegalArgumentException("轮盘标识非法或重复");}
        if(!selected.isEmpty()&&!slots.contains(selected))throw new IllegalArgumentException("轮盘选择无槽位");}}
    private Snapshot state=new Snapshot(Collections.nCopies(SLOT_COUNT,""),"");
    /** 空或超长标识归一为空槽，其余去空白并转小写。 */
    public static String normalize(String id){return id==null||id.length()>MAX_ID_LENGTH?"":id.trim().toLowerCase(Locale.ROOT);}
    public List<String> slots(){return state.slots();}public String selected(){return state.selected();}
    public Snapshot snapshot(){return state;}public void restore(Snapshot next){state=Objects.requireNonNull(next);}
    public void replace(List<String> incoming,String selection,Predicate<String> allowed){
        List<String> next=new ArrayList<>(Collections.nCopies(SLOT_COUNT,""));Set<String> seen=new HashSet<>();
        // Entries past the twelfth are ignored. A dropped entry leaves its own slot empty rather
        // than shifting later ones, so ["a","A","b"] becomes "a", "", "b".
        for(int i=0;i<Math.min(SLOT_COUNT,incoming.size());i++){String id=normalize(incoming.get(i));if(!id.isEmpty()&&allowed.test(id)&&seen.add(id))next.set(i,id);}
        String id=normalize(selection);state=new Snapshot(next,!id.isEmpty()&&next.contains(id)?id:"");
    }
}
