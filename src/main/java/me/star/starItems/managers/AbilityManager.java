package me.star.starItems.managers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import me.star.starItems.StarItemsPlugin;
import me.star.starItems.models.Ability;
import me.star.starItems.models.ItemProfile;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

public class AbilityManager {

    private static final String NBT_KEY = "itemabilities_id";

    private final StarItemsPlugin plugin;
    private final Logger log;
    private final NamespacedKey nbtKey;

    private final Map<String, ItemProfile> profiles = new HashMap<>();

    private File dataFile;
    private YamlConfiguration dataConfig;

    public AbilityManager(StarItemsPlugin plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        this.nbtKey = new NamespacedKey(plugin, NBT_KEY);
        load();
    }

    // =====================================================================
    // NBT Identity
    // =====================================================================

    public String getOrCreateItemKey(ItemStack item) {
        if (item == null || item.getType().isAir()) return null;
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return null;
        PersistentDataContainer pdc = meta.getPersistentDataContainer();
        if (pdc.has(nbtKey, PersistentDataType.STRING))
            return pdc.get(nbtKey, PersistentDataType.STRING);
        String newKey = UUID.randomUUID().toString();
        pdc.set(nbtKey, PersistentDataType.STRING, newKey);
        item.setItemMeta(meta);
        return newKey;
    }

    public String getItemKey(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return null;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        return pdc.has(nbtKey, PersistentDataType.STRING)
                ? pdc.get(nbtKey, PersistentDataType.STRING) : null;
    }

    public void removeItemKey(ItemStack item) {
        if (item == null || !item.hasItemMeta()) return;
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().remove(nbtKey);
        item.setItemMeta(meta);
    }

    // =====================================================================
    // Profile access
    // =====================================================================

    public ItemProfile getProfile(ItemStack item) {
        String key = getItemKey(item);
        if (key == null) return null;
        return profiles.get(key);
    }

    public ItemProfile getOrCreateProfile(ItemStack item) {
        String key = getOrCreateItemKey(item);
        if (key == null) return null;
        return profiles.computeIfAbsent(key, ItemProfile::new);
    }

    // =====================================================================
    // Trigger parsing
    // =====================================================================

