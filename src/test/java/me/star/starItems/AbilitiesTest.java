/*
 * Runs each ability trigger end to end. The /active or /passive commands put abilities on the
 * diamond sword Steve holds, then lines such as click, damage, move or break are typed at the
 * server, and each test checks what it printed. Each test gets its own temporary folder, so the
 * server, its abilities file and Steve start fresh every time. Output is matched as text, so
 * changing a message format or an exec-mode label breaks these assertions.
 */
package me.star.starItems;

import static me.star.starItems.ConsoleSession.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The abilities at run time, one test a job, fired by the stand-in server's events. */
class AbilitiesTest {

    /**
     * JUnit makes a new empty directory for each test, and the server keeps its plugin data
     * beneath it.
     */
    @TempDir
    File folder;

    @Test
    void activeTriggersRunInTheirExecModes() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // With no prefix the command runs as the player, console/ runs it as the console, and
        // asop/ runs it as the player with op; the last line uses the on_-prefixed form of a
        // trigger name.
        s.type("Steve /active add right_click say r %player%", "Steve /active add left_click console/say l",
                "Steve /active add sneak_right_click asop/say sr", "Steve /active add on_sneak_left_click say sl");
        String out = s.type("click Steve right", "click Steve left");
        assertTrue(out.contains("Steve ran: say r Steve (op: false)\nCONSOLE ran: say l (op: true)"), out);
        // A single 'say r ' line means the right click fired its ability once and the left click
        // fired only its own.
        assertEquals(1, count(out, "say r "), out);
        out = s.type("sneak Steve on", "click Steve right", "click Steve left");
        assertTrue(out.contains("Steve ran: say sr (op: true)\nSteve ran: say sl (op: false)"), out);
        // While Steve is sneaking, the sneak variants answer the clicks and the plain right_click
        // ability stays silent.
        assertFalse(out.contains("say r "), out);
        // asop/ lends op for that one command only, so Steve's own /op check afterwards still
        // reports false.
        assertTrue(s.type("Steve /op").contains("(op: false)"));
    }

    @Test
    void damageTakenTriggers() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /passive add on_damage_taken say taken", "Steve /passive add on_blocking say blocked",
                "Steve /passive add when_health_below_0.5 say below", "Steve /passive add when_health_above_0.9 say above",
                "Steve /passive add reach_health_below_0.5 say reached");
        // On a 20-point health bar, 1 damage leaves 19/20 = 0.95. That is above 0.9 and not below
        // 0.5, so only taken and above fire.
        String out = s.type("damage Steve 1");
        assertTrue(out.contains("say taken") && out.contains("say above"), out);
        assertFalse(out.contains("below") || out.contains("reached") || out.contains("blocked"), out);
        // Ten more damage leaves 9/20 = 0.45, so below 0.5 holds, and the reach_ trigger fires
        // because health has just crossed 0.5.
        out = s.type("damage Steve 10");
        assertTrue(out.contains("say below") && out.contains("say reached"), out);
        // The first hit lands before the shield is raised, so exactly one blocked line shows that
        // on_blocking needs it. Health stays below 0.5, so reach_ does not fire again.
        out = s.type("damage Steve 1", "shield Steve on", "damage Steve 1");
        assertEquals(1, count(out, "say blocked"), out);
        assertFalse(out.contains("reached"), out);
    }

    @Test
    void healingAcrossTheThresholdFiresOnce() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // On a 20-point bar, 14 damage leaves 6/20 = 0.3, below the threshold.
        s.type("Steve /passive add reach_health_above_0.5 say healed", "damage Steve 14");
        // Healing 6 reaches 12/20 = 0.6, crossing 0.5 upward, so the ability fires exactly once.
        assertEquals(1, count(s.type("heal Steve 6"), "Steve ran: say healed"));
        // Another 4 gives 16/20 = 0.8, but health was already above 0.5, so nothing fires.
        assertFalse(s.type("heal Steve 4").contains("healed"));
    }

    @Test
    void damageDealtFiltersPlaceholdersAndKills() throws Exception {
        // The JVM default locale is saved and put back in finally, so later tests keep their own
        // number formatting.
        Locale locale = Locale.getDefault();
        // A server whose locale writes decimal commas still fills in coordinates with points
        Locale.setDefault(Locale.GERMANY);
        try {
            ConsoleSession s = ConsoleSession.withSteve(folder);
            s.type("join Alex", "Steve /passive add on_damage_dealt_arrow say arrow %t% %target_x% %t_y% %t_z% %t_world%",
                    "Steve /passive add on_damage_dealt_melee say melee %target%", "Steve /passive add on_kill say kill %enemy%");
            // Alex is hit by an arrow and the zombie is hit twice in melee before the tick; the
            // two melee hits are expected to print a single melee line.
            String out = s.type("attack Steve Alex 1 arrow", "tick", "attack Steve zombie 5", "attack Steve zombie 5", "tick");
            // %t% is the target's name; %target_x% and the short %t_y% and %t_z% print with four
            // decimals and a point, and %t_world% gives the world name.
            assertTrue(out.contains("Steve ran: say arrow Alex 0.5000 64.0000 0.5000 world"), out);
            assertEquals(1, count(out, "say melee Zombie"), out);
            assertFalse(out.contains("kill"), out);
            // 25 damage kills the zombie. A trident counts as neither melee nor arrow, so only
            // on_kill fires.
            out = s.type("attack Steve zombie 25 trident");
            assertTrue(out.contains("Steve ran: say kill Zombie") && !out.contains("melee") && !out.contains("arrow"), out);
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    void movementAndSneaking() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /passive add on_move say moved", "Steve /passive add on_sneak say sneak", "Steve /passive add on_sneak_hold say hold");
        // A step of 0.9 by 0.2 is too small to count as a move, while 3 by 0 counts.
        assertFalse(s.type("move Steve 0.9 0.2").contains("moved"));
        assertTrue(s.type("move Steve 3 0").contains("Steve ran: say moved"));
        // on_sneak fires once when sneaking starts, and on_sneak_hold fires once per tick, so
        // twice over two ticks.
        String out = s.type("sneak Steve on", "tick 2");
        assertEquals(1, count(out, "say sneak"), out);
        assertEquals(2, count(out, "say hold"), out);
        assertFalse(s.type("sneak Steve off", "tick 2").contains("say"));
    }

    @Test
    void blockBreakFilters() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        s.type("Steve /passive add on_block_break_ores say ore", "Steve /passive add on_block_break_dirt say dirt",
                "Steve /passive add on_block_break say any");
        String out = s.type("break Steve IRON_ORE");
        assertTrue(out.contains("say ore") && out.contains("say any") && !out.contains("dirt"), out);
        out = s.type("break Steve DIRT");
        assertTrue(out.contains("say dirt") && !out.contains("ore"), out);
    }

    @Test
    void slotFilterPicksTheSlot() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // The helmet is given into the hand, and the slot filter on the passive is set to helmet.
        s.type("give Steve DIAMOND_HELMET", "Steve /passive add on_move say helm", "Steve /passive slot helmet");
        // A helmet held in the hand is not in the helmet slot, so the move stays silent.
        assertFalse(s.type("move Steve 2 0").contains("helm"));
        assertTrue(s.type("wear Steve head", "move Steve 4 0").contains("Steve ran: say helm"));
        // Once main_hand is required, the worn helmet no longer matches.
        assertFalse(s.type("Steve /passive slot main_hand", "move Steve 6 0").contains("say helm"));
    }

    @Test
    void cooldownBlocksAndTellsTheRemainingTime() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // 600000 ms is 12000 ticks at 50 ms a tick, the length the visual cooldown reports on the
        // DIAMOND_SWORD. The &c code turns the chat message red, and %remaining% prints seconds
        // with one decimal.
        s.type("Steve /active add right_click say a", "Steve /active cooldown 600000", "Steve /active cooldown visual true",
                "Steve /active cooldown message &cWait %remaining%s", "Steve /active cooldown type chat");
        // The second click falls inside the cooldown, so it prints the Wait message instead of
        // running the command.
        String out = s.type("click Steve right", "click Steve right");
        assertEquals(1, count(out, "Steve ran: say a"), out);
        assertEquals(1, count(out, "Wait"), out);
        assertTrue(out.contains("Steve cooldown: DIAMOND_SWORD 12000 ticks"), out);
        Matcher wait = Pattern.compile("Steve chat \\(red\\): Wait (\\d+\\.\\d)s").matcher(out);
        assertTrue(wait.find(), out);
        double remainingSeconds = Double.parseDouble(wait.group(1));
        // The remaining time can be at most 600.0 s, the full cooldown.
        assertTrue(remainingSeconds >= 0 && remainingSeconds <= 600, out);
        // Shortened to 1 ms, the running timer has run out by the next tick
        assertTrue(s.type("Steve /active cooldown 1", "tick", "click Steve right").contains("Steve ran: say a"));
    }

    @Test
    void delayRunsLaterWithTheTargetAsItWas() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // delay 0 100 puts 100 ms, two 50 ms ticks, on ability #0 of each type.
        s.type("join Alex", "Steve /passive add on_damage_dealt say hit %t% %t_x%", "Steve /passive delay 0 100",
                "Steve /active add right_click say later", "Steve /active delay 0 100");
        // Alex moves before the delay ends, yet the delayed command prints his old x of 0.5, so
        // placeholders are filled when the ability fires, not when its command runs.
        String out = s.type("attack Steve Alex 1", "move Alex 10 10");
        assertFalse(out.contains("say hit"), out);
        assertTrue(s.type("tick 2").contains("Steve ran: say hit Alex 0.5000"));
        // Steve quits before the 100 ms pass, and three ticks later the queued active still has
        // not run.
        assertFalse(s.type("click Steve right", "quit Steve", "tick 3").contains("say later"));
    }

    @Test
    void probabilityDecidesAndSharedChancesFireTogether() throws Exception {
        ConsoleSession s = ConsoleSession.withSteve(folder);
        // Index 0 gets chance 0, and indexes 1 and 2 get 0.5 each; with shared true, a and b must
        // fire or skip together.
        s.type("Steve /active add right_click say never", "Steve /active add right_click say a", "Steve /active add right_click say b",
                "Steve /active prob 0 0", "Steve /active prob 1 0.5", "Steve /active prob 2 0.5", "Steve /active prob shared true");
        int fired = 0;
        for (int i = 0; i < 30; i++) {
            String out = s.type("click Steve right");
            assertFalse(out.contains("never"), out);
            assertEquals(out.contains("say a"), out.contains("say b"), out);
            if (out.contains("say a")) fired++;
        }
        // All 30 clicks firing, or none, has a chance of 2 × 0.5^30, about 1.9 in a billion, so
        // this seldom fails by luck.
        assertTrue(fired > 0 && fired < 30, "fired " + fired + " of 30");
    }
}
