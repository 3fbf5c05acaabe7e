/*
 * Checks the parsing and edge rules behind the commands: trigger name forms and their errors,
 * export codes and import, cooldown timers per ability or per shared id, the block families of
 * BlockTags.matches, index checks across subcommands, and the entry forms of an itemtag:actions
 * tag. Each test types lines at a fresh server in its own temporary folder and matches the printed
 * text.
 */
package me.star.starItems;

import static me.star.starItems.ConsoleSession.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths under the jobs: parsing, export codes, timers, filters, indexes, tags. */
class RulesTest {

    @TempDir
    File folder;

    @Test
    void triggerFormsPrefixesAndErrors() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // damage_taken and kill are accepted without the on_ prefix, and the asop/ and console/
        // prefixes set ASOP and CONSOLE.
        String out = s.type("Steve /passive add damage_taken asop/say a", "Steve /passive add kill console/say b",
                "Steve /passive add on_damage_dealt_enemy say c", "Steve /passive add damage_dealt_fire say d",
                "Steve /passive add reach_health_above_1 say e", "Steve /passive add ON_BLOCK_BREAK_Diamond_Ore say f",
                "Steve /passive add when_health_below_0 say x", "Steve /passive add on_jump say x", "Steve /passive add on_move",
                "Steve /passive list");
        assertTrue(out.contains("#0 [PASSIVE] trigger=damage_taken exec=ASOP cmd=say a"), out);
        assertTrue(out.contains("#1 [PASSIVE] trigger=kill exec=CONSOLE cmd=say b"), out);
        // enemy as the damage filter is listed as dmg=any, while fire is kept as a filter.
        assertTrue(out.contains("cmd=say c cd=0ms delay=0ms visual=false slot=ANY cdId=none block=any dmg=any"), out);
        assertTrue(out.contains("cmd=say d cd=0ms delay=0ms visual=false slot=ANY cdId=none block=any dmg=fire"), out);
        // A threshold of 1 is accepted, while 0 is rejected as out of 0.0–1.0.
        assertTrue(out.contains("#4 [PASSIVE] trigger=reach_health_above_1 exec=PLAYER"), out);
        // The block name is stored in lower case, whatever case was typed.
        assertTrue(out.contains("block=diamond_ore"), out);
        assertTrue(out.contains("Health threshold must be 0.0–1.0, got: 0.0"), out);
        assertTrue(out.contains("Unknown passive trigger: on_jump. Valid:"), out);
        assertTrue(out.contains("Usage: /passive add <trigger> <[console/|asop/]command...>"), out);
        // Six adds succeed as #0 to #5; the three failing ones add nothing, so no #6 exists.
        assertFalse(out.contains("#6"), out);
    }

    @Test
    void exportCodeKeepsEverySettingAndImportAppends() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // cooldown 700 applies to every passive, while delay 1 300 and prob 0 0.5 act on one index
        // each.
        s.type("Steve /passive add on_damage_dealt_magic console/say a", "Steve /passive add on_block_break_wood say b",
                "Steve /passive cooldown 700", "Steve /passive cooldown message &cWait", "Steve /passive cooldown type chat",
                "Steve /passive cooldown visual true", "Steve /passive cooldown id grp", "Steve /passive delay 1 300",
                "Steve /passive prob 0 0.5", "Steve /passive prob shared true", "Steve /passive slot armor");
        String before = s.type("Steve /passive list");
        Matcher code = Pattern.compile("copy_to_clipboard: (\\S+)]").matcher(s.type("Steve /passive export"));
        assertTrue(code.find());
        // The code is split after ten characters into two arguments, which must import the same as
        // the whole code.
        String half = code.group(1).substring(0, 10), rest = code.group(1).substring(10);
        s.type("give Steve IRON_SWORD", "Steve /passive import " + half + " " + rest);
        // Import without --append replaces, so the new item lists exactly as the old one did.
        assertEquals(before, s.type("Steve /passive list"));
        // With --append the two imported passives follow the two already there, and the second
        // lands at #3.
        String out = s.type("Steve /passive import " + code.group(1) + " --append", "Steve /passive list");
        assertTrue(out.contains("#3 [PASSIVE] trigger=on_block_break_wood"), out);
        assertTrue(s.type("Steve /passive import").contains("Usage: /passive import <code> [--append]"));
    }

    @Test
    void ownTimersPerAbilityAndSharedTimersPerId() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // cooldown 600000 with no index sets each active. Without an id each ability keeps its own
        // timer, so b fires while a waits.
        s.type("Steve /active add right_click say a", "Steve /active add left_click say b", "Steve /active cooldown 600000");
        String out = s.type("click Steve right", "click Steve left", "click Steve right");
        assertEquals(1, count(out, "say a"), out);
        assertTrue(out.contains("say b"), out);
        // reset all takes effect on the tick, after which both actives share the timer grp.
        s.type("Steve /active cooldown reset all", "tick", "Steve /active cooldown id grp",
                "Steve /active cooldown message %remaining_ms% left");
        // a starts the grp timer, which blocks b. No type was set, so the message goes to the
        // action bar, with %remaining_ms% in whole milliseconds.
        out = s.type("click Steve right", "click Steve left");
        assertTrue(out.contains("say a") && !out.contains("say b"), out);
        Matcher left = Pattern.compile("Steve action bar: (\\d+) left").matcher(out);
        assertTrue(left.find(), out);
        long remainingMs = Long.parseLong(left.group(1));
        assertTrue(remainingMs >= 0 && remainingMs <= 600000, out);
        // reset 1, applied on the next tick, lets b fire again.
        out = s.type("Steve /active cooldown reset 1", "tick", "click Steve left");
        assertTrue(out.contains("Steve ran: say b"), out);
    }

    @Test
    void blockFamilies() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /passive add on_block_break_stone say stone", "Steve /passive add on_block_break_wood say wood",
                "Steve /passive add on_block_break_ores say ore", "Steve /passive add on_block_break_deepslate_iron_ore say exact");
        // GRANITE and COBBLED_DEEPSLATE are in the STONES set. SANDSTONE and GLOWSTONE end in
        // STONE but are not in it, since the stone filter matches exact names only.
        String out = s.type("break Steve GRANITE", "break Steve COBBLED_DEEPSLATE", "break Steve SANDSTONE", "break Steve GLOWSTONE");
        assertEquals(2, count(out, "say stone"), out);
        // Names ending in _LOG, _WOOD or _PLANKS match wood, so a stripped log counts and STICK
        // does not.
        out = s.type("break Steve STRIPPED_OAK_LOG", "break Steve OAK_WOOD", "break Steve BIRCH_PLANKS", "break Steve STICK");
        assertEquals(3, count(out, "say wood"), out);
        // REDSTONE_ORE and DEEPSLATE_IRON_ORE end in _ORE, the exact filter matches only the
        // second, and DEEPSLATE falls under stone.
        out = s.type("break Steve REDSTONE_ORE", "break Steve DEEPSLATE_IRON_ORE", "break Steve DEEPSLATE");
        assertEquals(2, count(out, "say ore"), out);
        assertEquals(1, count(out, "say exact"), out);
        assertEquals(1, count(out, "say stone"), out);
    }

    @Test
    void indexesCountOnlyTheirTypeAndBadOnesAreCaught() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /active add right_click say a", "Steve /passive add on_move say p", "Steve /active add left_click say c");
        // After remove 1 only active #0 is left, so set 1, prob 5, cooldown 100 4 and force 7 each
        // print 'Index out of range.', and prob 0 1.5 fails on the chance instead.
        String out = s.type("Steve /active remove 1", "Steve /active set x say y", "Steve /active set 1 say y",
                "Steve /active prob 0 1.5", "Steve /active prob 5 0.5", "Steve /active cooldown 100 4", "Steve /active cooldown force 7",
                "tick", "Steve /active list", "Steve /passive list");
        assertTrue(out.contains("Removed active #1."), out);
        assertFalse(out.contains("say y"), out);
        assertEquals(4, count(out, "Index out of range."), out);
        assertTrue(out.contains("Chance must be 0.0-1.0."), out);
        // cd=0ms shows that the bad cooldown index changed nothing.
        assertTrue(out.contains("#0 [ACTIVE] trigger=right_click exec=PLAYER cmd=say a cd=0ms"), out);
        assertFalse(out.contains("say c"), out);
        assertTrue(out.contains("#0 [PASSIVE] trigger=on_move"), out);
    }

    @Test
    void itemTagEntryDelayAndPinForms() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // Entries split on %%;%%, and each key is split from its value on %%:%%. command,
        // commandasop, consolecmd and console_command give the PLAYER, ASOP and CONSOLE modes, and
        // -pin is dropped from the command. delay takes seconds, then a mode word, then the
        // command, so 1.5 becomes 1500 ms.
        String out = s.type("tag Steve itemtag:actions command%%:%%say a%%;%%commandasop%%:%%say b%%;%%consolecmd%%:%%-pin say c"
                + "%%;%%console_command%%:%%say d%%;%%delay%%:%%1.5 console say e%%;%%delay%%:%%soon command say x"
                + "%%;%%message%%:%%hello%%;%%%%;%%command%%:%%-pin", "Steve /active importtag", "Steve /active paste", "Steve /active list");
        // Of the nine entries, five are kept; the unparsable delay, the message, the empty entry
        // and the command holding only -pin are dropped.
        assertTrue(out.contains("Imported 5 tag action(s)"), out);
        // Imported entries get the trigger on_right_click.
        assertTrue(out.contains("#0 [ACTIVE] trigger=on_right_click exec=PLAYER cmd=say a"), out);
        assertTrue(out.contains("#1 [ACTIVE] trigger=on_right_click exec=ASOP cmd=say b"), out);
        assertTrue(out.contains("#2 [ACTIVE] trigger=on_right_click exec=CONSOLE cmd=say c cd=0ms delay=0ms"), out);
        assertTrue(out.contains("#3 [ACTIVE] trigger=on_right_click exec=CONSOLE cmd=say d"), out);
        assertTrue(out.contains("#4 [ACTIVE] trigger=on_right_click exec=CONSOLE cmd=say e cd=0ms delay=1500ms"), out);
        // A stick without the tag reports no actions.
        assertTrue(s.type("give Steve STICK", "Steve /active importtag").contains("No ItemTag actions found on this item."));
    }
}
