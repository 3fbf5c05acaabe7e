/*
 * Handles one command label's subcommands for editing the abilities attached to an item a player
 * carries, where each instance is fixed to one ability type. onCommand picks a target player and
 * the item to edit, then hands both to a cmd* method by the first argument. Each editor works only
 * on the abilities of this instance's type, looked up through the shared AbilityManager, and calls
 * manager.save() after changing them. Per-player clipboard data goes through ClipboardManager, and
 * runtime cooldowns go through CooldownManager. Feedback goes through msg, which reaches both the
 * target player and a separate sender such as the console.
 */
package me.star.starItems.commands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.star.starItems.StarItemsPlugin;
import me.star.starItems.gui.AbilityViewGUI;
import me.star.starItems.managers.AbilityManager;
import me.star.starItems.managers.ClipboardManager;
import me.star.starItems.managers.CooldownManager;
import me.star.starItems.managers.ItemTagImporter;
import me.star.starItems.models.Ability;
import me.star.starItems.models.ItemProfile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Registered as a Bukkit CommandExecutor and holds no per-call state, so every subcommand gets its
 * target and item again from onCommand's arguments.
 */
public class AbilityCommand implements CommandExecutor {

    /**
     * Passed to the scheduler so that the force and reset lambdas run on the server's main thread,
     * and to the view GUI.
     */
    private final StarItemsPlugin plugin;
    /**
     * Looks up, creates, saves, exports and imports item profiles. Every editing subcommand ends
     * with manager.save() so its change is stored.
     */
    private final AbilityManager manager;
    /**
     * Holds the runtime cooldown timers that the cooldown force and reset subcommands start and
     * clear.
     */
    private final CooldownManager cooldowns;
    /**
     * Per-player clipboard keyed by UUID that copy and importtag fill and that paste reads.
     */
    private final ClipboardManager clipboard;
    private final ItemTagImporter itemTagImporter;
    /**
     * Fixes which abilities this instance edits. Every index a user types counts only abilities of
     * this type, so two instances of this class can edit the same item without touching each
     * other's entries.
     */
    private final Ability.Type abilityType;

    /**
     * Gets the managers once from the plugin. The plugin's getters must return ready managers
     * before this constructor runs, since the references are never refreshed.
     */
    public AbilityCommand(StarItemsPlugin plugin, Ability.Type abilityType) {
        this.plugin = plugin;
        this.manager = plugin.getAbilityManager();
        this.cooldowns = plugin.getCooldownManager();
        this.clipboard = plugin.getClipboardManager();
        this.itemTagImporter = plugin.getItemTagImporter();
        this.abilityType = abilityType;
    }

