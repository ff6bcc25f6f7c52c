/*
 * Reads and writes the plugin's config.yml in the data folder through the BungeeCord YAML
 * provider, loading the file from disk again on every call instead of keeping a parsed copy.
 * createConfigFile must run first: it makes the folder and the file, then setupDefaults fills in
 * any missing keys, seeds the join-message server list and caches it in joinServers.
 * updateServerPing copies the ServerPing text into versionInfo. reload applies the defaults again
 * and restarts the timed message task when AutoStart allows it.
 */
package me.selsarel.bungeenews.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.selsarel.bungeenews.BungeeNews;
import me.selsarel.bungeenews.messages.JoinMessage;
import me.selsarel.bungeenews.messages.MessageTask;
import me.selsarel.bungeenews.util.MessageUtil;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public final class ConfigManager
{
  /**
   * Built eagerly when the class loads, so the plugin field below captures
   * BungeeNews.getInstance() at that moment; touching this class before onEnable sets the instance
   * leaves plugin null.
   */
  private static ConfigManager instance = new ConfigManager();

  public static ConfigManager getInstance()
  {
    return instance;
  }

  private BungeeNews plugin = BungeeNews.getInstance();

  public String prefixKey = "General.Prefix";
  public String autoStartKey = "Messages.AutoStart";
  public String fileName = "config";
  public String startDelayKey = "Messages.StartDelay";
  public String configUpdateKey = "Config.Update";
  public String intervalKey = "Messages.Interval";
  public String serverPingKey = "ServerPing";
  private String joinMessageServersKey = "JoinMessageServers";

  /**
   * Holds the ServerPing text under the key "version"; refreshed by updateServerPing.
   */
  public HashMap versionInfo = new HashMap();
  /**
   * Cached server names from JoinMessageServers, replaced each time setupDefaults runs.
   */
  public List joinServers = new ArrayList();

  public final void createConfigFile() throws IOException
  {

    if (!plugin.getDataFolder().exists())
      plugin.getDataFolder().mkdir();

    File file = new File(plugin.getDataFolder(), fileName + ".yml");

    if (!file.exists())
      try
      {
        file.createNewFile();
      } catch (IOException e)
      {
        e.printStackTrace();
      }

    // Called even when the file already existed, so keys missing from an older file are added
    // without touching values the user set.
    setupDefaults();
  }

  private void setupDefaults()
  {
    try
    {
      Map defaults = new HashMap();

      defaults.put(prefixKey, "&8[&aBungeeNews&8] ");
      defaults.put(serverPingKey, "&aServerping Status");
      defaults.put("Config.Version", plugin.getDescription().getVersion());

      addDefaults(defaults);


      defaults = new HashMap();

      defaults.put(configUpdateKey, true);
      defaults.put(autoStartKey, true);

      addDefaults(defaults);


      defaults = new HashMap();

      defaults.put(startDelayKey, 1);
      defaults.put(intervalKey, 5);

      addDefaults(defaults);


      // Loaded after the three batches were saved, so this copy already contains them and the save
      // below keeps them.
      Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), fileName + ".yml"));

      // Seeded only when the key is absent, with the name of every server the proxy knows; for
      // example, servers lobby and survival become [lobby, survival].
      if (cfg.get(joinMessageServersKey) == null)
      {
        List list = new ArrayList();

        Iterator iterator = ProxyServer.getInstance().getServers().entrySet().iterator();

        while (iterator.hasNext())
        {
          Map.Entry entry = (Map.Entry) iterator.next();

          list.add(((ServerInfo) entry.getValue()).getName());
        }

        cfg.set(joinMessageServersKey, list);
      }


      ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, new File(plugin.getDataFolder(), fileName + ".yml"));
      // Reads the list back from disk, so joinServers reflects a list the user edited as well as
      // one just seeded.
      joinServers = getStringList2(joinMessageServersKey);

    } catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Sets each entry only where the file has no value at that key, then saves. Entries are removed
   * from the passed map as they are visited, so the caller's map is empty afterwards. Any failure
   * is swallowed and nothing is written.
   */
  private void addDefaults(Map map)
  {

    try
    {
      Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), fileName + ".yml"));

      Iterator iterator = map.entrySet().iterator();

      while (iterator.hasNext())
      {
        Map.Entry entry = (Map.Entry) iterator.next();

        if (cfg.get(entry.getKey().toString()) == null)
          cfg.set(entry.getKey().toString(), entry.getValue());

        iterator.remove();
      }

      saveConfig(cfg);

    } catch (Exception ex)
    {
    }
  }

  private void saveConfig(Configuration con)
  {
    try
    {
      ConfigurationProvider.getProvider(YamlConfiguration.class).save(con, new File(plugin.getDataFolder(), fileName + ".yml"));
    } catch (Exception ex)
    {

    }
  }

  /**
   * Unlike the default in setupDefaults, this overwrites Config.Version with the running plugin
   * version every time.
   */
  public final void updateVersion()
  {
    try
    {
      Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), fileName + ".yml"));
      cfg.set("Config.Version", plugin.getDescription().getVersion());
      saveConfig(cfg);
    } catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Nulls every top-level key, saves the emptied file, then seeds it again with defaults,
   * including a fresh server list.
   */
  private void clearConfig() throws IOException
  {
    Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), fileName + ".yml"));

    for (String path : cfg.getKeys())
      cfg.set(path, null);

    ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, new File(plugin.getDataFolder(), fileName + ".yml"));
    setupDefaults();
  }

  public final void reload(CommandSender sender)
  {
    try
    {
      // This load throws IOException when the file is missing, which sends control to the catch
      // block that creates it again.
      Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), fileName + ".yml"));
      setupDefaults();

      MessageUtil.sendMessage2(sender, ChatColor.GREEN + "Sucessfully reloaded the configuration file!");

      // Cancel the running message task before it may be started again
      if (MessageTask.runningTasks.contains(1))
      {
        ProxyServer.getInstance().getScheduler().cancel(MessageTask.task);
        MessageTask.runningTasks.clear();
      }

      // The task starts again only when AutoStart is true in the file and JoinMessage.canStart
      // accepts the sender for "AutoStart".
      if (getBoolean2(autoStartKey) && JoinMessage.getInstance().canStart(sender, "AutoStart"))
        MessageTask.start();

    } catch (IOException e)
    {
      MessageUtil.sendConsoleMessage(ChatColor.GREEN + "Could not found the config file! Try again...");
      try
      {
        createConfigFile();
      } catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }
  }

  /**
   * Returns false both when the key is false and when the file cannot be read.
   */
  private boolean getBoolean2(String path)
  {
    try
    {
      Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), fileName + ".yml"));
      return cfg.getBoolean(path);
    } catch (IOException e)
    {
    }
    return false;
  }

  public final String getString2(String key)
  {
    try
    {
      Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), fileName + ".yml"));
      return cfg.getString(key);
    } catch (IOException e)
    {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Load, change and save in one step; the value, null included, is passed straight to
   * Configuration.set.
   */
  public final void setString(String key, String value)
  {
    try
    {
      Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), fileName + ".yml"));
      cfg.set(key, value);
      ConfigurationProvider.getProvider(YamlConfiguration.class).save(cfg, new File(plugin.getDataFolder(), fileName + ".yml"));
    } catch (Exception ex)
    {
      ex.printStackTrace();
    }
  }

  public final void updateServerPing()
  {
    try
    {
      Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), fileName + ".yml"));
      // Later reads of versionInfo see only the value cached here, so a changed ServerPing shows
      // up only after this runs again.
      versionInfo.put("version", cfg.getString(serverPingKey));
    } catch (IOException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Returns null, not an empty list, when the file cannot be read.
   */
  private List getStringList2(String path)
  {
    try
    {
      Configuration cfg = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), fileName + ".yml"));
      return cfg.getStringList(path);
    } catch (IOException e)
    {
      e.printStackTrace();
    }
    return null;
  }
}
