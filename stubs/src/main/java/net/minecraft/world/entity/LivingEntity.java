// Stand-in for Minecraft's living entity: health and armour.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
    private static final float MAX_HEALTH = 20f;

    private float health = MAX_HEALTH;
    private int armorValue;

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = health;
    }

    public float getMaxHealth() {
        return MAX_HEALTH;
    }

    /** Armour points from worn armour; the stand-in has no armour slots, so they are set from the console. */
    public int getArmorValue() {
        return armorValue;
    }

    public void setArmorValue(int armorValue) {
        this.armorValue = armorValue;
    }
}
