// Stand-in for Minecraft's item registry: items are made on first use of their id, tools and armour with their real durability.
package net.minecraft.world.item;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Items {
    private static final Map<String, Item> REGISTRY = new ConcurrentHashMap<>();
    public static final Item AIR = byId("minecraft:air");

    private Items() {
    }

    /**
     * "stone" and "minecraft:stone" name the same item. Ids are lower case letters, digits and
     * _ - . / with an optional namespace; anything else is refused.
     */
    public static Item byId(String id) {
        String full = id.indexOf(':') >= 0 ? id : "minecraft:" + id;
        if (!full.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) throw new IllegalArgumentException("invalid item id: " + id);
        return REGISTRY.computeIfAbsent(full, key -> new Item(key, maxDamage(key.substring(key.indexOf(':') + 1))));
    }

    private static int maxDamage(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        for (String tool : new String[]{"_sword", "_pickaxe", "_axe", "_shovel", "_hoe"}) {
            if (n.endsWith(tool)) return toolDurability(n.substring(0, n.length() - tool.length()));
        }
        int[] armorBase = {11, 16, 15, 13};
        String[] armorPieces = {"_helmet", "_chestplate", "_leggings", "_boots"};
        for (int i = 0; i < armorPieces.length; i++) {
            if (n.endsWith(armorPieces[i])) return armorBase[i] * armorMultiplier(n.substring(0, n.length() - armorPieces[i].length()));
        }
        switch (n) {
            case "bow": return 384;
            case "crossbow": return 465;
            case "trident": return 250;
            case "shield": return 336;
            case "elytra": return 432;
            case "fishing_rod": return 64;
            case "flint_and_steel": return 64;
            case "shears": return 238;
            case "carrot_on_a_stick": return 25;
            case "warped_fungus_on_a_stick": return 100;
            case "brush": return 64;
            case "mace": return 500;
            default: return 0;
        }
    }

    private static int toolDurability(String material) {
        switch (material) {
            case "wooden": return 59;
            case "stone": return 131;
            case "golden": return 32;
            case "diamond": return 1561;
            case "netherite": return 2031;
            default: return 250; // iron, and any other material
        }
    }

    private static int armorMultiplier(String material) {
        switch (material) {
            case "leather": return 5;
            case "golden": return 7;
            case "turtle": return 25;
            case "diamond": return 33;
            case "netherite": return 37;
            default: return 15; // iron, chainmail and any other material
        }
    }
}