    /**
     * Every path returns true, so Bukkit never prints the command's own usage line. Unknown or
     * missing subcommands show this class's usage text only to players, and the console sees only
     * a short usage line.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            if (sender instanceof Player p) sendUsage(p, label);
            else sender.sendMessage("Usage: /" + label + " ...");
            return true;
        }

        // Any argument naming an online player selects that player as the target; otherwise the sender is used
        Player targetPlayer = null;
        // The first argument in order that matches an online player wins, and that includes
        // args[0]. In "/active remove 0 Steve" with Steve online, Steve becomes the target and the
        // sender only gets copies of the messages.
        for (String arg : args) {
            Player p = Bukkit.getPlayer(arg);
            if (p != null && p.isOnline()) {
                targetPlayer = p;
                break;
            }
        }

        // A console sender has no inventory to fall back on, so without a player-name argument the
        // command stops here.
        if (targetPlayer == null) {
            if (sender instanceof Player p) {
                targetPlayer = p;
            } else {
                sender.sendMessage("You must specify an online player name when running this from console.");
                return true;
            }
        }

        // The subcommand is compared in lower case, so "ADD" and "add" run the same branch.
        String sub = args[0].toLowerCase();

        // If the main hand item has no profile, fall back to the off hand, then to worn armor
        ItemStack held = targetPlayer.getInventory().getItemInMainHand();
        ItemProfile profile = manager.getProfile(held);

        // The fallback runs only when the main hand has no profile. If the off hand and the armor
        // have none either, held stays the main-hand item, so "add" can start a new profile on
        // whatever is in the main hand, air included. The search checks only that a profile
        // exists, not which ability types it holds.
        if (profile == null) {
            ItemStack offHand = targetPlayer.getInventory().getItemInOffHand();
            if (offHand != null && !offHand.getType().isAir() && manager.getProfile(offHand) != null) {
                held = offHand;
            } else {
                for (ItemStack armor : targetPlayer.getInventory().getArmorContents()) {
                    if (armor != null && !armor.getType().isAir() && manager.getProfile(armor) != null) {
                        held = armor;
                        break;
                    }
                }
            }
        }

        // Each branch gets the resolved target and item. Argument checks are left to the branch,
        // so a short args array is reported by each subcommand in its own way.
        switch (sub) {
            case "add"           -> cmdAdd(sender, targetPlayer, held, args);
            case "remove"        -> cmdRemove(sender, targetPlayer, held, args);
            case "set"           -> cmdSet(sender, targetPlayer, held, args);
            case "clear"         -> cmdClear(sender, targetPlayer, held);
            case "delay"         -> cmdDelay(sender, targetPlayer, held, args);
            case "list"          -> cmdList(sender, targetPlayer, held);
            case "view"          -> cmdView(sender, targetPlayer, held);
            case "cooldown"      -> cmdCooldown(sender, targetPlayer, held, args, label);
            case "slot"          -> cmdSlot(sender, targetPlayer, held, args);
            case "prob"          -> cmdProb(sender, targetPlayer, held, args);
            case "unlink"        -> cmdUnlink(sender, targetPlayer, held, args);
            case "copy"          -> cmdCopy(sender, targetPlayer, held);
            case "paste"         -> cmdPaste(sender, targetPlayer, held, args);
            case "importtag"     -> cmdImportTag(sender, targetPlayer, held, args);
            case "export"        -> cmdExport(sender, targetPlayer, held);
            case "import"        -> cmdImport(sender, targetPlayer, held, args);
            default -> { if (sender instanceof Player senderPlayer) sendUsage(senderPlayer, label); }
        }
        return true;
    }

    /**
     * Everything after the trigger is joined with single spaces to form the command text, so "add
     * right_click say hi there" gives the command "say hi there". parseAbility reads any console/
     * or asop/ prefix and throws IllegalArgumentException for bad input, which is shown to the
     * user in red. The profile is created only after parsing succeeds, so a bad command never
     * leaves an empty profile behind.
     */
    private void cmdAdd(CommandSender sender, Player player, ItemStack held, String[] args) {
        if (args.length < 3) { msg(sender, player, NamedTextColor.RED, "Usage: /" + typeName() + " add <trigger> <[console/|asop/]command...>"); return; }
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold an item first."); return; }
        String trigger = args[1];
        String commandStr = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        try {
            Ability ability = manager.parseAbility(abilityType, trigger, commandStr, 0L);
            ItemProfile profile = manager.getOrCreateProfile(held);
            profile.addAbility(ability);
            manager.save();
            // The reported index is the number of abilities of this type after the add, minus one.
            // With two actives already on the item, the new one is reported as #2, which is the
            // index that remove, set and delay accept when it sits last in the typed order.
            long idx = profile.getAbilities().stream().filter(a -> a.getType() == abilityType).count() - 1;
            msg(sender, player, NamedTextColor.GREEN, "Added " + typeName() + " #" + idx + ": " + ability);
        } catch (IllegalArgumentException e) {
            msg(sender, player, NamedTextColor.RED, e.getMessage());
        }
    }

    // ------------------------------------------------------------------
    //  remove <index>
    // ------------------------------------------------------------------
    private void cmdRemove(CommandSender sender, Player player, ItemStack held, String[] args) {
        // The index counts only abilities of this instance's type. For the list [ACTIVE a, PASSIVE
        // b, ACTIVE c], "remove 1" on the active command targets c.
        if (args.length < 2) { msg(sender, player, NamedTextColor.RED, "Usage: /" + typeName() + " remove <index>"); return; }
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold the item first."); return; }
        int index;
        try { index = Integer.parseInt(args[1]); } catch (NumberFormatException e) { msg(sender, player, NamedTextColor.RED, "Index must be a number."); return; }
        ItemProfile profile = manager.getProfile(held);
        if (profile == null) { msg(sender, player, NamedTextColor.RED, "Item has no abilities."); return; }
        // typedAbilities returns a filtered, unmodifiable view, so the removal has to go through
        // the profile's own list.
        List<Ability> typed = typedAbilities(profile);
        if (index < 0 || index >= typed.size()) { msg(sender, player, NamedTextColor.RED, "Index out of range (0\u2013" + (typed.size() - 1) + ")"); return; }
        // Removes by object from the full list. The range message uses an en dash, and with an
        // empty typed list it reads "0–-1".
        profile.getAbilities().remove(typed.get(index));
        manager.save();
        msg(sender, player, NamedTextColor.GREEN, "Removed " + typeName() + " #" + index + ".");
    }

