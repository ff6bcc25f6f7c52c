/*
 * Keeps the MOTD list in a YAML file in the plugin data folder and mirrors it in the motds map
 * that the ping listener reads. The command handlers load the file, change it, save it and then
 * call reloadMotds, so the map matches the disk only after a successful save. Feedback goes to the
 * sender through MessageUtil. Failures fall back to JoinMessage.ensureFile for the file name
 * involved.
 */
package me.selsarel.bungeenews.motd;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

import me.selsarel.bungeenews.BungeeNews;
import me.selsarel.bungeenews.messages.JoinMessage;
import me.selsarel.bungeenews.util.MessageUtil;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public final class MotdManager {

	private static MotdManager instance = new MotdManager();

	public static MotdManager getInstance() {
		return instance;
	}

	/**
	 * Base name of the file that addMotd and reloadMotds read, with ".yml" appended.
	 */
	public String fileName = "motds";
	private BungeeNews plugin = BungeeNews.getInstance();
	/**
	 * Maps Integer index to String text and is rebuilt from zero on each reload.
	 */
	public HashMap motds = new HashMap();

	public final void addMotd(CommandSender sender, String[] args, int startAt) {
		boolean loop = true;
		// Retry once, after the file was recreated
		for (int tries = 0; loop && tries < 2; tries++) {
			try {
				Configuration configreader = ConfigurationProvider.getProvider(YamlConfiguration.class)
						.load(new File(this.plugin.getDataFolder(), this.fileName + ".yml"));
				// The next key is the current entry count, so with keys "0", "1" and "2" the new
				// text is stored under "3".
				int size = configreader.getKeys().size();
				configreader.set(String.valueOf(size), MessageUtil.joinArgs(args, startAt));
				ConfigurationProvider.getProvider(YamlConfiguration.class).save(configreader,
						new File(this.plugin.getDataFolder(), this.fileName + ".yml"));
				MessageUtil.sendMessage2(sender, "§aYou sucessfully added a motd! §8[" + size + "§8]");

				reloadMotds();

				loop = false;
			} catch (IOException e) {
				// After ensureFile runs for this.fileName, the loop makes its second and last
				// attempt, and if that also fails the sender gets no message.
				JoinMessage.getInstance().ensureFile(this.fileName);
			}
		}
	}

	public final void resetMotds(CommandSender sender, String name) {
		try {
			Configuration configreader = ConfigurationProvider.getProvider(YamlConfiguration.class)
					.load(new File(this.plugin.getDataFolder(), name + ".yml"));
			// An empty file stops here, before any save or reload.
			if (configreader.getKeys().size() <= 0) {
				MessageUtil.sendMessage2(sender, "§cThere is nothing to reset!");
				return;
			}
			Iterator keyIterator = configreader.getKeys().iterator();
			while (keyIterator.hasNext()) {
				String key = (String) keyIterator.next();
				// Setting a key to null removes it, so the saved file holds none of the old
				// entries.
				configreader.set(key, null);
			}
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(configreader,
					new File(this.plugin.getDataFolder(), name + ".yml"));
			if (configreader.getKeys().size() == 1) {
				MessageUtil.sendMessage2(sender, "§cYou reseted the motd sucessfully!");
			} else {
				MessageUtil.sendMessage2(sender, "§cYou reseted all motds sucessfully!");
			}
			reloadMotds();
		} catch (Exception e) {
			e.printStackTrace();
			JoinMessage.getInstance().ensureFile(name);
		}
	}

	public final void editMotd(CommandSender sender, String key, String[] args, int startAt, String name) {
		try {
			// The numeric check applies to args[2], while key is parsed separately below, and a
			// key that Integer.parseInt rejects ends in the catch.
			if (!MessageUtil.isNumber(args[2])) {
				MessageUtil.sendMessage2(sender,
						"§cYou have to use a number instead! §8/§eBungeeNews §6edit §8<§aCategory§8> §8<§aNumber§8> §8<§eMessage§8>");
				return;
			}
			Configuration configreader = ConfigurationProvider.getProvider(YamlConfiguration.class)
					.load(new File(this.plugin.getDataFolder(), name + ".yml"));
			// Only existing indexes can be edited, so with three entries keys 0 to 2 pass and 3 is
			// rejected.
			if (Integer.parseInt(key) > configreader.getKeys().size() - 1) {
				MessageUtil.sendMessage2(sender, "§cCould not found this message! §8[" + key + "§8]");
				return;
			}
			configreader.set(key, MessageUtil.joinArgs(args, startAt));
			ConfigurationProvider.getProvider(YamlConfiguration.class).save(configreader,
					new File(this.plugin.getDataFolder(), name + ".yml"));
			MessageUtil.sendMessage2(sender, "§aYou sucessfully edited it! §8[" + key + "§8]");
			// reloadMotds rereads this.fileName, not name, so the map always reflects the MOTD
			// file.
			reloadMotds();
		} catch (Exception e) {
			e.printStackTrace();
			JoinMessage.getInstance().ensureFile(name);
		}
	}
	
	public final void reloadMotds() {
		try {
			Configuration configreader = ConfigurationProvider.getProvider(YamlConfiguration.class)
					.load(new File(this.plugin.getDataFolder(), fileName + ".yml"));
			// Clearing happens only after a successful load, so a failed load keeps the old map.
			motds.clear();
			int index = 0;
			for (String key : configreader.getKeys()) {
				// File keys are not kept, and entries are renumbered 0, 1, 2 and so on in the
				// order getKeys returns them.
				motds.put(index, configreader.getString(key));
				index++;
			}
		} catch (Exception ex) {
			// ignored, the previous motds stay cleared or unchanged
		}
	}

}
