// Stand-in for Minecraft's living entity: health and armour.
package net.minecraft.world.entity;

public abstract class LivingEntity extends Entity {
    private static final float MAX_HEALTH = 20f;

    private float health = MAX_HEALTH;

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return MAX_HEALTH;
    }

    /** Armour points from worn armour; the stand-in has no armour slots, so none is worn. */
    public int getArmorValue() {
        return 0;
    }
}
