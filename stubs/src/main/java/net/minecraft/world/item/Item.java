// Stand-in for Minecraft's item type: its id and how much damage it takes before it breaks.
package net.minecraft.world.item;

public class Item {
    private final String id;
    private final int maxDamage;

    public Item(String id, int maxDamage) {
        this.id = id;
        this.maxDamage = maxDamage;
    }

    /** 0 for items that take no damage. */
    public int getMaxDamage() {
        return maxDamage;
    }

    @Override
    public String toString() {
        return id;
    }
}
