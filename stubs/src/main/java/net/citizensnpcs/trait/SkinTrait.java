package net.citizensnpcs.trait;

/** Stand-in for Citizens' SkinTrait: keeps the name of the player whose skin the NPC wears. */
public class SkinTrait {
    private String skinName;

    public void setSkinName(String skinName, boolean forceUpdate) {
        this.skinName = skinName;
    }

    public String getSkinName() {
        return skinName;
    }
}
