package me.star.starItems.models;

public class Ability {

    public enum Type { ACTIVE, PASSIVE }
    public enum ExecMode { CONSOLE, ASOP, PLAYER }

    public enum MsgType { CHAT, ACTION_BAR }

    public enum SlotFilter {
        ANY, MAIN_HAND, OFF_HAND,
        ARMOR, HELMET, CHESTPLATE, LEGGINGS, BOOTS
    }

    public enum PassiveTrigger {
        WHEN_HEALTH_BELOW,
        WHEN_HEALTH_ABOVE,
        REACH_HEALTH_BELOW,
        REACH_HEALTH_ABOVE,
        ON_DAMAGE_TAKEN,
        ON_DAMAGE_DEALT,
        ON_KILL,
        ON_MOVE,
        ON_SNEAK,
        ON_SNEAK_HOLD,
        ON_BLOCKING,
        ON_BLOCK_BREAK,
        ALWAYS
    }

    public enum ActiveTrigger {
        ON_RIGHT_CLICK, ON_LEFT_CLICK, ON_SNEAK_RIGHT_CLICK, ON_SNEAK_LEFT_CLICK
    }

    private final Type type;
    private final String rawTrigger;
    private final PassiveTrigger passiveTrigger;
    private final ActiveTrigger activeTrigger;
    private final double triggerParam;  // trigger parameter; always 0 for active abilities

    private ExecMode execMode;
    private String command;
    private long cooldownMs;
    private boolean visualCooldown;
    private String cooldownMessage;     // null = no cooldown message
    private MsgType cooldownMsgType;
    private SlotFilter slotFilter;

    /** Shared cooldown group id. Abilities with the same id share one timer. Null = individual. */
    private String cooldownId;

    /** Delay in milliseconds before the ability command is executed. 0 = immediate. */
    private long delayMs;

    private String blockFilter;
    private String damageFilter;
    private double probability = 1.0;
    private boolean sharedProb = false;

    /**
     * Passive constructor.
     *
     * @param pt         the passive trigger type
     * @param param      trigger parameter
     * @param execMode   how the command is dispatched
     * @param command    the command to execute
     * @param cooldownMs cooldown in milliseconds (0 = no cooldown)
     * @param rawTrigger original trigger string
     */
    public Ability(PassiveTrigger pt, double param, ExecMode execMode, String command, long cooldownMs, String rawTrigger) {
        this.type = Type.PASSIVE;
        this.passiveTrigger = pt;
        this.activeTrigger = null;
        this.triggerParam = param;
        this.execMode = execMode;
        this.command = command;
        this.cooldownMs = cooldownMs;
        this.rawTrigger = rawTrigger;
        this.visualCooldown = false;
        this.cooldownMessage = null;
        this.cooldownMsgType = MsgType.ACTION_BAR;
        this.slotFilter = SlotFilter.ANY;
        this.cooldownId = null;
        this.delayMs = 0;
        this.probability = 1.0;
        this.blockFilter = null;
        this.damageFilter = null;
        this.sharedProb = false;
    }

    /**
     * Active constructor.
     */
    public Ability(ActiveTrigger at, ExecMode execMode, String command, long cooldownMs, String rawTrigger) {
        this.type = Type.ACTIVE;
        this.passiveTrigger = null;
        this.activeTrigger = at;
        this.triggerParam = 0;
        this.execMode = execMode;
        this.command = command;
        this.cooldownMs = cooldownMs;
        this.rawTrigger = rawTrigger;
        this.visualCooldown = false;
        this.cooldownMessage = null;
        this.cooldownMsgType = MsgType.ACTION_BAR;
        this.slotFilter = SlotFilter.ANY;
        this.cooldownId = null;
        this.delayMs = 0;
        this.probability = 1.0;
        this.blockFilter = null;
        this.damageFilter = null;
    }

    public Type getType() { return type; }
    public String getRawTrigger() { return rawTrigger; }
    public PassiveTrigger getPassiveTrigger() { return passiveTrigger; }
    public ActiveTrigger getActiveTrigger() { return activeTrigger; }
    public double getTriggerParam() { return triggerParam; }

    public ExecMode getExecMode() { return execMode; }

