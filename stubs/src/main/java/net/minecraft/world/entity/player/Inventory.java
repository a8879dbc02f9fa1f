// Stand-in for Minecraft's player inventory: 36 slots, the first nine the hotbar, and the selected hotbar slot.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;

    private final ItemStack[] items = new ItemStack[INVENTORY_SIZE];
    private int selected;

    public Inventory() {
        Arrays.fill(items, ItemStack.EMPTY);
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < items.length ? items[slot] : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        if (slot < 0 || slot >= items.length) throw new IllegalArgumentException("Invalid slot " + slot);
        items[slot] = stack == null ? ItemStack.EMPTY : stack;
    }

    public int getSelectedSlot() {
        return selected;
    }

    /** A change of slot is printed as "[Game] slot n". */
    public void setSelectedSlot(int slot) {
        if (!isHotbarSlot(slot)) throw new IllegalArgumentException("Invalid selected slot");
        if (slot == selected) return;
        selected = slot;
        System.out.println("[Game] slot " + slot);
    }
}
