// Stand-in for Minecraft's item stack: an item, how many, and how damaged.
package net.minecraft.world.item;

/**
 * Stack count is fixed once built and damage is its only other data, unlike the game's mutable,
 * component-carrying stack.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final int count;
    private int damage;

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public boolean isEmpty() {
        return this == EMPTY || item == Items.AIR || count <= 0;
    }

    public int getDamageValue() {
        return damage;
    }

    /** Clamped to 0..max damage, as the game does. */
    public void setDamageValue(int damage) {
        this.damage = Math.max(0, Math.min(item.getMaxDamage(), damage));
    }

    public int getMaxDamage() {
        return item.getMaxDamage();
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        return copy;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