    // ------------------------------------------------------------------
    //  set <index> <command...>
    // ------------------------------------------------------------------
    private void cmdSet(CommandSender sender, Player player, ItemStack held, String[] args) {
        // Unlike remove, a non-numeric index here gives -1 from parseIndex and the method stops
        // without a message. Negative numbers end the same way.
        if (args.length < 3) { msg(sender, player, NamedTextColor.RED, "Usage: /" + typeName() + " set <index> <[console/|asop/]command...>"); return; }
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold the item first."); return; }
        int index = parseIndex(player, args[1]);
        if (index < 0) return;
        ItemProfile profile = manager.getProfile(held);
        if (profile == null) { msg(sender, player, NamedTextColor.RED, "Item has no abilities."); return; }
        List<Ability> typed = typedAbilities(profile);
        if (outOfRange(sender, player, index, typed)) return;

        // The joined text may start with console/, asop/ or player/. That prefix sets the exec
        // mode and is stripped. With no prefix, the ability keeps its current mode and only its
        // command text changes.
        String rawCmd = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        Ability ability = typed.get(index);

        // Parse explicit prefix
        if (rawCmd.startsWith("console/")) {
            // The Ability taken from typed is the same object held in the profile, so calling its
            // setters edits the stored ability directly without putting it back.
            ability.setExecMode(Ability.ExecMode.CONSOLE);
            ability.setCommand(rawCmd.substring("console/".length()));
        } else if (rawCmd.startsWith("asop/")) {
            ability.setExecMode(Ability.ExecMode.ASOP);
            ability.setCommand(rawCmd.substring("asop/".length()));
        } else if (rawCmd.startsWith("player/")) {
            ability.setExecMode(Ability.ExecMode.PLAYER);
            ability.setCommand(rawCmd.substring("player/".length()));
        } else {
            // Keep current exec mode, just update command string
            ability.setCommand(rawCmd);
        }

        manager.save();
        msg(sender, player, NamedTextColor.GREEN,
                "Updated command on " + typeName() + " #" + index +
                        " [" + ability.getExecMode().name() + "] \u2192 " + ability.getCommand());
    }

    // ------------------------------------------------------------------
    //  delay <index> <ms>
    // ------------------------------------------------------------------
    private void cmdDelay(CommandSender sender, Player player, ItemStack held, String[] args) {
        // The delay is taken in milliseconds as a long. Negative values pass the parse and are
        // stored as they are.
        if (args.length < 3) { msg(sender, player, NamedTextColor.RED, "Usage: /" + typeName() + " delay <index> <ms>"); return; }
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold the item first."); return; }
        int index = parseIndex(player, args[1]);
        if (index < 0) return;
        long ms;
        // The delay is parsed before the profile lookup, so a bad number is reported even on an
        // item with no profile.
        try { ms = Long.parseLong(args[2]); } catch (NumberFormatException e) { msg(sender, player, NamedTextColor.RED, "Delay must be a number in ms."); return; }
        ItemProfile profile = manager.getProfile(held);
        if (profile == null) { msg(sender, player, NamedTextColor.RED, "Item has no abilities."); return; }
        List<Ability> typed = typedAbilities(profile);
        if (outOfRange(sender, player, index, typed)) return;
        typed.get(index).setDelayMs(ms);
        manager.save();
        msg(sender, player, NamedTextColor.GREEN, "Delay on " + typeName() + " #" + index + " \u2192 " + ms + "ms.");
    }

    // ------------------------------------------------------------------
    //  clear
    // ------------------------------------------------------------------
    private void cmdClear(CommandSender sender, Player player, ItemStack held) {
        // A missing profile and an empty typed list are both reported in yellow as a no-op rather
        // than as an error.
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold the item first."); return; }
        ItemProfile profile = manager.getProfile(held);
        if (profile == null) { msg(sender, player, NamedTextColor.YELLOW, "Item has no abilities."); return; }
        List<Ability> typed = typedAbilities(profile);
        if (typed.isEmpty()) { msg(sender, player, NamedTextColor.YELLOW, "No " + typeName() + "s to clear."); return; }
        // Only this type's abilities are removed, so clearing actives leaves passives on the same
        // profile. The count shown comes from the list taken before the removal.
        profile.getAbilities().removeAll(typed);
        manager.save();
        msg(sender, player, NamedTextColor.GREEN, "Cleared all " + typed.size() + " " + typeName() + "(s) from item.");
    }

    /**
     * Prints each ability's toString with the same index numbers that remove, set, delay and prob
     * accept.
     */
    private void cmdList(CommandSender sender, Player player, ItemStack held) {
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold an item first."); return; }
        ItemProfile profile = manager.getProfile(held);
        if (profile == null) { msg(sender, player, NamedTextColor.YELLOW, "No abilities on this item."); return; }
        List<Ability> typed = typedAbilities(profile);
        if (typed.isEmpty()) { msg(sender, player, NamedTextColor.YELLOW, "No " + typeName() + "s on this item."); return; }

        msg(sender, player, NamedTextColor.AQUA, "=== " + typeName().toUpperCase() + "S ===");
        for (int i = 0; i < typed.size(); i++) msg(sender, player, NamedTextColor.WHITE, "#" + i + " " + typed.get(i));
    }

    /**
     * Opens the GUI for the target player, not the sender, so a console call shows the screen to
     * the named player.
     */
    private void cmdView(CommandSender sender, Player player, ItemStack held) {
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold an item first."); return; }
        ItemProfile profile = manager.getProfile(held);
        if (profile == null) { msg(sender, player, NamedTextColor.YELLOW, "No abilities on this item."); return; }
        AbilityViewGUI.open(player, plugin, profile, abilityType);
    }

