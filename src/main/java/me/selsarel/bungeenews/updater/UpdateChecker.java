/*
 * Reads the update switch from the main config and, unless it is off, schedules one UpdateTask run
 * on the proxy scheduler one second later. If the config cannot be read, a warning is logged and
 * the check is still scheduled.
 */
package me.selsarel.bungeenews.updater;

import java.io.File;
import java.util.concurrent.TimeUnit;

import me.selsarel.bungeenews.BungeeNews;
import me.selsarel.bungeenews.config.ConfigManager;
import me.selsarel.bungeenews.util.MessageUtil;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public final class UpdateChecker {

	/**
	 * Shared with UpdateTask, which reads the plugin name and version through it.
	 */
	static BungeeNews plugin = BungeeNews.getInstance();

	public static void checkForUpdates() {
		try {
			Configuration configreader = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), ConfigManager.getInstance().fileName + ".yml"));
			if(!configreader.getBoolean(ConfigManager.getInstance().configUpdateKey)) {
				MessageUtil.sendConsoleMessage("§8[§4UPDATER§8] §cDon't check for updates, because you disabled it!");
				return;
			}
		} catch(Exception e) {
			MessageUtil.sendConsoleMessage("§cUnable to read the config file! Someone destroyed it!");
		}
		ProxyServer.getInstance().getScheduler().schedule(plugin, new UpdateTask(), 1, TimeUnit.SECONDS);
	}

}
