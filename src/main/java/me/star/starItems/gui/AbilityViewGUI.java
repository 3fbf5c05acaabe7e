package me.star.starItems.gui;

import java.util.ArrayList;
import java.util.List;

import me.star.starItems.StarItemsPlugin;
import me.star.starItems.models.Ability;
import me.star.starItems.models.ItemProfile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class AbilityViewGUI {

    public static final String TITLE_PREFIX = "§6[ItemAbilities] §f";

    /**
     * Max characters per lore line before a command gets wrapped.
     */
    private static final int CMD_WRAP_LEN = 45;

    /**
     * PDC key on each ability item that stores its set-command.
     * Created on the first call to {@link #open}.
     */
    public static NamespacedKey SET_CMD_KEY;

    /** Prevents instantiation — this class only provides static utility methods. */
    private AbilityViewGUI() {}

    /***
     * Opens the ability view GUI for the given player showing all abilities of the given type on the item profile.
     * @param player the player to open the GUI for
     * @param plugin the plugin instance used to create the persistent data key
     * @param profile the item profile containing the abilities to display
     * @param type the type of abilities to show (ACTIVE or PASSIVE)
     * @see ItemProfile for the model containing abilities
     * @see Ability for the ability model with type and other details
     */
    public static void open(Player player, StarItemsPlugin plugin, ItemProfile profile, Ability.Type type) {
        // Create the key lazily on first use.
        if (SET_CMD_KEY == null) {
            SET_CMD_KEY = new NamespacedKey(plugin, "gui_setcmd");
        }

        List<Ability> abilities = profile.getAbilities().stream()
                .filter(a -> a.getType() == type)
                .toList();

        // Rows for the abilities plus one spare row, capped at 6
        int rows = Math.min(6, Math.max(1, (int) Math.ceil((abilities.size() + 9.0) / 9.0)));
        int size = rows * 9;

        String title = TITLE_PREFIX + (type == Ability.Type.ACTIVE ? "Actives" : "Passives") + " §7(" + abilities.size() + ")";

        Inventory inv = Bukkit.createInventory(null, size, title);

        // Decorative gray glass panes fill all empty slots
        ItemStack glass = makeGlass();
        for (int i = 0; i < size; i++) {
            inv.setItem(i, glass);
        }

        String typeCmd = type == Ability.Type.ACTIVE ? "active" : "passive";
        Material icon = type == Ability.Type.ACTIVE ? Material.PAPER : Material.BOOK;

        for (int i = 0; i < Math.min(abilities.size(), size); i++) {
            inv.setItem(i, abilityItem(icon, i, abilities.get(i), typeCmd));
        }

        player.openInventory(inv);
    }

    // -------------------------------------------------------------------------
    // Item builder
    // -------------------------------------------------------------------------

    private static ItemStack abilityItem(Material icon, int index, Ability ability, String typeCmd) {
        ItemStack item = new ItemStack(icon);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;

        meta.displayName(
                Component.text("#" + index + " ", NamedTextColor.GOLD)
                        .decoration(TextDecoration.ITALIC, false)
                        .append(Component.text(ability.getRawTrigger(), NamedTextColor.YELLOW)
                                .decoration(TextDecoration.ITALIC, false))
        );

        List<Component> lore = new ArrayList<>();
        lore.add(loreEntry("Type",    ability.getType().name()));
        lore.add(loreEntry("Trigger", ability.getRawTrigger()));
        lore.add(loreEntry("Exec",    ability.getExecMode().name()));
        addWrappedCommand(lore, "Command", ability.getCommand());
        lore.add(loreEntry("Cooldown", ability.getCooldownMs() + " ms"));

        if (ability.getDelayMs() > 0) {
            lore.add(loreEntry("Delay", ability.getDelayMs() + " ms"));
        }
        if (ability.getCooldownId() != null) {
            lore.add(loreEntry("Shared CD id", ability.getCooldownId()));
        }
        if (ability.isVisualCooldown()) {
            lore.add(loreEntry("Visual CD", "true"));
        }
        if (ability.getCooldownMessage() != null && !ability.getCooldownMessage().isEmpty()) {
            lore.add(loreEntry("CD Msg", ability.getCooldownMessage() + " §8(" + ability.getCooldownMsgType().name().toLowerCase() + ")"));
        }
        if (ability.getType() == Ability.Type.PASSIVE && ability.getSlotFilter() != Ability.SlotFilter.ANY) {
            lore.add(loreEntry("Slot", ability.getSlotFilter().name().toLowerCase()));
        }

        lore.add(Component.empty());
        lore.add(Component.text("  ▶ Right-click to pre-fill set command", NamedTextColor.AQUA)
                .decoration(TextDecoration.ITALIC, false));

        meta.lore(lore);

        // Store the pre-fillable set command in PDC
        if (SET_CMD_KEY != null) {
            String modePrefix = switch (ability.getExecMode()) {
                case CONSOLE -> "console/";
                case ASOP   -> "asop/";
                case PLAYER  -> "";
            };
            String setCmd = "/" + typeCmd + " set " + index + " " + modePrefix + ability.getCommand();
            meta.getPersistentDataContainer().set(SET_CMD_KEY, PersistentDataType.STRING, setCmd);
        }

        item.setItemMeta(meta);
        return item;
    }

    /**
     * Adds a labelled command value to the lore, wrapping it across multiple
     * lines if it exceeds {@link #CMD_WRAP_LEN} characters.
     */
    private static void addWrappedCommand(List<Component> lore, String key, String value) {
        String prefix       = "  " + key + ": ";
        String continuation = "  " + " ".repeat(key.length() + 2);

        if (value.length() <= CMD_WRAP_LEN) {
            lore.add(loreEntry(key, value));
            return;
        }

        // First line, with '…' marking that the command continues
        int pos = CMD_WRAP_LEN;
        String firstChunk = value.substring(0, pos);
        lore.add(
                Component.text(prefix, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false)
                        .append(Component.text(firstChunk + "…", NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false))
        );

        // Continuation lines
        while (pos < value.length()) {
            int end = Math.min(pos + CMD_WRAP_LEN, value.length());
            String chunk = value.substring(pos, end);
            boolean hasMore = end < value.length();
            lore.add(
                    Component.text(continuation, NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false)
                            .append(Component.text(hasMore ? chunk + "…" : chunk, NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false))
            );
            pos = end;
        }
    }

    private static Component loreEntry(String key, String value) {
        return Component.text("  " + key + ": ", NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false)
                .append(Component.text(value, NamedTextColor.WHITE).decoration(TextDecoration.ITALIC, false));
    }

    private static ItemStack makeGlass() {
        ItemStack glass = new ItemStack(Material.GRAY_STAINED_GLASS_PANE);
        ItemMeta meta = glass.getItemMeta();
        if (meta != null) {
            meta.displayName(Component.text(" ").decoration(TextDecoration.ITALIC, false));
            glass.setItemMeta(meta);
        }
        return glass;
    }
}