    /**
     * Gives the item a profile of its own. Abilities of every type are cloned first, because the
     * old profile may be cleared below and must not share Ability objects with the new one.
     */
    private void cmdUnlink(CommandSender sender, Player player, ItemStack held, String[] args) {
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold the item first."); return; }
        String oldKey = manager.getItemKey(held);
        if (oldKey == null) { msg(sender, player, NamedTextColor.YELLOW, "Item has no profile."); return; }
        // The --keep-abilities flag counts only as the first argument after "unlink".
        boolean keepOld = args.length >= 2 && args[1].equalsIgnoreCase("--keep-abilities");
        ItemProfile oldProfile = manager.getProfile(held);
        List<Ability> abilitiesToCopy = new ArrayList<>();
        if (oldProfile != null) for (Ability a : oldProfile.getAbilities()) abilitiesToCopy.add(cloneAbility(a));
        // Removing the key before getOrCreateProfile is what makes that call build a new profile
        // instead of returning the old one for this item.
        manager.removeItemKey(held);
        ItemProfile newProfile = manager.getOrCreateProfile(held);
        for (Ability a : abilitiesToCopy) newProfile.addAbility(a);
        // Without the flag, the old profile stays registered under its key but is left with no
        // abilities. Either way the unlinked item keeps its copies.
        if (!keepOld && oldProfile != null) oldProfile.getAbilities().clear();
        manager.save();
        msg(sender, player, NamedTextColor.GREEN, "Item unlinked successfully.");
    }

    /**
     * Passes the profile's whole list together with this instance's type, and shows the count that
     * ClipboardManager reports as copied.
     */
    private void cmdCopy(CommandSender sender, Player player, ItemStack held) {
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold an item first."); return; }
        ItemProfile profile = manager.getProfile(held);
        if (profile == null) { msg(sender, player, NamedTextColor.YELLOW, "No abilities on this item."); return; }
        int count = clipboard.copy(player.getUniqueId(), profile.getAbilities(), abilityType);
        msg(sender, player, NamedTextColor.GREEN, "Copied " + count + " " + typeName() + "(s) to clipboard.");
    }

    /**
     * Needs a clipboard entry holding at least one ability. The profile is created only after that
     * check, so pasting an empty clipboard never creates a profile.
     */
    private void cmdPaste(CommandSender sender, Player player, ItemStack held, String[] args) {
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold an item first."); return; }
        ClipboardManager.ClipboardEntry entry = clipboard.get(player.getUniqueId());
        if (entry == null || entry.abilities().isEmpty()) { msg(sender, player, NamedTextColor.YELLOW, "Clipboard is empty."); return; }
        boolean append = args.length >= 2 && args[1].equalsIgnoreCase("--append");
        ItemProfile profile = manager.getOrCreateProfile(held);
        // By default the item's abilities of this type are replaced. With --append they are kept
        // and the clipboard entries are added after them.
        if (!append) profile.getAbilities().removeAll(typedAbilities(profile));
        // Each entry is cloned, so the clipboard keeps its own objects and one entry can be pasted
        // onto several items without their abilities being linked.
        for (Ability a : entry.abilities()) profile.addAbility(cloneAbility(a));
        manager.save();
        msg(sender, player, NamedTextColor.GREEN, "Pasted abilities successfully.");
    }

    /**
     * Copies actions read from the item's tags to the clipboard and leaves the item unchanged.
     * They are always stored as the ACTIVE type, whatever this instance's type is, so the message
     * points the user to /active paste.
     */
    private void cmdImportTag(CommandSender sender, Player player, ItemStack held, String[] args) {
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold the item first."); return; }
        List<Ability> imported = itemTagImporter.importFromItem(held);
        if (imported.isEmpty()) { msg(sender, player, NamedTextColor.YELLOW, "No ItemTag actions found on this item."); return; }
        int count = clipboard.copy(player.getUniqueId(), imported, Ability.Type.ACTIVE);
        msg(sender, player, NamedTextColor.GREEN, "Imported " + count + " tag action(s) to clipboard. Use /active paste [--append] to apply.");
    }

    private void cmdExport(CommandSender sender, Player player, ItemStack held) {
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold an item first."); return; }
        ItemProfile profile = manager.getProfile(held);
        if (profile == null) { msg(sender, player, NamedTextColor.YELLOW, "No abilities on this item."); return; }
        List<Ability> typed = typedAbilities(profile);
        if (typed.isEmpty()) { msg(sender, player, NamedTextColor.YELLOW, "No " + typeName() + "s to export."); return; }
        // The exported code covers only this type's abilities.
        String code = manager.exportAbilities(typed);
        player.sendMessage(Component.text("[ItemAbilities] ", NamedTextColor.GOLD).append(Component.text("Exported " + typed.size() + " " + typeName() + "(s). Click to copy:", NamedTextColor.YELLOW)));
        // The code goes only to the target player, as a clickable line that puts the code on the
        // client's clipboard. A console sender gets no copy because msg is not used here.
        player.sendMessage(Component.text("  " + code, NamedTextColor.AQUA).clickEvent(ClickEvent.copyToClipboard(code)).hoverEvent(HoverEvent.showText(Component.text("Click to copy", NamedTextColor.GRAY))));
    }