    public void setExecMode(ExecMode m) { this.execMode = m; }
    public String getCommand() { return command; }
    public void setCommand(String c) { this.command = c; }
    public long getCooldownMs() { return cooldownMs; }
    public void setCooldownMs(long ms) { this.cooldownMs = ms; }

    public boolean isVisualCooldown() { return visualCooldown; }
    public void setVisualCooldown(boolean v) { this.visualCooldown = v; }

    public String getCooldownMessage() { return cooldownMessage; }
    public void setCooldownMessage(String msg) { this.cooldownMessage = msg; }

    public MsgType getCooldownMsgType() { return cooldownMsgType; }
    public void setCooldownMsgType(MsgType t) { this.cooldownMsgType = t; }

    public SlotFilter getSlotFilter() { return slotFilter; }
    public void setSlotFilter(SlotFilter f) { this.slotFilter = f; }

    /** Null = individual cooldown; non-null = shared with other abilities using the same id. */
    public String getCooldownId() { return cooldownId; }
    public void setCooldownId(String id) { this.cooldownId = (id != null && !id.isBlank()) ? id : null; }

    /** Milliseconds to wait before executing the command. 0 = immediate. */
    public long getDelayMs() { return delayMs; }
    public void setDelayMs(long ms) { this.delayMs = Math.max(0, ms); }

    /** Block constraint, stored lower-case. Null = any block accepted. */
    public String getBlockFilter() { return blockFilter; }
    public void setBlockFilter(String f) { this.blockFilter = (f != null && !f.isBlank()) ? f.toLowerCase() : null; }

    /** Damage constraint, stored lower-case. Null = any. */
    public String getDamageFilter() { return damageFilter; }
    public void setDamageFilter(String f) { this.damageFilter = (f != null && !f.isBlank()) ? f.toLowerCase() : null; }

    /** Per-ability probability, clamped to 0.0–1.0. */
    public double getProbability() { return probability; }
    public void setProbability(double p) { this.probability = Math.max(0, Math.min(1, p)); }

    public boolean isSharedProb() { return sharedProb; }
    public void setSharedProb(boolean s) { this.sharedProb = s; }

    /** Builds the final command string, replacing %player% and clearing the target placeholders. */
    public String buildCommand(String playerName) {
        return buildCommand(playerName, "", "", "", "", "");
    }

    public String buildCommand(String playerName, String targetName) {
        return buildCommand(playerName, targetName, "", "", "", "");
    }

    /**
     * Full placeholder replacement including positional ones.
     * All args may be empty strings (replaced with "" effectively).
     *
     * Supported placeholders:
     *   %player%             → player name
     *   %target% / %enemy% / %t%  → target name
     *   %target_x% / %t_x%  → target X coordinate
     *   %target_y% / %t_y%  → target Y coordinate
     *   %target_z% / %t_z%  → target Z coordinate
     *   %target_world% / %t_world% → target world name
     */
    public String buildCommand(String playerName, String targetName,
                               String tx, String ty, String tz, String tw) {
        return command
                .replace("%player%",       playerName)
                .replace("%target%",       targetName)
                .replace("%enemy%",        targetName)
                .replace("%t%",            targetName)
                .replace("%target_x%",     tx)
                .replace("%target_y%",     ty)
                .replace("%target_z%",     tz)
                .replace("%target_world%", tw)
                .replace("%t_x%",          tx)
                .replace("%t_y%",          ty)
                .replace("%t_z%",          tz)
                .replace("%t_world%",      tw);
    }

    @Override
    public String toString() {
        return String.format("[%s] trigger=%s exec=%s cmd=%s cd=%dms delay=%dms visual=%b slot=%s cdId=%s block=%s dmg=%s prob=%.2f shared=%b msg=%s(%s)",
                type, rawTrigger, execMode, command, cooldownMs, delayMs, visualCooldown, slotFilter,
                cooldownId != null ? cooldownId : "none",
                blockFilter != null ? blockFilter : "any",
                damageFilter != null ? damageFilter : "any",
                probability, sharedProb,
                cooldownMessage != null ? cooldownMessage : "none", cooldownMsgType);
    }
}
