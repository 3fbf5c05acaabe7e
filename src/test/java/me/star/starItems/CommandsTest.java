/*
 * Checks each /active and /passive subcommand as a player or the console types it. The checks read
 * the printed lines and, in two tests, the abilities.yml file under plugins/StarItems. Most tests
 * start with Steve holding a diamond sword, add abilities with add, then act on them by index, and
 * an index counts only abilities of the command's own type. Error and success texts are matched
 * exactly, including the colour of the chat line, so any wording change must be made here too.
 */
package me.star.starItems;

import static me.star.starItems.ConsoleSession.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of the /active and /passive commands, one test each, typed at the stand-in server. */
class CommandsTest {

    /**
     * JUnit gives each test a fresh directory, so no abilities file carries over between tests.
     */
    @TempDir
    File folder;

    /**
     * Finds the first key indented two spaces after a line break in abilities.yml, the item id
     * under items:, so a second item can be tagged with it; the test fails if the file holds none.
     */
    private String itemKey() throws Exception {
        // The pattern \n  (\S+): needs exactly two spaces of indent, which skips the top-level
        // items: key and the deeper ability lines.
        Matcher m = Pattern.compile("\n  (\\S+):").matcher(Files.readString(folder.toPath().resolve("plugins/StarItems/abilities.yml")));
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    void startEnablesThePluginAndReadsItsAbilities() throws Exception {
        // The file is written before the server starts, so the plugin must read it while loading.
        File data = new File(folder, "plugins/StarItems");
        data.mkdirs();
        // Item k1 holds one console active, and tagging the stick with staritems:itemabilities_id
        // k1 links the stick to it.
        Files.writeString(new File(data, "abilities.yml").toPath(), "items:\n  k1:\n    abilities:\n"
                + "    - {type: ACTIVE, trigger: right_click, execMode: CONSOLE, command: say from file, cooldownMs: 0}\n");
        ConsoleSession s = new ConsoleSession(folder);
        String out = s.type("join Steve", "give Steve STICK", "tag Steve staritems:itemabilities_id k1", "click Steve right", "Steve /passive list");
        assertTrue(out.contains("CONSOLE ran: say from file"), out);
        // k1 has a profile but no passives, which prints 'No passives' rather than the no-profile
        // 'No abilities' message.
        assertTrue(out.contains("No passives on this item."), out);
    }

    @Test
    void abilitiesOutliveAReload() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /active add right_click say hi %player%");
        // The ability must survive the reload and still run as Steve.
        String out = s.type("reload", "click Steve right");
        assertTrue(out.contains("Steve ran: say hi Steve (op: false)"), out);
        // The file keeps the command with %player% unfilled, since it is only filled when the
        // ability runs.
        assertTrue(Files.readString(folder.toPath().resolve("plugins/StarItems/abilities.yml")).contains("say hi %player%"));
    }