    public Ability parseAbility(Ability.Type type, String triggerStr, String commandStr, long cooldownMs)
            throws IllegalArgumentException {

        // Parse execMode prefix from command string
        Ability.ExecMode execMode = Ability.ExecMode.PLAYER;
        String cmd = commandStr;
        if (commandStr.startsWith("console/")) {
            execMode = Ability.ExecMode.CONSOLE;
            cmd = commandStr.substring("console/".length());
        } else if (commandStr.startsWith("asop/")) {
            execMode = Ability.ExecMode.ASOP;
            cmd = commandStr.substring("asop/".length());
        }

        String tLower = triggerStr.toLowerCase(Locale.ROOT);

        if (type == Ability.Type.ACTIVE) {
            Ability.ActiveTrigger at = switch (tLower) {
                case "on_right_click", "right_click"             -> Ability.ActiveTrigger.ON_RIGHT_CLICK;
                case "on_left_click",  "left_click"              -> Ability.ActiveTrigger.ON_LEFT_CLICK;
                case "on_sneak_right_click", "sneak_right_click" -> Ability.ActiveTrigger.ON_SNEAK_RIGHT_CLICK;
                case "on_sneak_left_click",  "sneak_left_click"  -> Ability.ActiveTrigger.ON_SNEAK_LEFT_CLICK;
                default -> throw new IllegalArgumentException("Unknown active trigger: " + triggerStr
                        + ". Valid: on_right_click, on_left_click, on_sneak_right_click, on_sneak_left_click");
            };
            return new Ability(at, execMode, cmd, cooldownMs, triggerStr);

        } else {
            // on_block_break_[filter] — filter is optional and can itself be underscore-separated
            if (tLower.equals("on_block_break") || tLower.startsWith("on_block_break_")) {
                Ability ability = new Ability(Ability.PassiveTrigger.ON_BLOCK_BREAK, 0,
                        execMode, cmd, cooldownMs, triggerStr);
                if (tLower.startsWith("on_block_break_")) {
                    String filter = tLower.substring("on_block_break_".length());
                    ability.setBlockFilter(filter.isEmpty() ? null : filter);
                }
                return ability;
            }

            // Health-based parametric triggers: when_health_below_X, etc.
            if (tLower.startsWith("when_health_below_") || tLower.startsWith("when_health_above_")
                    || tLower.startsWith("reach_health_below_") || tLower.startsWith("reach_health_above_")) {
                int lastUnderscore = tLower.lastIndexOf('_');
                String prefix = tLower.substring(0, lastUnderscore);
                String numPart = tLower.substring(lastUnderscore + 1);
                double threshold;
                try { threshold = Double.parseDouble(numPart); }
                catch (NumberFormatException e) { throw new IllegalArgumentException("Invalid health threshold in: " + triggerStr + " (use 0.0–1.0)"); }
                if (threshold <= 0 || threshold > 1)
                    throw new IllegalArgumentException("Health threshold must be 0.0–1.0, got: " + threshold);
                Ability.PassiveTrigger pt = switch (prefix) {
                    case "when_health_below"  -> Ability.PassiveTrigger.WHEN_HEALTH_BELOW;
                    case "when_health_above"  -> Ability.PassiveTrigger.WHEN_HEALTH_ABOVE;
                    case "reach_health_below" -> Ability.PassiveTrigger.REACH_HEALTH_BELOW;
                    case "reach_health_above" -> Ability.PassiveTrigger.REACH_HEALTH_ABOVE;
                    default -> throw new IllegalArgumentException("Unknown health trigger prefix: " + prefix);
                };
                return new Ability(pt, threshold, execMode, cmd, cooldownMs, triggerStr);
            }

            // on_damage_dealt and on_damage_dealt_[filter]
            if (tLower.equals("on_damage_dealt") || tLower.equals("damage_dealt")
                    || tLower.startsWith("on_damage_dealt_") || tLower.startsWith("damage_dealt_")) {
                Ability ability = new Ability(Ability.PassiveTrigger.ON_DAMAGE_DEALT, 0,
                        execMode, cmd, cooldownMs, triggerStr);
                String suffix = null;
                if (tLower.startsWith("on_damage_dealt_"))   suffix = tLower.substring("on_damage_dealt_".length());
                else if (tLower.startsWith("damage_dealt_")) suffix = tLower.substring("damage_dealt_".length());
                if (suffix != null && !suffix.equals("enemy") && !suffix.equals("self") && !suffix.isBlank())
                    ability.setDamageFilter(suffix);
                return ability;
            }

            Ability.PassiveTrigger pt = switch (tLower) {
                case "on_damage_taken", "damage_taken" -> Ability.PassiveTrigger.ON_DAMAGE_TAKEN;
                case "on_kill", "kill"                 -> Ability.PassiveTrigger.ON_KILL;
                case "on_move", "move"                 -> Ability.PassiveTrigger.ON_MOVE;
                case "on_sneak", "sneak"               -> Ability.PassiveTrigger.ON_SNEAK;
                case "on_sneak_hold", "sneak_hold"     -> Ability.PassiveTrigger.ON_SNEAK_HOLD;
                case "on_blocking", "blocking"         -> Ability.PassiveTrigger.ON_BLOCKING;
                default -> throw new IllegalArgumentException("Unknown passive trigger: " + triggerStr
                        + ". Valid: when_health_below_X, when_health_above_X, reach_health_below_X, "
                        + "reach_health_above_X, on_damage_taken, on_damage_dealt[_melee|_projectile"
                        + "|_arrow|_trident|_explosion|_magic|_fire], on_kill, on_move, on_sneak, "
                        + "on_blocking, on_block_break[_ores|_wood|_stone|_MATERIAL]");
            };
            return new Ability(pt, 0, execMode, cmd, cooldownMs, triggerStr);
        }
    }

    // =====================================================================
    // Export / Import — Base64 clipboard format
    // Each record: type␁rawTrigger␁execMode␁command␁cooldownMs␁visualCooldown
    //              ␁cooldownMessage␁cooldownMsgType␁slotFilter␁cooldownId
    //              ␁delayMs␁probability␁sharedProb␁blockFilter␁damageFilter
    // Fields separated by \u0001, records separated by \u0002, payload base64-encoded.
    // =====================================================================

    private static final String FIELD_SEP  = "\u0001";
    private static final String RECORD_SEP = "\u0002";

