/*
 * Stand-in for the Paper server, which can't be had here. It loads a plugin jar by its
 * plugin.yml as Paper would, enables it, and turns console lines into players' commands and
 * events, on one main thread. It prints what players and the console receive, command lines that
 * reach no plugin, item cooldowns, inventories opened and closed, and whether inventory clicks
 * were cancelled. Its folder is the working directory: the plugin's data lies in plugins/NAME/.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.AbstractArrow;
import org.bukkit.entity.Entity;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Trident;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.entity.EntityRegainHealthEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class StandInServer {

    private static final String LINES = "join NAME | quit NAME | give NAME MATERIAL [hand|offhand|head|chest|legs|feet]"
            + " | wear NAME hand|offhand|head|chest|legs|feet | tag NAME namespace:key TEXT... | NAME /command args... | console command args..."
            + " | click NAME right|left | sneak NAME on|off | move NAME X Z | shield NAME on|off"
            + " | damage NAME AMOUNT [CAUSE] | heal NAME AMOUNT | attack NAME TARGET AMOUNT [melee|arrow|trident|CAUSE]"
            + " | break NAME MATERIAL | inv NAME SLOT right|left | drag NAME | tick [N] | reload | stop";

    private static final Map<String, EquipmentSlot> SLOTS = Map.of("hand", EquipmentSlot.HAND,
            "offhand", EquipmentSlot.OFF_HAND, "head", EquipmentSlot.HEAD, "chest", EquipmentSlot.CHEST,
            "legs", EquipmentSlot.LEGS, "feet", EquipmentSlot.FEET);

    private static StandInServer current;

    public final BukkitScheduler scheduler = new BukkitScheduler();
    public final PluginManager pluginManager = new PluginManager();
    public final ConsoleCommandSender console = new ConsoleCommandSender();
    /** Online players by name in lower case. */
    public final Map<String, Player> players = new LinkedHashMap<>();

    private final File jar;
    private final File folder;
    private final PrintStream out;
    private final World world = new World("world");
    private URLClassLoader loader;
    private JavaPlugin plugin;
    private Map<String, PluginCommand> commands = Map.of();

    public StandInServer(File jar, File folder, PrintStream out) {
        this.jar = jar;
        this.folder = folder;
        this.out = out;
        current = this;
    }

    public static StandInServer current() { return current; }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar paper-api-standin-1.0-server.jar <plugin jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File(args[0]), new File("."), System.out);
        server.load();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (!server.handle(line)) return;
        }
        server.handle("stop");
    }

    /** Loads the jar in a class loader of its own, makes its commands and enables it. */
    public void load() throws Exception {
        loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, StandInServer.class.getClassLoader());
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getDeclaredConstructor().newInstance();
        commands = new HashMap<>();
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            // Only the command labels are read. Aliases declared in plugin.yml are not registered
            // here, unlike Paper, which makes each alias run the same command.
            for (Object label : declared.keySet()) commands.put(label.toString().toLowerCase(), new PluginCommand(label.toString()));
        }
        plugin.init(name, new File(folder, "plugins/" + name), commands);
        plugin.onEnable();
        print("Enabled " + name + " " + yml.get("version"));
    }

    private void disable() throws Exception {
        pluginManager.disablePlugin(plugin);
        commands = Map.of();
        loader.close();
        print("Disabled " + plugin.getName());
    }

    /** Does one console line; false once the server has stopped. */
    public boolean handle(String line) throws Exception {
        String[] a = line.trim().split("\\s+");
        try {
            switch (a[0].toLowerCase()) {
                case "" -> {}
                case "stop" -> { disable(); return false; }
                case "reload" -> { disable(); load(); }
                case "join" -> {
                    // Joining calls no event in this stub, unlike Paper, which calls
                    // PlayerJoinEvent for each player who joins; every player here starts at the
                    // same spot in the one world.
                    players.put(a[1].toLowerCase(), new Player(a[1], new Location(world, 0.5, 64, 0.5)));
                    print(a[1] + " joined");
                }
                case "quit" -> {
                    pluginManager.callEvent(new PlayerQuitEvent(player(a[1])));
                    print(players.remove(a[1].toLowerCase()).getName() + " left");
                }
                case "give" -> player(a[1]).getInventory().setItem(a.length > 3 ? SLOTS.get(a[3].toLowerCase()) : EquipmentSlot.HAND,
                        new ItemStack(Material.valueOf(a[2].toUpperCase())));
                case "wear" -> {
                    PlayerInventory inventory = player(a[1]).getInventory();
                    ItemStack item = inventory.getItemInMainHand();
                    inventory.setItem(EquipmentSlot.HAND, new ItemStack(Material.AIR));
                    inventory.setItem(SLOTS.get(a[2].toLowerCase()), item);
                }
                case "tag" -> {
                    ItemStack item = player(a[1]).getInventory().getItemInMainHand();
                    ItemMeta meta = item.getItemMeta();
                    meta.getPersistentDataContainer().set(NamespacedKey.fromString(a[2]), PersistentDataType.STRING, rest(line, 3));
                    item.setItemMeta(meta);
                }
                case "console" -> dispatch(console, rest(line, 1));
                case "click" -> {
                    // As on Paper, a right click fires one event for each hand, the main hand first
                    boolean left = a[2].equalsIgnoreCase("left");
                    pluginManager.callEvent(new PlayerInteractEvent(player(a[1]), left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR, EquipmentSlot.HAND));
                    if (!left) pluginManager.callEvent(new PlayerInteractEvent(player(a[1]), Action.RIGHT_CLICK_AIR, EquipmentSlot.OFF_HAND));
                }
                case "sneak" -> {
                    boolean on = a[2].equalsIgnoreCase("on");
                    pluginManager.callEvent(new PlayerToggleSneakEvent(player(a[1]), on));
                    player(a[1]).setSneaking(on);
                }
                case "move" -> {
                    Player p = player(a[1]);
                    Location to = new Location(world, Double.parseDouble(a[2]), 64, Double.parseDouble(a[3]));
                    PlayerMoveEvent event = new PlayerMoveEvent(p, p.getLocation(), to);
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) p.teleport(to);
                }
                case "shield" -> player(a[1]).setBlocking(a[2].equalsIgnoreCase("on"));
                case "damage" -> hurt(new EntityDamageEvent(player(a[1]),
                        a.length > 3 ? DamageCause.valueOf(a[3].toUpperCase()) : DamageCause.CUSTOM, Double.parseDouble(a[2])));
                case "heal" -> {
                    Player p = player(a[1]);
                    EntityRegainHealthEvent event = new EntityRegainHealthEvent(p, Double.parseDouble(a[2]));
                    pluginManager.callEvent(event);
                    if (!event.isCancelled()) p.setHealth(Math.min(p.getMaxHealth(), p.getHealth() + event.getAmount()));
                }
                case "attack" -> attack(a);
                case "break" -> pluginManager.callEvent(new BlockBreakEvent(new Block(Material.valueOf(a[2].toUpperCase())), player(a[1])));
                case "inv", "drag" -> {
                    InventoryView view = player(a[1]).getOpenInventory();
                    if (view == null) throw new IllegalStateException(a[1] + " has no inventory open");
                    InventoryEvent event = a[0].equalsIgnoreCase("drag") ? new InventoryDragEvent(view)
                            : new InventoryClickEvent(view, Integer.parseInt(a[2]), ClickType.valueOf(a[3].toUpperCase()));
                    pluginManager.callEvent(event);
                    print((a[0].equalsIgnoreCase("drag") ? "drag" : "click") + " cancelled: " + event.isCancelled());
                }
                case "tick" -> {
                    for (int i = a.length > 1 ? Integer.parseInt(a[1]) : 1; i > 0; i--) {
                        // Each tick first waits 50 ms, the length of a tick at Paper's 20 ticks a
                        // second, so "tick 20" takes about a second of real time.
                        Thread.sleep(50);
                        scheduler.tick();
                    }
                }
                default -> {
                    if (a.length < 2 || !a[1].startsWith("/")) {
                        print("Unknown line: " + line + "\nLines: " + LINES);
                        return true;
                    }
                    player(a[0]).performCommand(rest(line, 1).substring(1));
                }
            }
        } catch (RuntimeException e) {
            print("Cannot do: " + line + " (" + e + ")");
        }
        return true;
    }

    /** TARGET is an online player, or else a new mob of that kind beside the attacker. */
    private void attack(String[] a) {
        Player attacker = player(a[1]);
        Location at = attacker.getLocation();
        // A mob is made afresh for every attack line and kept nowhere, so damage to a mob never
        // adds up across lines, unlike on Paper, where the same entity keeps its lowered health;
        // only players keep theirs here.
        LivingEntity target = players.containsKey(a[2].toLowerCase()) ? players.get(a[2].toLowerCase())
                : new LivingEntity(a[2].substring(0, 1).toUpperCase() + a[2].substring(1).toLowerCase(), UUID.randomUUID(),
                        new Location(world, at.getX() + 2, at.getY(), at.getZ()));
        String how = a.length > 4 ? a[4].toLowerCase() : "melee";
        Entity damager = switch (how) {
            case "arrow" -> new AbstractArrow("Arrow", attacker);
            case "trident" -> new Trident(attacker);
            default -> attacker;
        };
        DamageCause cause = switch (how) {
            case "melee" -> DamageCause.ENTITY_ATTACK;
            case "arrow", "trident" -> DamageCause.PROJECTILE;
            default -> DamageCause.valueOf(how.toUpperCase());
        };
        hurt(new EntityDamageByEntityEvent(damager, target, cause, Double.parseDouble(a[3])));
    }

    /** The event first; then, unless it was cancelled, the health falls. */
    private void hurt(EntityDamageEvent event) {
        pluginManager.callEvent(event);
        if (event.isCancelled()) return;
        LivingEntity victim = (LivingEntity) event.getEntity();
        victim.setHealth(Math.max(0, victim.getHealth() - event.getFinalDamage()));
        // A death here only prints a line. No death event is called, unlike Paper, which calls
        // EntityDeathEvent, or PlayerDeathEvent for a player.
        if (victim.getHealth() <= 0) print(victim.getName() + " died");
    }

    private Player player(String name) {
        Player p = players.get(name.toLowerCase());
        if (p == null) throw new IllegalArgumentException("no online player " + name);
        return p;
    }

    private static String rest(String line, int words) {
        return line.trim().split("\\s+", words + 1)[words];
    }

    /** Runs a command line for a sender: a plugin's command, or else it is printed. */
    public boolean dispatch(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = commands.get(words[0].toLowerCase());
        // A command that no plugin handles is printed here rather than answered, unlike Paper,
        // which sends the sender an unknown-command message.
        if (command == null || command.getExecutor() == null) {
            print(sender.getName() + " ran: " + commandLine + " (op: " + sender.isOp() + ")");
            return false;
        }
        try {
            // A false result is just returned, unlike Paper, which then sends the sender the
            // command's usage message.
            return command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
        } catch (RuntimeException e) {
            sender.sendMessage(Component.text("An internal error occurred while attempting to perform this command", NamedTextColor.RED));
            e.printStackTrace();
            return false;
        }
    }

    /** A message as plain text, with its receiver, channel, colour and click action. */
    public void tell(String receiver, String channel, Component message) {
        StringBuilder line = new StringBuilder(receiver + " " + channel);
        TextColor color = lastColor(message);
        if (color != null) line.append(" (").append(color instanceof NamedTextColor named ? named : color.asHexString()).append(")");
        line.append(": ").append(plain(message));
        ClickEvent click = click(message);
        if (click != null) line.append(" [click ").append(click.action().name().toLowerCase()).append(": ").append(click.value()).append("]");
        print(line.toString());
    }

    /** The inventory's title, then each slot that is not a filler pane. */
    public void printOpened(Player player, InventoryView view) {
        print(player.getName() + " opened: " + plain(view.title()));
        Inventory inventory = view.getTopInventory();
        for (int i = 0; i < inventory.getSize(); i++) {
            ItemStack item = inventory.getItem(i);
            if (item == null || item.getType().name().endsWith("_STAINED_GLASS_PANE")) continue;
            ItemMeta meta = item.getItemMeta();
            StringBuilder line = new StringBuilder("  slot " + i + ": " + item.getType());
            if (meta.displayName() != null) line.append(" \"").append(plain(meta.displayName())).append('"');
            if (meta.lore() != null) for (Component lore : meta.lore()) line.append(" | ").append(plain(lore).trim());
            print(line.toString());
        }
    }

    public void print(String line) {
        out.println(line);
        out.flush();
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    /** The colour that the text ends in. */
    private static TextColor lastColor(Component component) {
        TextColor color = component.color();
        for (Component child : component.children()) {
            TextColor inner = lastColor(child);
            if (inner != null) color = inner;
        }
        return color;
    }

    private static ClickEvent click(Component component) {
        if (component.clickEvent() != null) return component.clickEvent();
        for (Component child : component.children()) {
            ClickEvent inner = click(child);
            if (inner != null) return inner;
        }
        return null;
    }
}