    @Test
    void addReportsBadInputAndLeavesNoProfile() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // Both adds fail, and the list shows that neither failure created a profile on the item.
        String out = s.type("Steve /active add jump say x", "Steve /passive add when_health_below_2 say x", "Steve /active list");
        assertTrue(out.contains("Steve chat (red): [ItemAbilities] Unknown active trigger: jump"), out);
        // A threshold of 2 is outside 0.0–1.0 and is echoed back as 2.0.
        assertTrue(out.contains("(red): [ItemAbilities] Health threshold must be 0.0–1.0, got: 2.0"), out);
        assertTrue(out.contains("No abilities on this item."), out);
        assertTrue(s.type("Steve /active add right_click say x").contains("Steve chat (green): [ItemAbilities] Added active #0"));
        // The off hand's item, which has a profile, is edited once the main hand is empty
        assertTrue(s.type("wear Steve offhand", "Steve /active add left_click say y").contains("Added active #1"));
        // With both hands empty there is no item to edit.
        assertTrue(s.type("give Steve AIR", "give Steve AIR offhand", "Steve /active add right_click say z")
                .contains("(red): [ItemAbilities] Hold an item first."));
    }

    @Test
    void removeChecksItsIndex() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /active add right_click say a");
        // x is not a number, 3 is past the only index 0, and removing #0 leaves the next click
        // with no output.
        String out = s.type("Steve /active remove x", "Steve /active remove 3", "Steve /active remove 0", "click Steve right");
        assertTrue(out.contains("Index must be a number."), out);
        assertTrue(out.contains("Index out of range (0–0)"), out);
        assertTrue(out.contains("Removed active #0."), out);
        assertFalse(out.contains("ran: say a"), out);
    }

    @Test
    void setChangesCommandAndExecMode() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /active add right_click say a");
        // console/ sets CONSOLE. A later set without a prefix keeps CONSOLE, and only player/
        // switches back to running as Steve.
        String out = s.type("Steve /active set 0 console/say b", "click Steve right", "Steve /active set 0 say c", "click Steve right",
                "Steve /active set 0 player/say d", "click Steve right");
        assertTrue(out.contains("Updated command on active #0 [CONSOLE] → say b"), out);
        assertTrue(out.contains("CONSOLE ran: say b"), out);
        assertTrue(out.contains("CONSOLE ran: say c"), out);
        assertTrue(out.contains("Steve ran: say d"), out);
    }

    @Test
    void clearRemovesOnlyItsType() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /active add right_click say a", "Steve /passive add on_move say p");
        // Clearing with /active leaves the passive in place.
        String out = s.type("Steve /active clear", "Steve /active list", "Steve /passive list");
        assertTrue(out.contains("Cleared all 1 active(s) from item."), out);
        assertTrue(out.contains("No actives on this item."), out);
        assertTrue(out.contains("#0 [PASSIVE] trigger=on_move"), out);
    }

    @Test
    void delaySetsMilliseconds() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /active add right_click say a");
        // 'soon' fails to parse and leaves the delay at 250 ms.
        String out = s.type("Steve /active delay 0 250", "Steve /active delay 0 soon", "Steve /active list");
        assertTrue(out.contains("Delay on active #0 → 250ms."), out);
        assertTrue(out.contains("Delay must be a number in ms."), out);
        assertTrue(out.contains("delay=250ms"), out);
    }

    @Test
    void listShowsThisTypeWithIndexes() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // The passive added between them takes no active index, so the second active is #1.
        s.type("Steve /active add right_click say a", "Steve /passive add on_move say p", "Steve /active add left_click say b");
        String out = s.type("Steve /active list");
        assertTrue(out.contains("=== ACTIVES ==="), out);
        assertTrue(out.contains("#0 [ACTIVE] trigger=right_click exec=PLAYER cmd=say a"), out);
        assertTrue(out.contains("#1 [ACTIVE] trigger=left_click exec=PLAYER cmd=say b"), out);
        assertFalse(out.contains("PASSIVE"), out);
    }

    @Test
    void viewShowsAbilitiesAndRightClickPrefillsSet() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /passive add on_move say p", "Steve /active add right_click console/say a");
        // view opens an inventory with one PAPER per ability of that type; a left click and a drag
        // are both cancelled, so nothing can be taken out.
        String out = s.type("Steve /active view", "inv Steve 0 left", "drag Steve");
        assertTrue(out.contains("Steve opened: [ItemAbilities] Actives (1)\n  slot 0: PAPER \"#0 right_click\" | Type: ACTIVE"), out);
        assertEquals(1, count(out, "  slot "), out);
        assertTrue(out.contains("click cancelled: true\ndrag cancelled: true"), out);
        // A right click closes the inventory and suggests the set command, with the entry's
        // console/ prefix and command already filled in.
        out = s.type("inv Steve 0 right");
        assertTrue(out.contains("Steve closed the inventory"), out);
        assertTrue(out.contains("[click suggest_command: /active set 0 console/say a]"), out);
        assertTrue(out.contains("click cancelled: true"), out);
    }

    @Test
    void cooldownSettingsAreStored() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /active add right_click say a", "Steve /active add left_click say b");
        // cooldown 500 1 sets 500 ms on index 1 only, while message, type, visual and id take no
        // index and apply to every active.
        String out = s.type("Steve /active cooldown 500 1", "Steve /active cooldown message &cWait", "Steve /active cooldown type chat",
                "Steve /active cooldown visual true", "Steve /active cooldown id grp", "Steve /active list");
        assertTrue(out.contains("cmd=say a cd=0ms delay=0ms visual=true slot=ANY cdId=grp"), out);
        assertTrue(out.contains("cmd=say b cd=500ms delay=0ms visual=true slot=ANY cdId=grp"), out);
        assertTrue(out.contains("msg=&cWait(CHAT)"), out);
        // -clear empties the message and the id, which are then listed as none.
        out = s.type("Steve /active cooldown message -clear", "Steve /active cooldown id -clear", "Steve /active list");
        assertTrue(out.contains("cdId=none") && out.contains("msg=none(CHAT)") && !out.contains("grp"), out);
        // type accepts only chat or action_bar, so both the missing and the unknown value print
        // usage; visual and id with no value print usage too.
        out = s.type("Steve /active cooldown type", "Steve /active cooldown type popup", "Steve /active cooldown visual",
                "Steve /active cooldown id");
        assertEquals(2, count(out, "(red): [ItemAbilities] Usage: /active cooldown type <chat|action_bar>"), out);
        assertTrue(out.contains("Usage: /active cooldown visual <true|false>") && out.contains("Usage: /active cooldown id <id|-clear>"), out);
    }

    @Test
    void cooldownForceAndResetActOnTheNextTick() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /active add right_click say a", "Steve /active cooldown 600000");
        // force is queued and prints nothing until a tick passes.
        String out = s.type("Steve /active cooldown force 0");
        assertFalse(out.contains("Forced"), out);
        out = s.type("tick", "click Steve right");
        assertTrue(out.contains("Forced cooldown on #0"), out);
        assertFalse(out.contains("ran: say a"), out);
        // reset all -s also waits for the tick and prints no 'Reset' line, and after it the click
        // runs the command again.
        out = s.type("Steve /active cooldown reset all -s", "tick", "click Steve right");
        assertFalse(out.contains("Reset"), out);
        assertTrue(out.contains("Steve ran: say a"), out);
    }

    @Test
    void slotSetsTheFilter() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /passive add on_move say p");
        assertTrue(s.type("Steve /passive slot boots", "Steve /passive list").contains("slot=BOOTS"));
        String out = s.type("Steve /passive slot", "Steve /passive slot nowhere");
        // No value and an unknown slot name both print the usage listing all eight choices.
        assertEquals(2, count(out, "(red): [ItemAbilities] Usage: /passive slot <any|main_hand|off_hand|armor|helmet|chestplate|leggings|boots>"), out);
    }

    @Test
    void probSetsChanceAndSharing() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /active add right_click say a");
        String out = s.type("Steve /active prob 0 0.25", "Steve /active prob shared true", "Steve /active list");
        // 0.25 is shown as 25.0%.
        assertTrue(out.contains("Probability on active #0 → 25.0%."), out);
        assertTrue(out.contains("prob=0.25 shared=true"), out);
    }

    @Test
    void unlinkGivesTheItemItsOwnCopies() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // The sword moves to the off hand and an iron sword goes into the main hand.
        s.type("Steve /active add right_click say a", "wear Steve offhand", "give Steve IRON_SWORD");
        // Tagging the iron sword with the sword's key makes both items share one profile.
        s.type("tag Steve staritems:itemabilities_id " + itemKey());
        // After unlink --keep-abilities the iron sword has its own copy, so set changes only it.
        // Emptying the main hand then lists the off-hand sword, still at say a.
        String out = s.type("Steve /active unlink --keep-abilities", "Steve /active set 0 say b", "click Steve right",
                "give Steve AIR", "Steve /active list");
        assertTrue(out.contains("Item unlinked successfully."), out);
        assertTrue(out.contains("Steve ran: say b"), out);
        assertTrue(out.contains("#0 [ACTIVE] trigger=right_click exec=PLAYER cmd=say a"), out);
    }

    @Test
    void copyThenPaste() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /active add right_click say a", "Steve /passive add on_move say p");
        // copy takes only actives. paste replaces the iron sword's actives, and paste --append
        // adds the same ability again as #1.
        String out = s.type("Steve /active copy", "give Steve IRON_SWORD", "Steve /active paste", "Steve /active paste --append",
                "Steve /active list", "Steve /passive list");
        assertTrue(out.contains("Copied 1 active(s) to clipboard."), out);
        assertTrue(out.contains("#1 [ACTIVE] trigger=right_click exec=PLAYER cmd=say a"), out);
        assertTrue(out.contains("No passives on this item."), out);
    }

    @Test
    void importTagFillsTheClipboardForActivePaste() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // The itemtag:actions tag holds one command entry. importtag from /passive fills the
        // clipboard that /active paste reads, and the pasted command runs with %player% filled in.
        String out = s.type("tag Steve itemtag:actions command%%:%%say tagged %player%", "Steve /passive importtag",
                "Steve /active paste", "click Steve right");
        assertTrue(out.contains("Imported 1 tag action(s) to clipboard. Use /active paste [--append] to apply."), out);
        assertTrue(out.contains("Steve ran: say tagged Steve"), out);
    }

    @Test
    void exportThenImport() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /active add right_click say a");
        // export prints its code inside a click-to-copy component, and the regex pulls the code
        // out.
        Matcher code = Pattern.compile("copy_to_clipboard: (\\S+)]").matcher(s.type("Steve /active export"));
        assertTrue(code.find());
        // #bad# is rejected before the real code is imported onto the iron sword.
        String out = s.type("give Steve IRON_SWORD", "Steve /active import #bad#", "Steve /active import " + code.group(1),
                "click Steve right");
        assertTrue(out.contains("(red): [ItemAbilities] Invalid import code."), out);
        assertTrue(out.contains("Imported 1 active(s)."), out);
        assertTrue(out.contains("Steve ran: say a"), out);
    }

    @Test
    void targetsAndUsage() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("join Alex", "Steve /active add right_click say a");
        // From the console, a player name picks whose item is edited, and without one a plain
        // message is printed. No subcommand and the unknown fly each print the usage line, two in
        // all, and Alex holds nothing to list.
        String out = s.type("console active list Steve", "console active list", "Steve /active", "Steve /active fly",
                "Steve /active list Alex");
        assertTrue(out.contains("CONSOLE chat (white): [ItemAbilities] #0 [ACTIVE]"), out);
        assertTrue(out.contains("CONSOLE chat: You must specify an online player name when running this from console."), out);
        assertEquals(2, count(out, "Steve chat (yellow): /active add/remove/set/clear/delay/list/view/cooldown/unlink/copy/paste"), out);
        assertTrue(out.contains("Alex chat (red): [ItemAbilities] Hold an item first."), out);
    }
}
