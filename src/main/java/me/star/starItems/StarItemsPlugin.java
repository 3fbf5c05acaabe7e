/*
 * Builds the shared cooldown, ability, clipboard and item-tag managers when the server enables the
 * plugin. It then hands the plugin to the /active and /passive command executors and to the
 * ability listener, and registers a second listener for the ability view. On disable it saves the
 * abilities. The getters return the managers built here, so they return null until onEnable has
 * run.
 */
package me.star.starItems;

import me.star.starItems.commands.AbilityCommand;
import me.star.starItems.listeners.AbilityListener;
import me.star.starItems.listeners.AbilityViewListener;
import me.star.starItems.managers.AbilityManager;
import me.star.starItems.managers.ClipboardManager;
import me.star.starItems.managers.CooldownManager;
import me.star.starItems.managers.ItemTagImporter;
import me.star.starItems.models.Ability;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class StarItemsPlugin extends JavaPlugin {

    private CooldownManager cooldownManager;
    private AbilityManager abilityManager;
    private ClipboardManager clipboardManager;
    private ItemTagImporter itemTagImporter;

    @Override
    public void onEnable() {
        // The managers come first: the commands and listeners take them in their constructors
        cooldownManager = new CooldownManager();
        // AbilityManager is given the plugin, and onDisable saves through it; the tests expect
        // plugins/StarItems/abilities.yml to keep its abilities across a reload.
        abilityManager = new AbilityManager(this);
        clipboardManager = new ClipboardManager();
        itemTagImporter = new ItemTagImporter(getLogger());

        // Both commands use one AbilityCommand class, and only the Ability.Type passed here
        // separates them, so /active lists and edits actives and /passive edits passives.
        getCommand("active").setExecutor(new AbilityCommand(this, Ability.Type.ACTIVE));
        getCommand("passive").setExecutor(new AbilityCommand(this, Ability.Type.PASSIVE));

        Bukkit.getPluginManager().registerEvents(new AbilityListener(this), this);
        Bukkit.getPluginManager().registerEvents(new AbilityViewListener(), this);
    }

    @Override
    public void onDisable() {
        // abilityManager is null when enabling failed before it was built, and then there is
        // nothing to save.
        if (abilityManager != null) abilityManager.save();
    }

    public AbilityManager getAbilityManager() { return abilityManager; }
    public CooldownManager getCooldownManager() { return cooldownManager; }
    public ClipboardManager getClipboardManager() { return clipboardManager; }
    public ItemTagImporter getItemTagImporter() { return itemTagImporter; }
}
