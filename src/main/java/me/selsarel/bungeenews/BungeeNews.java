/*
 * Entry point of the proxy plugin: on enable it stores itself as a shared instance, creates or
 * fills the config file, stamps the plugin version into it, prepares the message and MOTD files
 * and loads them. It then starts the timed messages, registers the MOTD listener and the command,
 * and checks for updates. Disabling only writes a banner to the console.
 */
package me.selsarel.bungeenews;

import java.io.IOException;

import me.selsarel.bungeenews.config.ConfigManager;
import me.selsarel.bungeenews.messages.BungeeNewsCommand;
import me.selsarel.bungeenews.messages.JoinMessage;
import me.selsarel.bungeenews.motd.MotdListener;
import me.selsarel.bungeenews.motd.MotdManager;
import me.selsarel.bungeenews.updater.UpdateChecker;
import me.selsarel.bungeenews.util.MessageUtil;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public class BungeeNews extends Plugin
{

  /**
   * Set in onEnable and null until then; other singletons read it when they are first created.
   */
  private static BungeeNews instance;

  public static BungeeNews getInstance()
  {
    return instance;
  }

  @Override
  public void onEnable()
  {

    // Must run before ConfigManager is first touched, because ConfigManager copies this instance
    // into its plugin field when its class loads.
    instance = this;

    try
    {
      // Runs first because every later step reads config.yml; an I/O failure is only printed and
      // start-up continues.
      ConfigManager.getInstance().createConfigFile();
    } catch (IOException e)
    {
      e.printStackTrace();
    }

    ConfigManager.getInstance().updateVersion();

    MessageUtil.sendConsoleMessage(ChatColor.DARK_GRAY + "########################");
    MessageUtil.sendConsoleMessage(ChatColor.GREEN + "BungeeNews enabled!");
    MessageUtil.sendConsoleMessage(ChatColor.DARK_GRAY + "########################");

    JoinMessage.getInstance().ensureFile(JoinMessage.getInstance().fileName);
    JoinMessage.getInstance().ensureFile(MotdManager.getInstance().fileName);
    MotdManager.getInstance().reloadMotds();
    ConfigManager.getInstance().updateServerPing();
    JoinMessage.getInstance().loadMessages();

    try
    {
      // Scheduling uses the intervals loaded just above, so it has to come after loadMessages().
      JoinMessage.getInstance().autoStart(ProxyServer.getInstance().getConsole());
    } catch (Exception e1)
    {
      e1.printStackTrace();
    }

    getProxy().getPluginManager().registerListener(this, new MotdListener());
    getProxy().getPluginManager().registerCommand(this, new BungeeNewsCommand());
    UpdateChecker.checkForUpdates();

  }

  @Override
  public void onDisable()
  {
    MessageUtil.sendConsoleMessage(ChatColor.DARK_GRAY + "########################");
    MessageUtil.sendConsoleMessage(ChatColor.GREEN + "Save all files...");
    MessageUtil.sendConsoleMessage(ChatColor.RED + "BungeeNews disabled!");
    MessageUtil.sendConsoleMessage(ChatColor.DARK_GRAY + "########################");
  }

}
