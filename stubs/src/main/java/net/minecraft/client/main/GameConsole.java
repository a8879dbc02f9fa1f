// Stand-in for the player at the game: commands on standard input, like the game's /tp and /give, that drive the game.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import com.terraformersmc.modmenu.ModMenu;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * One command a line, each run on the game thread and answered "[Game] ok <line>" or
 * "[Game] error <reason>":
 * tp x y z, turn yaw, give slot item count [damage], select slot, player health food armor air,
 * modmenu, buttons, press label, quit.
 */
public final class GameConsole {
    private static final String MOD_ID = "dualscreenhud";

    private final Minecraft minecraft;

    private GameConsole(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Reads standard input on a daemon thread until it ends. */
    public static void start(Minecraft minecraft) {
        GameConsole console = new GameConsole(minecraft);
        Thread thread = new Thread(console::read, "Game console");
        thread.setDaemon(true);
        thread.start();
    }

    private void read() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String command = line.trim();
                if (!command.isEmpty()) minecraft.execute(() -> run(command));
            }
        } catch (IOException e) {
            System.out.println("[Game] error console input: " + e.getMessage());
        }
    }

    private void run(String command) {
        try {
            execute(command);
            System.out.println("[Game] ok " + command);
        } catch (CommandException e) {
            System.out.println("[Game] error " + e.getMessage());
        } catch (RuntimeException e) {
            System.out.println("[Game] error " + e);
        }
        if (command.equals("quit")) minecraft.stop();
    }

    private void execute(String command) throws CommandException {
        String[] words = command.split("\\s+");
        switch (words[0]) {
            case "tp" -> {
                arguments(words, 4, 4, "tp <x> <y> <z>");
                minecraft.player.setPos(decimal(words[1]), decimal(words[2]), decimal(words[3]));
            }
            case "turn" -> {
                arguments(words, 2, 2, "turn <yaw>");
                minecraft.player.setYRot((float) decimal(words[1]));
            }
            case "give" -> {
                arguments(words, 4, 5, "give <slot 0-8> <item id> <count> [damage]");
                give(hotbarSlot(words[1]), words[2], integer(words[3]), words.length > 4 ? integer(words[4]) : 0);
            }
            case "select" -> {
                arguments(words, 2, 2, "select <slot 0-8>");
                minecraft.player.getInventory().setSelectedSlot(hotbarSlot(words[1]));
            }
            case "player" -> {
                arguments(words, 5, 5, "player <health 0-20> <food 0-20> <armor 0-20> <air 0-300>");
                int health = inRange(words[1], 20, "health"), food = inRange(words[2], 20, "food");
                int armor = inRange(words[3], 20, "armor"), air = inRange(words[4], 300, "air");
                minecraft.player.setHealth(health);
                minecraft.player.getFoodData().setFoodLevel(food);
                minecraft.player.setArmorValue(armor);
                minecraft.player.setAirSupply(air);
            }
            case "modmenu" -> {
                arguments(words, 1, 1, "modmenu");
                if (!ModMenu.openConfigScreen(MOD_ID)) throw new CommandException("no config screen for " + MOD_ID);
            }
            case "buttons" -> {
                arguments(words, 1, 1, "buttons");
                if (minecraft.screen != null) {
                    for (AbstractWidget widget : minecraft.screen.children()) {
                        System.out.println("[Game] button " + widget.getMessage().getString());
                    }
                }
            }
            case "press" -> {
                if (words.length < 2) throw new CommandException("usage: press <label>");
                press(command.substring("press".length()).trim());
            }
            case "quit" -> arguments(words, 1, 1, "quit");
            default -> throw new CommandException("unknown command: " + words[0]);
        }
    }

    private void give(int slot, String id, int count, int damage) throws CommandException {
        Item item;
        try {
            item = Items.byId(id);
        } catch (IllegalArgumentException e) {
            throw new CommandException(e.getMessage());
        }
        Inventory inventory = minecraft.player.getInventory();
        if (item == Items.AIR) {
            inventory.setItem(slot, ItemStack.EMPTY);
            return;
        }
        if (count < 1 || count > 99) throw new CommandException("count must be 1-99: " + count);
        if (damage < 0 || damage > item.getMaxDamage()) {
            throw new CommandException(item.getMaxDamage() == 0
                    ? item + " takes no damage"
                    : "damage must be 0-" + item.getMaxDamage() + " for " + item + ": " + damage);
        }
        ItemStack stack = new ItemStack(item, count);
        stack.setDamageValue(damage);
        // Sets the slot outright, replacing its stack, whereas the game's /give adds the items to
        // the inventory.
        inventory.setItem(slot, stack);
    }

    private void press(String label) throws CommandException {
        if (minecraft.screen == null) throw new CommandException("no screen open");
        for (AbstractWidget widget : minecraft.screen.children()) {
            if (widget instanceof Button button && widget.getMessage().getString().equals(label)) {
                button.onPress();
                return;
            }
        }
        throw new CommandException("no button " + label);
    }

    private static void arguments(String[] words, int min, int max, String usage) throws CommandException {
        if (words.length < min || words.length > max) throw new CommandException("usage: " + usage);
    }

    private static int hotbarSlot(String text) throws CommandException {
        int slot = integer(text);
        if (!Inventory.isHotbarSlot(slot)) throw new CommandException("slot must be 0-8: " + text);
        return slot;
    }

    private static int inRange(String text, int max, String name) throws CommandException {
        int value = integer(text);
        if (value < 0 || value > max) throw new CommandException(name + " must be 0-" + max + ": " + text);
        return value;
    }

    private static int integer(String text) throws CommandException {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            throw new CommandException("not a whole number: " + text);
        }
    }

    private static double decimal(String text) throws CommandException {
        try {
            double value = Double.parseDouble(text);
            if (!Double.isFinite(value)) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException e) {
            throw new CommandException("not a number: " + text);
        }
    }

    private static final class CommandException extends Exception {
        CommandException(String message) {
            super(message);
        }
    }
}