    /**
     * Reverses export. The code may be split across several arguments, and a trailing --append
     * switches from replace to append.
     */
    private void cmdImport(CommandSender sender, Player player, ItemStack held, String[] args) {
        if (args.length < 2) { msg(sender, player, NamedTextColor.RED, "Usage: /" + typeName() + " import <code> [--append]"); return; }
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold the item first."); return; }
        // Only the last argument is checked for --append, so "import abc --append" appends, while
        // a flag placed earlier becomes part of the code.
        boolean append = args[args.length - 1].equalsIgnoreCase("--append");
        int end = append ? args.length - 1 : args.length;
        // The parts are joined with no separator, so a code that chat split at spaces is put back
        // together. For example "ab cd" becomes "abcd".
        String code = String.join("", Arrays.copyOfRange(args, 1, end)).trim();
        List<Ability> imported;
        // Any exception from decoding is reported the same way, and the item is not changed
        // because the profile is created later.
        try { imported = manager.importAbilities(code); } catch (Exception e) { msg(sender, player, NamedTextColor.RED, "Invalid import code."); return; }
        if (imported.isEmpty()) { msg(sender, player, NamedTextColor.YELLOW, "No abilities found in code."); return; }
        ItemProfile profile = manager.getOrCreateProfile(held);
        // Like paste, only this type is replaced. The imported abilities are added as returned and
        // are not filtered by type, so a code made by another type's export can add that type's
        // abilities.
        if (!append) profile.getAbilities().removeAll(typedAbilities(profile));
        for (Ability a : imported) profile.addAbility(a);
        manager.save();
        msg(sender, player, NamedTextColor.GREEN, "Imported " + imported.size() + " " + typeName() + "(s).");
    }

    /**
     * A numeric second argument sets the cooldown duration. Any other value is read as a keyword.
     * A missing or unknown keyword shows usage only to player senders.
     */
    private void cmdCooldown(CommandSender sender, Player player, ItemStack held, String[] args, String label) {
        if (args.length < 2) { if (sender instanceof Player p) sendCooldownUsage(p, label); return; }
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold the item first."); return; }

        String csub = args[1].toLowerCase();
        // isNumber accepts any long, negatives included, so "cooldown -5" sets a duration of -5
        // ms.
        if (isNumber(csub)) { setCooldownDuration(sender, player, held, args); return; }
        switch (csub) {
            case "message" -> cmdCooldownMessage(sender, player, held, args);
            case "type"    -> cmdCooldownType(sender, player, held, args);
            case "visual"  -> cmdCooldownVisual(sender, player, held, args);
            case "force"   -> cmdCooldownForce(sender, player, held, args);
            case "reset"   -> cmdCooldownReset(sender, player, held, args);
            case "id"      -> cmdCooldownId(sender, player, held, args);
            default        -> { if (sender instanceof Player p) sendCooldownUsage(p, label); }
        }
    }

    /**
     * "cooldown 2000 1" sets 2000 ms on typed ability #1. "cooldown 2000" sets it on every ability
     * of this type. A non-numeric third argument also falls through to the set-all branch.
     */
    private void setCooldownDuration(CommandSender sender, Player player, ItemStack held, String[] args) {
        long ms;
        try { ms = Long.parseLong(args[1]); } catch (NumberFormatException e) { msg(sender, player, NamedTextColor.RED, "Cooldown must be number in ms."); return; }
        ItemProfile profile = manager.getProfile(held);
        if (profile == null) { msg(sender, player, NamedTextColor.RED, "Item has no abilities."); return; }

        // parseIndex gives -1 for negative text, which ends the method silently, while positive
        // indexes beyond the list are reported by outOfRange.
        if (args.length >= 3 && isNumber(args[2])) {
            int index = parseIndex(player, args[2]); if (index < 0) return;
            List<Ability> typed = typedAbilities(profile);
            if (outOfRange(sender, player, index, typed)) return;
            typed.get(index).setCooldownMs(ms);
        } else typedAbilities(profile).forEach(a -> a.setCooldownMs(ms));
        manager.save(); msg(sender, player, NamedTextColor.GREEN, "Cooldown dynamic durations updated.");
    }

    /**
     * Joins everything after "message" with spaces and sets it on every ability of this type. The
     * single word -clear, in any case, sets null instead. With no text, each message becomes an
     * empty string.
     */
    private void cmdCooldownMessage(CommandSender sender, Player player, ItemStack held, String[] args) {
        ItemProfile profile = manager.getProfile(held);
        if (profile == null) { msg(sender, player, NamedTextColor.RED, "Item has no abilities."); return; }
        List<Ability> typed = typedAbilities(profile);
        String text = String.join(" ", Arrays.copyOfRange(args, 2, args.length));
        typed.forEach(a -> a.setCooldownMessage(text.equalsIgnoreCase("-clear") ? null : text));
        manager.save(); msg(sender, player, NamedTextColor.GREEN, "Cooldown messages configured.");
    }

