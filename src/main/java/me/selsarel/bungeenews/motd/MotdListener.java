/*
 * Answers proxy pings with a random stored MOTD and an optional custom version label, and greets
 * players who join listed servers with a random join message. Ping text comes from the shared
 * MotdManager map. The version label and server list come from ConfigManager. Both handlers are
 * static and read that shared state on every event.
 */
package me.selsarel.bungeenews.motd;

import java.util.Random;

import me.selsarel.bungeenews.config.ConfigManager;
import me.selsarel.bungeenews.messages.JoinMessage;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public final class MotdListener implements Listener {

	@EventHandler(priority = EventPriority.HIGHEST)
	public static void onProxyPing(ProxyPingEvent event) {
		try {
			ServerPing response = event.getResponse();
			// An empty map leaves the proxy's own description untouched.
			if (MotdManager.getInstance().motds.size() != 0) {
				Object[] keys = MotdManager.getInstance().motds.keySet().toArray();
				// Keys are the indexes 0 to n-1 set by reloadMotds, so with three entries
				// nextInt(3) picks one of them.
				Object randomKey = keys[new Random().nextInt(keys.length)];
				String message = ChatColor.translateAlternateColorCodes('&',
						((String) MotdManager.getInstance().motds.get(randomKey)).replace("%newline%", "\n"));
				// Fall back to the plain description where setDescriptionComponent is missing
				try {
					response.setDescriptionComponent(new TextComponent(message));
				} catch (NoSuchMethodError e) {
					response.setDescription(message);
				}
			}
			String version;
			if (ConfigManager.getInstance().versionInfo.size() != 0) {
				version = (String) ConfigManager.getInstance().versionInfo.get("version");
				// Text of one character or less keeps the default version, while "&c1.8" becomes
				// "§c1.8".
				if (version.length() > 1) {
					response.setVersion(new ServerPing.Protocol(version.replace("&", "§"), 47));
				}
			}
			event.setResponse(response);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@EventHandler
	public static void onServerConnected(ServerConnectedEvent event) {
		// An empty server list turns join messages off, and otherwise the target server's name
		// must be in the list.
		if (ConfigManager.getInstance().joinServers.size() == 0) {
			return;
		} else if (!ConfigManager.getInstance().joinServers.contains(event.getServer().getInfo().getName())) {
			return;
		}
		String message = JoinMessage.getInstance().getRandomMessage();
		// A null result means nothing is sent.
		if (message == null) {
			return;
		}
		event.getPlayer().sendMessage(message);
	}

}
