package net.citizensnpcs.api.npc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;

/**
 * Stand-in for Citizens' NPCRegistry: every NPC made and not destroyed. An NPC's body stays its
 * own after it dies, until the NPC is destroyed.
 */
public class NPCRegistry implements Iterable<NPC> {
    private final List<NPC> npcs = new ArrayList<>();

    public NPC createNPC(EntityType type, String name) {
        NPC npc = new NPC(this, name);
        npcs.add(npc);
        return npc;
    }

    public boolean isNPC(Entity entity) {
        return getNPC(entity) != null;
    }

    public NPC getNPC(Entity entity) {
        return npcs.stream().filter(npc -> npc.body == entity).findFirst().orElse(null);
    }

    void remove(NPC npc) {
        npcs.remove(npc);
    }

    /** Walks a copy, so an NPC may be destroyed inside the loop. */
    @Override
    public Iterator<NPC> iterator() {
        return new ArrayList<>(npcs).iterator();
    }
}