    /**
     * Serialises a list of abilities into a compact Base64 string.
     */
    public String exportAbilities(List<Ability> abilities) {
        StringBuilder sb = new StringBuilder();
        for (Ability a : abilities) {
            if (sb.length() > 0) sb.append(RECORD_SEP);
            sb.append(String.join(FIELD_SEP,
                a.getType().name(),
                nz(a.getRawTrigger()),
                a.getExecMode().name(),
                nz(a.getCommand()),
                String.valueOf(a.getCooldownMs()),
                String.valueOf(a.isVisualCooldown()),
                nz(a.getCooldownMessage()),
                a.getCooldownMsgType().name(),
                a.getSlotFilter().name(),
                nz(a.getCooldownId()),
                String.valueOf(a.getDelayMs()),
                String.valueOf(a.getProbability()),
                String.valueOf(a.isSharedProb()),
                nz(a.getBlockFilter()),
                nz(a.getDamageFilter())
            ));
        }
        return Base64.getEncoder().encodeToString(sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reconstructs a list of abilities from a Base64 string produced by {@link #exportAbilities}.
     * Records with too few fields are skipped; records with an invalid trigger are skipped with a warning.
     */
    public List<Ability> importAbilities(String code) {
        List<Ability> out = new ArrayList<>();
        String raw = new String(Base64.getDecoder().decode(code), StandardCharsets.UTF_8);
        if (raw.isBlank()) return out;
        for (String rec : raw.split(RECORD_SEP, -1)) {
            if (rec.isBlank()) continue;
            String[] f = rec.split(FIELD_SEP, -1);
            if (f.length < 15) continue;
            Ability.Type type        = Ability.Type.valueOf(f[0]);
            String rawTrigger        = f[1];
            Ability.ExecMode exec    = Ability.ExecMode.valueOf(f[2]);
            String command           = f[3];
            long cooldownMs          = Long.parseLong(f[4]);
            String cmdWithPrefix = exec == Ability.ExecMode.CONSOLE ? "console/" + command
                                 : exec == Ability.ExecMode.ASOP    ? "asop/"    + command
                                 : command;
            Ability ability;
            try {
                ability = parseAbility(type, rawTrigger, cmdWithPrefix, cooldownMs);
            } catch (IllegalArgumentException e) {
                log.warning("[Import] Skipping bad record: " + e.getMessage());
                continue;
            }
            ability.setVisualCooldown(Boolean.parseBoolean(f[5]));
            ability.setCooldownMessage(f[6].isEmpty() ? null : f[6]);
            try { ability.setCooldownMsgType(Ability.MsgType.valueOf(f[7])); } catch (Exception ignored) {}
            try { ability.setSlotFilter(Ability.SlotFilter.valueOf(f[8])); }  catch (Exception ignored) {}
            ability.setCooldownId(f[9].isEmpty() ? null : f[9]);
            ability.setDelayMs(Long.parseLong(f[10]));
            ability.setProbability(Double.parseDouble(f[11]));
            ability.setSharedProb(Boolean.parseBoolean(f[12]));
            ability.setBlockFilter(f[13].isEmpty() ? null : f[13]);
            ability.setDamageFilter(f[14].isEmpty() ? null : f[14]);
            out.add(ability);
        }
        return out;
    }

    private String nz(String s) { return s == null ? "" : s; }

    // =====================================================================
    // Persistence
    // =====================================================================

    private void load() {
        dataFile = new File(plugin.getDataFolder(), "abilities.yml");
        if (!dataFile.exists()) { plugin.getDataFolder().mkdirs(); try { dataFile.createNewFile(); } catch (IOException e) { log.warning("Cannot create abilities.yml"); } }
        dataConfig = YamlConfiguration.loadConfiguration(dataFile);
        deserialize();
    }

    public void save() {
        dataConfig = new YamlConfiguration();
        serialize();
        try { dataConfig.save(dataFile); } catch (IOException e) { log.severe("Failed to save abilities.yml: " + e.getMessage()); }
    }

    private void serialize() {
        for (Map.Entry<String, ItemProfile> entry : profiles.entrySet()) {
            String key = entry.getKey();
            ItemProfile profile = entry.getValue();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Ability a : profile.getAbilities()) {
                Map<String, Object> map = new LinkedHashMap<>();
                map.put("type",           a.getType().name());
                map.put("trigger",        a.getRawTrigger());
                map.put("execMode",       a.getExecMode().name());
                map.put("command",        a.getCommand());
                map.put("cooldownMs",     a.getCooldownMs());
                map.put("visualCooldown", a.isVisualCooldown());
                map.put("cooldownMessage",   a.getCooldownMessage()   != null ? a.getCooldownMessage()   : "");
                map.put("cooldownMsgType",   a.getCooldownMsgType().name());
                map.put("slotFilter",        a.getSlotFilter().name());
                map.put("cooldownId",        a.getCooldownId()        != null ? a.getCooldownId()        : "");
                map.put("delayMs",           a.getDelayMs());
                map.put("probability",       a.getProbability());
                map.put("sharedProb",        a.isSharedProb());
                map.put("blockFilter",       a.getBlockFilter()       != null ? a.getBlockFilter()       : "");
                map.put("damageFilter",      a.getDamageFilter()      != null ? a.getDamageFilter()      : "");
                list.add(map);
            }
            dataConfig.set("items." + key + ".abilities", list);
        }
    }

    @SuppressWarnings("unchecked")
    private void deserialize() {
        ConfigurationSection items = dataConfig.getConfigurationSection("items");
        if (items == null) return;
        for (String key : items.getKeys(false)) {
            ItemProfile profile = new ItemProfile(key);
            List<?> rawList = dataConfig.getList("items." + key + ".abilities");
            if (rawList == null) continue;
            for (Object obj : rawList) {
                if (!(obj instanceof Map<?, ?> rawMap)) continue;
                Map<String, Object> map = (Map<String, Object>) rawMap;
                try {
                    Ability.Type type = Ability.Type.valueOf((String) map.get("type"));
                    String trigger    = (String) map.get("trigger");
                    Ability.ExecMode execMode = Ability.ExecMode.valueOf((String) map.get("execMode"));
                    String command    = (String) map.get("command");
                    long cooldownMs   = ((Number) map.get("cooldownMs")).longValue();
                    String cmdWithPrefix = execMode == Ability.ExecMode.CONSOLE ? "console/" + command
                                        : execMode == Ability.ExecMode.ASOP    ? "asop/"    + command
                                        : command;
                    Ability ability = parseAbility(type, trigger, cmdWithPrefix, cooldownMs);
                    if (map.containsKey("visualCooldown"))
                        ability.setVisualCooldown(Boolean.TRUE.equals(map.get("visualCooldown")));
                    if (map.containsKey("cooldownMessage")) {
                        String msg = (String) map.get("cooldownMessage");
                        ability.setCooldownMessage(msg.isEmpty() ? null : msg);
                    }
                    if (map.containsKey("cooldownMsgType")) {
                        try { ability.setCooldownMsgType(Ability.MsgType.valueOf((String) map.get("cooldownMsgType"))); }
                        catch (IllegalArgumentException ignored) {}
                    }
                    if (map.containsKey("slotFilter")) {
                        try { ability.setSlotFilter(Ability.SlotFilter.valueOf((String) map.get("slotFilter"))); }
                        catch (IllegalArgumentException ignored) {}
                    }
                    if (map.containsKey("cooldownId")) {
                        String cdId = (String) map.get("cooldownId");
                        ability.setCooldownId(cdId.isEmpty() ? null : cdId);
                    }
                    if (map.containsKey("delayMs"))
                        try { ability.setDelayMs(((Number) map.get("delayMs")).longValue()); } catch (Exception ignored) {}
                    if (map.containsKey("probability"))
                        ability.setProbability(((Number) map.get("probability")).doubleValue());
                    if (map.containsKey("sharedProb"))
                        ability.setSharedProb(Boolean.TRUE.equals(map.get("sharedProb")));
                    if (map.containsKey("blockFilter")) {
                        String bf = (String) map.get("blockFilter");
                        ability.setBlockFilter(bf.isEmpty() ? null : bf);
                    }
                    if (map.containsKey("damageFilter")) {
                        String df = (String) map.get("damageFilter");
                        ability.setDamageFilter(df.isEmpty() ? null : df);
                    }
                    profile.addAbility(ability);
                } catch (Exception e) {
                    log.warning("Skipping corrupt ability for item " + key + ": " + e.getMessage());
                }
            }
            if (!profile.getAbilities().isEmpty()) profiles.put(key, profile);
        }
    }
}
