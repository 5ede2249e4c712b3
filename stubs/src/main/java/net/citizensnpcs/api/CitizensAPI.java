package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

/** Stand-in for Citizens' static entry point: the registry of the enabled Citizens stand-in. */
public final class CitizensAPI {
    static NPCRegistry registry;

    private CitizensAPI() {
    }

    public static NPCRegistry getNPCRegistry() {
        return registry;
    }
}
