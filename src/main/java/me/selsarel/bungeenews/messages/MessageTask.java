/*
 * Holds the shared state of the broadcast job. start schedules a BroadcastTask on the proxy
 * scheduler and stores the handle and a running flag in static fields. JoinMessage reads and
 * clears those fields when it checks, stops or resets the job.
 */
package me.selsarel.bungeenews.messages;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import me.selsarel.bungeenews.BungeeNews;
import me.selsarel.bungeenews.config.ConfigManager;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public final class MessageTask {
   // contains 1 while the broadcast task is scheduled
   public static ArrayList runningTasks = new ArrayList();
   public static ScheduledTask task;
   private static BungeeNews plugin = BungeeNews.getInstance();

   public static void start() throws IOException {
      Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(plugin.getDataFolder(), ConfigManager.getInstance().fileName + ".yml"));
      File messagesFile = new File(plugin.getDataFolder(), JoinMessage.getInstance().fileName + ".yml");
      // The flag is added only after the main config loads, so a load failure records nothing.
      runningTasks.add(1);
      // Delay and interval are read as minutes: with a delay of 2 and an interval of 5, the first
      // broadcast comes two minutes after start and then every five.
      task = ProxyServer.getInstance().getScheduler().schedule(plugin, new BroadcastTask(messagesFile), config.getInt(ConfigManager.getInstance().startDelayKey), config.getInt(ConfigManager.getInstance().intervalKey), TimeUnit.MINUTES);
   }
}
