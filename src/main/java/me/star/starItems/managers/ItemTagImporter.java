package me.star.starItems.managers;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import me.star.starItems.models.Ability;

import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * <p>Reads the ItemTag PDC action format from items and converts
 * the entries to {@link Ability} objects.
 *
 * <p>Stored format:
 * <ul>
 *   <li>Key: {@code itemtag:actions}</li>
 *   <li>Format: {@code command_type%%:%%cmd} (entries separated by {@code %%;%%})</li>
 *   <li>Delayed: {@code delay%%:%%N type cmd} where N is a decimal number of seconds,
 *       followed by the actual command type and command, separated by whitespace.</li>
 * </ul>
 *
 * <p>Supported command types → {@link Ability} mapping:
 * <ul>
 *   <li>{@code command}     → ON_RIGHT_CLICK, PLAYER mode</li>
 *   <li>{@code commandasop} → ON_RIGHT_CLICK, ASOP mode</li>
 *   <li>{@code console}     → ON_RIGHT_CLICK, CONSOLE mode</li>
 *   <li>{@code consolecmd}  → ON_RIGHT_CLICK, CONSOLE mode  (alias)</li>
 *   <li>{@code console_command} → ON_RIGHT_CLICK, CONSOLE mode</li>
 *   <li>{@code delay}       → applies the given delay to the action in the same entry</li>
 *   <li>any other type      → ignored</li>
 * </ul>
 */
public class ItemTagImporter {

    private static final String NAMESPACE = "itemtag";
    private static final String KEY = "actions";
    private static final String SEP = "%%%%";

    private final Logger log;

    private NamespacedKey cachedKey;

    public ItemTagImporter(Logger log) {
        this.log = log;
    }

    /**
     * Returns ItemTag abilities found in the PDC of this item.
     * Returns an empty list if the item carries no ItemTag actions.
     */
    public List<Ability> importFromItem(ItemStack item) {
        List<Ability> result = new ArrayList<>();

        if (item == null || item.getType().isAir() || !item.hasItemMeta()) return result;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return result;

        PersistentDataContainer pdc = meta.getPersistentDataContainer();

        NamespacedKey nk = getKey();
        if (nk == null) return result;

        if (!pdc.has(nk, PersistentDataType.STRING)) return result;
        String raw = pdc.get(nk, PersistentDataType.STRING);
        if (raw == null || raw.isBlank()) return result;

        parseRaw(raw, result);
        return result;
    }

    // ── Parsing ───────────────────────────────────────────────────────────────

    private void parseRaw(String raw, List<Ability> out) {
        String[] pairs = raw.split("%%;%%", -1);

        for (String pairStr : pairs) {
            if (pairStr.isBlank()) continue;

            // Each entry is: key%%:%%value
            String[] kv = pairStr.split("%%:%%", 2);
            if (kv.length < 2) continue;

            String type = kv[0].trim().toLowerCase();
            String value = kv[1].trim();
            long delayMs = 0;

            if (type.equals("delay")) {
                // Value: "<seconds> <type> <command>"
                String[] parts = value.split("\\s+", 3);
                if (parts.length < 3) continue; // malformed — skip
                double sec;
                try {
                    sec = Double.parseDouble(parts[0]);
                } catch (NumberFormatException e) {
                    continue;
                }
                delayMs = Math.round(sec * 1000);
                type = parts[1].trim().toLowerCase();
                value = parts[2].trim();
            }

            // Remove -pin prefix if present
            String cmd = value;
            if (cmd.startsWith("-pin")) {
                int sp = cmd.indexOf(' ');
                if (sp < 0) continue;
                cmd = cmd.substring(sp + 1).trim();
            }

            // Map type to ExecMode
            Ability.ExecMode execMode = switch (type) {
                case "command"                      -> Ability.ExecMode.PLAYER;
                case "commandasop"                  -> Ability.ExecMode.ASOP;
                case "console", "consolecmd",
                     "console_command"              -> Ability.ExecMode.CONSOLE;
                default                             -> null;
            };

            if (execMode == null) continue;  // unsupported action type — skip silently

            // Skip empty commands
            if (cmd.isBlank()) continue;

            try {
                Ability ability = new Ability(
                        Ability.ActiveTrigger.ON_RIGHT_CLICK,
                        execMode, cmd, 0L, "on_right_click"
                );
                ability.setDelayMs(delayMs);
                out.add(ability);
            } catch (Exception e) {
                log.warning("[ItemTagImporter] Failed to build ability for cmd='"
                        + cmd + "': " + e.getMessage());
            }
        }
    }

    // ── Key singleton ─────────────────────────────────────────────────────────

    private NamespacedKey getKey() {
        if (cachedKey == null) {
            try {
                cachedKey = NamespacedKey.fromString(NAMESPACE + ":" + KEY);
            } catch (Exception e) {
                log.warning("[ItemTagImporter] Invalid NamespacedKey: " + NAMESPACE + ":" + KEY);
            }
        }
        return cachedKey;
    }
}
