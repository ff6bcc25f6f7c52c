/*
 * Fetches the latest published plugin version from the SpigotMC update endpoint and compares it
 * with the version in the plugin description. The result is written to the console. Each run is
 * scheduled by UpdateChecker.
 */
package me.selsarel.bungeenews.updater;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import me.selsarel.bungeenews.util.MessageUtil;

final class UpdateTask implements Runnable {
	
	@Override
	public final void run() {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL("https://api.spigotmc.org/legacy/update.php?resource=34308").openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			String oldVersion = UpdateChecker.plugin.getDescription().getVersion();
			// Only the first response line is used, with letters and spaces stripped, so "v1.5
			// beta" becomes "1.5". An empty body makes readLine return null, and the call then
			// throws and reaches the failure message.
			String newVersion = new BufferedReader(new InputStreamReader(connection.getInputStream())).readLine().replaceAll("[a-zA-Z ]", "");
			// This is plain string equality, so any difference, older or newer, prints the banner.
			if (!newVersion.equals(oldVersion)) {
				MessageUtil.sendConsoleMessage("§c#####################################################################");
				MessageUtil.sendConsoleMessage("§cThere is a new version of§a " + UpdateChecker.plugin.getDescription().getName() + " §4available on SpigotMC");
				MessageUtil.sendConsoleMessage("§aDownload it here:§e https://www.spigotmc.org/resources/34308/updates");
				MessageUtil.sendConsoleMessage("§aNew version:§7 " + newVersion + " §cYour version:§7 " + oldVersion);
				MessageUtil.sendConsoleMessage("§c#####################################################################");
			} else {
				MessageUtil.sendConsoleMessage("§8[§2UPDATER§8] §aYou are using the latest version of " + UpdateChecker.plugin.getDescription().getName() + "!");
			}
		} catch (Exception exception) {
			MessageUtil.sendConsoleMessage("§8[§4UPDATER§8] §cFailed to check updates for " + UpdateChecker.plugin.getDescription().getName() + "! §ePlease check the internet connection! Or is SpigotMC down?");
		}
	}
}