    /**
     * The display type name is upper-cased before the enum lookup, so "chat" and "CHAT" match the
     * same constant. The value is applied to every ability of this type. A missing or unknown name
     * shows the usage line.
     */
    private void cmdCooldownType(CommandSender sender, Player player, ItemStack held, String[] args) {
        String usage = "Usage: /" + typeName() + " cooldown type <chat|action_bar>";
        if (args.length < 3) { msg(sender, player, NamedTextColor.RED, usage); return; }
        Ability.MsgType type;
        try { type = Ability.MsgType.valueOf(args[2].toUpperCase()); } catch (IllegalArgumentException e) { msg(sender, player, NamedTextColor.RED, usage); return; }
        ItemProfile profile = manager.getProfile(held);
        if (profile != null) typedAbilities(profile).forEach(a -> a.setCooldownMsgType(type));
        manager.save(); msg(sender, player, NamedTextColor.GREEN, "Cooldown message display type updated.");
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any case, so any other word turns the
     * visual bar off for every ability of this type.
     */
    private void cmdCooldownVisual(CommandSender sender, Player player, ItemStack held, String[] args) {
        if (args.length < 3) { msg(sender, player, NamedTextColor.RED, "Usage: /" + typeName() + " cooldown visual <true|false>"); return; }
        boolean flag = Boolean.parseBoolean(args[2]);
        ItemProfile profile = manager.getProfile(held);
        if (profile != null) typedAbilities(profile).forEach(a -> a.setVisualCooldown(flag));
        manager.save(); msg(sender, player, NamedTextColor.GREEN, "Visual bars toggled.");
    }

    /**
     * Starts cooldowns on demand for "all" or for one typed index, with a trailing -s to hide the
     * confirmation. The profile and typed list are read now, and the cooldowns are set when the
     * task runs.
     */
    private void cmdCooldownForce(CommandSender sender, Player player, ItemStack held, String[] args) {
        if (args.length < 3) { msg(sender, player, NamedTextColor.RED, "Usage: /" + typeName() + " cooldown force <index|all> [-s]"); return; }
        ItemProfile profile = manager.getProfile(held);
        if (profile == null) { msg(sender, player, NamedTextColor.RED, "Item has no abilities."); return; }
        List<Ability> typed = typedAbilities(profile);
        if (typed.isEmpty()) return;

        // The -s flag counts only as the last argument and only when at least four are present, so
        // in "force all -s" it is seen while in "force -s" it becomes the index argument.
        boolean silent = args.length >= 4 && args[args.length - 1].equalsIgnoreCase("-s");
        // The work runs as a scheduled task on the main thread. The target may log off before it
        // runs, so it checks isOnline first and skips everything once they are gone.
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            if (args[2].equalsIgnoreCase("all")) {
                for (int i = 0; i < typed.size(); i++) {
                    Ability a = typed.get(i);
                    // An ability with a cooldown id uses a timer shared under that id for the
                    // player, with the ability's own duration. Otherwise the timer is keyed by
                    // player, item key and the index within this type's list.
                    if (a.getCooldownId() != null) cooldowns.triggerShared(player.getUniqueId(), a.getCooldownId(), a.getCooldownMs());
                    else cooldowns.trigger(player.getUniqueId(), profile.getItemKey(), i);

                    // Converts milliseconds to game ticks at 50 ms per tick, rounding up. For
                    // example, 1500 ms gives 30 ticks and 1510 ms gives 31. The bar applies to the
                    // item's whole material and is skipped for zero or negative cooldowns.
                    if (a.isVisualCooldown() && a.getCooldownMs() > 0) player.setCooldown(held.getType(), (int) Math.ceil(a.getCooldownMs() / 50.0));
                }
                if (!silent) msg(sender, player, NamedTextColor.YELLOW, "Forced cooldown on all " + typeName() + "s.");
                return;
            }
            int index = parseIndex(player, args[2]);
            if (index < 0 || index >= typed.size()) { if (!silent) msg(sender, player, NamedTextColor.RED, "Index out of range."); return; }
            Ability a = typed.get(index);
            if (a.getCooldownId() != null) cooldowns.triggerShared(player.getUniqueId(), a.getCooldownId(), a.getCooldownMs());
            else cooldowns.trigger(player.getUniqueId(), profile.getItemKey(), index);

            if (a.isVisualCooldown() && a.getCooldownMs() > 0) player.setCooldown(held.getType(), (int) Math.ceil(a.getCooldownMs() / 50.0));
            if (!silent) msg(sender, player, NamedTextColor.YELLOW, "Forced cooldown on #" + index);
        });
    }

    /**
     * Mirrors force with the same arguments and the same main-thread task, clearing timers instead
     * of starting them.
     */
    private void cmdCooldownReset(CommandSender sender, Player player, ItemStack held, String[] args) {
        if (args.length < 3) { msg(sender, player, NamedTextColor.RED, "Usage: /" + typeName() + " cooldown reset <index|all> [-s]"); return; }
        ItemProfile profile = manager.getProfile(held);
        if (profile == null) { msg(sender, player, NamedTextColor.RED, "Item has no abilities."); return; }
        List<Ability> typed = typedAbilities(profile);
        if (typed.isEmpty()) return;

        boolean silent = args.length >= 4 && args[args.length - 1].equalsIgnoreCase("-s");
        Bukkit.getScheduler().runTask(plugin, () -> {
            if (!player.isOnline()) return;
            if (args[2].equalsIgnoreCase("all")) {
                for (int i = 0; i < typed.size(); i++) {
                    Ability a = typed.get(i);
                    if (a.getCooldownId() != null) cooldowns.resetShared(player.getUniqueId(), a.getCooldownId());
                    else cooldowns.reset(player.getUniqueId(), profile.getItemKey(), i);
                }
                // Resetting all clears the material's client cooldown bar even when no ability has
                // visual cooldowns turned on. A single reset clears it only for a visual ability.
                player.setCooldown(held.getType(), 0);
                if (!silent) msg(sender, player, NamedTextColor.GREEN, "Reset cooldown on all " + typeName() + "(s).");
                return;
            }
            int index = parseIndex(player, args[2]);
            if (index < 0 || index >= typed.size()) { if (!silent) msg(sender, player, NamedTextColor.RED, "Index out of range."); return; }
            Ability a = typed.get(index);
            if (a.getCooldownId() != null) cooldowns.resetShared(player.getUniqueId(), a.getCooldownId());
            else cooldowns.reset(player.getUniqueId(), profile.getItemKey(), index);

            if (a.isVisualCooldown()) player.setCooldown(held.getType(), 0);
            if (!silent) msg(sender, player, NamedTextColor.GREEN, "Reset cooldown on #" + index + ".");
        });
    }

    /**
     * Sets the shared cooldown id on every ability of this type. Abilities with the same id start
     * and clear one timer together through force and reset. The word -clear stores null, which
     * returns them to per-index timers.
     */
    private void cmdCooldownId(CommandSender sender, Player player, ItemStack held, String[] args) {
        if (args.length < 3) { msg(sender, player, NamedTextColor.RED, "Usage: /" + typeName() + " cooldown id <id|-clear>"); return; }
        String idValue = args[2];
        ItemProfile profile = manager.getProfile(held);
        if (profile != null) typedAbilities(profile).forEach(a -> a.setCooldownId(idValue.equalsIgnoreCase("-clear") ? null : idValue));
        manager.save(); msg(sender, player, NamedTextColor.GREEN, "Shared Cooldown IDs mapped.");
    }

    /**
     * The slot filter name is upper-cased before the enum lookup and applied to every ability of
     * this type. A missing or unknown filter name shows the usage line.
     */
    private void cmdSlot(CommandSender sender, Player player, ItemStack held, String[] args) {
        String usage = "Usage: /" + typeName() + " slot <any|main_hand|off_hand|armor|helmet|chestplate|leggings|boots>";
        if (args.length < 2) { msg(sender, player, NamedTextColor.RED, usage); return; }
        Ability.SlotFilter filter;
        try { filter = Ability.SlotFilter.valueOf(args[1].toUpperCase()); } catch (IllegalArgumentException e) { msg(sender, player, NamedTextColor.RED, usage); return; }
        ItemProfile profile = manager.getProfile(held);
        if (profile != null) typedAbilities(profile).forEach(a -> a.setSlotFilter(filter));
        manager.save(); msg(sender, player, NamedTextColor.GREEN, "Slot restrictions applied.");
    }

    /**
     * "prob shared <bool>" turns shared probability on or off for every ability of this type.
     * Otherwise "prob <index> <chance>" sets one typed ability's chance as a fraction.
     */
    private void cmdProb(CommandSender sender, Player player, ItemStack held, String[] args) {
        if (args.length < 3) { msg(sender, player, NamedTextColor.RED, "Usage: /" + typeName() + " prob <index> <chance 0.0-1.0> | prob shared <true|false>"); return; }
        if (isAir(held)) { msg(sender, player, NamedTextColor.RED, "Hold the item first."); return; }
        if (args[1].equalsIgnoreCase("shared")) {
            boolean flag = Boolean.parseBoolean(args[2]);
            ItemProfile profile = manager.getProfile(held);
            if (profile == null) { msg(sender, player, NamedTextColor.RED, "Item has no abilities."); return; }
            typedAbilities(profile).forEach(a -> a.setSharedProb(flag));
            manager.save(); msg(sender, player, NamedTextColor.GREEN, "Shared probability " + (flag ? "enabled" : "disabled") + " for all " + typeName() + "s.");
            return;
        }
        int index = parseIndex(player, args[1]); if (index < 0) return;
        double chance;
        try { chance = Double.parseDouble(args[2]); } catch (NumberFormatException e) { msg(sender, player, NamedTextColor.RED, "Chance must be a number 0.0-1.0."); return; }
        // The range includes both ends, so 0 and 1 are accepted. Values outside it are rejected
        // before the profile is looked up.
        if (chance < 0 || chance > 1) { msg(sender, player, NamedTextColor.RED, "Chance must be 0.0-1.0."); return; }
        ItemProfile profile = manager.getProfile(held);
        if (profile == null) { msg(sender, player, NamedTextColor.RED, "Item has no abilities."); return; }
        List<Ability> typed = typedAbilities(profile);
        if (outOfRange(sender, player, index, typed)) return;
        typed.get(index).setProbability(chance); manager.save();
        // The chance is shown as a percentage by multiplying by 100, so 0.25 is shown as "25.0%".
        msg(sender, player, NamedTextColor.GREEN, "Probability on " + typeName() + " #" + index + " \u2192 " + (chance * 100) + "%.");
    }

    /**
     * Lists only some of the subcommands onCommand accepts. delay, slot, prob, importtag, export
     * and import work but are not shown here.
     */
    private void sendUsage(Player p, String label) {
        p.sendMessage(Component.text("/" + label + " add/remove/set/clear/delay/list/view/cooldown/unlink/copy/paste", NamedTextColor.YELLOW));
    }

    private void sendCooldownUsage(Player p, String label) {
        p.sendMessage(Component.text("/" + label + " cooldown <ms|message|type|visual|force|reset|id>", NamedTextColor.YELLOW));
    }

    /**
     * Every message has a gold prefix. The target always gets it, and the sender also gets a copy
     * when it is a different object, such as the console or another player.
     */
    private void msg(CommandSender sender, Player targetPlayer, NamedTextColor color, String text) {
        Component comp = Component.text("[ItemAbilities] ", NamedTextColor.GOLD).append(Component.text(text, color));
        targetPlayer.sendMessage(comp);
        if (sender != targetPlayer) sender.sendMessage(comp);
    }

    /**
     * Treats null as air, so a missing stack and an empty hand fail the "Hold an item" checks the
     * same way.
     */
    private boolean isAir(ItemStack item) { return item == null || item.getType().isAir(); }
    /**
     * The type's enum name in lower case, used in messages and usage lines, for example "active".
     */
    private String typeName() { return abilityType.name().toLowerCase(); }
    /**
     * Used both to send a numeric cooldown argument to setCooldownDuration and to tell an index
     * from a keyword.
     */
    private boolean isNumber(String s) { try { Long.parseLong(s); return true; } catch (NumberFormatException e) { return false; } }

    /**
     * Keeps the profile's order but only this instance's type, and these positions are the indexes
     * every subcommand uses. Stream.toList returns an unmodifiable list, so removals go through
     * profile.getAbilities().
     */
    private List<Ability> typedAbilities(ItemProfile profile) {
        return profile.getAbilities().stream().filter(a -> a.getType() == abilityType).toList();
    }

    /**
     * Any non-numeric text becomes -1, so callers that only check for a negative value stop
     * without a message. The player parameter is not used in the body.
     */
    private int parseIndex(Player p, String s) { try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; } }
    /**
     * Reports the error to the target and to the sender. Returns true when the caller should stop.
     */
    private boolean outOfRange(CommandSender sender, Player p, int index, List<Ability> typed) {
        if (index < 0 || index >= typed.size()) { msg(sender, p, NamedTextColor.RED, "Index out of range."); return true; } return false;
    }

    /**
     * Builds a separate Ability with the same settings, so pasted or unlinked copies can be
     * changed without affecting the source. The constructor is chosen by type: actives use the
     * active trigger, and others use the passive trigger and its parameter.
     */
    private Ability cloneAbility(Ability src) {
        Ability copy = src.getType() == Ability.Type.ACTIVE
                ? new Ability(src.getActiveTrigger(), src.getExecMode(), src.getCommand(), src.getCooldownMs(), src.getRawTrigger())
                : new Ability(src.getPassiveTrigger(), src.getTriggerParam(), src.getExecMode(), src.getCommand(), src.getCooldownMs(), src.getRawTrigger());
        // The constructor covers only the trigger, exec mode, command, cooldown and raw trigger.
        // Every other setting is copied here one setter at a time, so a new Ability field must
        // also be added to this list or clones will lose it.
        copy.setVisualCooldown(src.isVisualCooldown());
        copy.setCooldownMessage(src.getCooldownMessage());
        copy.setCooldownMsgType(src.getCooldownMsgType());
        copy.setSlotFilter(src.getSlotFilter());
        copy.setCooldownId(src.getCooldownId());
        copy.setDelayMs(src.getDelayMs());
        copy.setProbability(src.getProbability());
        copy.setSharedProb(src.isSharedProb());
        copy.setBlockFilter(src.getBlockFilter());
        copy.setDamageFilter(src.getDamageFilter());
        return copy;
    }
}
