/*
 * Sends prefixed, colour-translated messages to players and the console, and offers small argument
 * helpers for commands. Each send method reloads the main config file to read the current prefix,
 * so prefix edits apply without a restart. If that file cannot be read, the message is dropped,
 * and the two main senders try to recreate the config instead.
 */
package me.selsarel.bungeenews.util;

import java.io.File;
import java.io.IOException;

import me.selsarel.bungeenews.BungeeNews;
import me.selsarel.bungeenews.config.ConfigManager;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public final class MessageUtil {

	private static BungeeNews plugin = BungeeNews.getInstance();
	/**
	 * Appended to the configured prefix and not read from the config.
	 */
	private static String noPermissionMessage = "§cYou are not permitted to do that!";

	public static void sendMessage2(CommandSender sender, String message) {
		try {
			Configuration configreader = ConfigurationProvider.getProvider(YamlConfiguration.class)
					.load(new File(plugin.getDataFolder(), ConfigManager.getInstance().fileName + ".yml"));
			// The prefix is joined before translation, so & codes in both the prefix and the
			// message become colours.
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
					configreader.getString(ConfigManager.getInstance().prefixKey) + message));
		} catch (IOException e) {
			// The message is not resent after the file is recreated.
			try {
				ConfigManager.getInstance().createConfigFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void sendConsoleMessage(String message) {
		try {
			Configuration configreader = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), ConfigManager.getInstance().fileName + ".yml"));
			ProxyServer.getInstance().getConsole().sendMessage(
					ChatColor.translateAlternateColorCodes('&',
							configreader.getString(ConfigManager.getInstance().prefixKey) + message));
		} catch (IOException e) {
			try {
				ConfigManager.getInstance().createConfigFile();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void sendNoPermission(CommandSender sender) {
		try {
			Configuration configreader = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), ConfigManager.getInstance().fileName + ".yml"));
			sender.sendMessage(ChatColor.translateAlternateColorCodes('&',
					configreader.getString(ConfigManager.getInstance().prefixKey) + noPermissionMessage));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Joins args from start with single spaces and always adds one trailing space, so
	 * ["add","Hello","world"] from 1 gives "Hello world ". A start at or past the end gives " ".
	 */
	public static String joinArgs(String[] args, int start) {
		StringBuilder msg = new StringBuilder();
		for (int i = start; i < args.length; i++) {
			if (i != start)
				msg.append(" ");
			msg.append(args[i]);
		}
		return msg.toString() + " ";
	}

	/**
	 * Accepts anything Double.parseDouble parses, such as "3", "-1" or "2.5". A null argument
	 * throws NullPointerException instead of returning false.
	 */
	public static boolean isNumber(String s) {
		try {
			Double.parseDouble(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	public static void reloadConfig(CommandSender sender, String fileName) {
		try {
			// Loading only checks that the file parses, and the sender is told whether it did.
			ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), fileName + ".yml"));
			sendMessage2(sender, "§aReloaded§e " + fileName + "§a!");
		} catch (IOException ex) {
			ex.printStackTrace();
			sendMessage2(sender, "§cError while reloading§e " + fileName + "§c!");
		}
	}

}
