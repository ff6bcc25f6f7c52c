/*
 * Manages the news messages kept in a YAML file in the plugin data folder and the commands around
 * them: adding, editing, listing and clearing entries, private and broadcast chat lines, and
 * starting or stopping the periodic broadcast. Entries are saved under numeric string keys
 * counting from 0. After a change, loadMessages copies them into an index-keyed cache that
 * getRandomMessage serves to BroadcastTask. Running state lives in MessageTask's static fields.
 * canStart, stopMessages and resetMessages check or clear those fields. ensureFile recreates a
 * missing file, mostly after a load or save fails.
 */
package me.selsarel.bungeenews.messages;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import lombok.SneakyThrows;

import me.selsarel.bungeenews.BungeeNews;
import me.selsarel.bungeenews.config.ConfigManager;
import me.selsarel.bungeenews.util.MessageUtil;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public final class JoinMessage {
   /**
    * Read once when the singleton below is built, so BungeeNews must already have its instance set
    * when this class is first used.
    */
   private BungeeNews plugin = BungeeNews.getInstance();
   // cached messages, keyed by their position in the messages file
   private HashMap messages = new HashMap();
   /**
    * Built when the class is first initialized, so every caller shares one cache and one default
    * file name.
    */
   private static JoinMessage instance = new JoinMessage();
   /**
    * Base name without .yml, used by addMessage, canStart, validateEdit and loadMessages.
    * editMessage, resetMessages and listMessages take their own name instead.
    */
   public String fileName = "messages";

   public static JoinMessage getInstance() {
      return instance;
   }

   /**
    * The key argument is the entry to overwrite and must parse as an int. The new text is joined
    * from msg[msgPos] onward. The file is recreated only when an exception is thrown.
    */
   public final void editMessage(CommandSender sender, String key, String[] msg, int msgPos, String fileName) {
      try {
         // msg[2] is the Number argument of the usage line; a non-numeric value stops here before
         // any file is read.
         if (!MessageUtil.isNumber(msg[2])) {
            MessageUtil.sendMessage2(sender, "§cYou have to use a number instead! §8/§eBungeeNews §6edit §8<§aCategory§8> §8<§aNumber§8> §8<§eMessage§8>");
            return;
         }

         Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.plugin.getDataFolder(), fileName + ".yml"));
         // This bound check treats keys as consecutive numbers from 0, the way addMessage writes
         // them. With keys 0..4, a key above 4 is rejected.
         if (Integer.parseInt(key) > config.getKeys().size() - 1) {
            MessageUtil.sendMessage2(sender, "§cCould not found this message! §8[" + key + "§8]");
            return;
         }

         // The file is saved before loadMessages runs. That call rereads this.fileName, so it
         // picks up the edit only when the given name matches it.
         config.set(key, MessageUtil.joinArgs(msg, msgPos));
         ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(this.plugin.getDataFolder(), fileName + ".yml"));
         MessageUtil.sendMessage2(sender, "§aYou sucessfully edited it! §8[" + key + "§8]");
         this.loadMessages();
         return;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.ensureFile(fileName);
   }

   public final void addMessage(CommandSender sender, String[] msg, int msgPos) {
      // retries once, after recreating the file, when loading or saving fails
      for(int tries = 0; tries < 2; ++tries) {
         try {
            Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.plugin.getDataFolder(), this.fileName + ".yml"));
            int length = config.getKeys().size();
            // The key count becomes the new key, which appends after 0..n-1: with keys 0, 1 and 2
            // the count is 3 and the text is saved under "3".
            config.set(length + "", MessageUtil.joinArgs(msg, msgPos));
            ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(this.plugin.getDataFolder(), this.fileName + ".yml"));
            MessageUtil.sendMessage2(sender, "§aYou sucessfully added a message! §8[" + length + "§8]");
            this.loadMessages();
            // A count of 0 means this was the first message, so the start hint appears only then,
            // and only while no broadcast is running.
            if (length == 0 && !MessageTask.runningTasks.contains(1)) {
               MessageUtil.sendMessage2(sender, "§aWe are ready so start! §8/§6BungeeNews §astart §eOr add some more!");
            }
            break;
         } catch (Exception e) {
            // Any failure leads to ensureFile and one more attempt. A second failure ends the loop
            // without a message to the sender.
            this.ensureFile(this.fileName);
         }
      }

   }

   /**
    * Returns true only when the file has at least one key and no task is running. After an
    * IOException on a missing file the file is recreated and the check repeats, but that result is
    * discarded and false is returned.
    */
   public final boolean canStart(CommandSender sender, String type) {
      try {
         Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.plugin.getDataFolder(), this.fileName + ".yml"));
         if (config.getKeys().size() <= 0) {
            MessageUtil.sendMessage2(sender, "§a" + type + ": §cCould not find any messages! §aUse §8/§aBungeeNews §eset §amessage + §8<§eMessage§8>");
            return false;
         }

         if (MessageTask.runningTasks.contains(1)) {
            MessageUtil.sendMessage2(sender, "§a" + type + ": §eMessages already running!");
            return false;
         }

         return true;
      } catch (IOException e) {
         e.printStackTrace();
         MessageUtil.sendMessage2(sender, "§a" + type + ": §cCould not start messages! Seems that file is damaged! Try again!");
         if (!new File(this.plugin.getDataFolder(), this.fileName + ".yml").exists()) {
            this.ensureFile(this.fileName);
            this.canStart(sender, type);
         }
         return false;
      }
   }

   public final void resetMessages(CommandSender sender, String fileName) {
      try {
         Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.plugin.getDataFolder(), fileName + ".yml"));
         if (config.getKeys().size() <= 0) {
            MessageUtil.sendMessage2(sender, "§cThere is nothing to reset!");
            return;
         }

         Iterator keyIterator = config.getKeys().iterator();

         while(keyIterator.hasNext()) {
            Object key = keyIterator.next();
            // Each key is set to null and the config saved afterwards, clearing every entry in one
            // write.
            config.set(key.toString(), null);
         }

         ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(this.plugin.getDataFolder(), fileName + ".yml"));
         MessageUtil.sendMessage2(sender, "§cYou reseted all messages sucessfully!");
         // With no entries left, a running job is cancelled and the flag list emptied, so a later
         // start goes through canStart again.
         if (MessageTask.runningTasks.contains(1)) {
            ProxyServer.getInstance().getScheduler().cancel(MessageTask.task);
            MessageTask.runningTasks.clear();
            MessageUtil.sendMessage2(sender, "§cStopped messages! §aUse §8/§6BungeeNews §astart §eto start!");
         }

         return;
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.ensureFile(fileName);
   }

   private String getMessage(int index) {
      // Returns null when nothing has been cached.
      if (this.messages.size() == 0) {
         return null;
      } else {
         // The prefix from the main config is joined on before '&' codes are translated, so color
         // codes in the prefix take effect as well. %newline% becomes a line break afterwards.
         String message = ChatColor.translateAlternateColorCodes('&', ConfigManager.getInstance().getString2(ConfigManager.getInstance().prefixKey) + this.messages.get(index));
         return message.replace("%newline%", "\n");
      }
   }

   public final String getRandomMessage() {
      if (this.messages.size() == 0) {
         return null;
      } else {
         // nextInt(size) yields 0..size-1, matching the cache indexes: with three cached messages
         // it picks 0, 1 or 2.
         return this.getMessage(new Random().nextInt(this.messages.size()));
      }
   }

   // creates the data folder and an empty file of that name when missing
   public final void ensureFile(String fileName) {
      if (!this.plugin.getDataFolder().exists()) {
         // mkdir creates only the last folder, so the data folder's parent must already exist.
         this.plugin.getDataFolder().mkdir();
      }

      File file = new File(this.plugin.getDataFolder(), fileName + ".yml");
      if (!file.exists()) {
         try {
            // The bundled resource of the same name is opened and closed around the file creation.
            // If both creating and closing fail, the close error is attached to the creation error
            // as suppressed.
            InputStream resource = this.plugin.getResourceAsStream(fileName + ".yml");
            Throwable failure = null;

            try {
               file.createNewFile();
            } catch (Throwable createError) {
               failure = createError;
               throw createError;
            } finally {
               if (resource != null) {
                  if (failure != null) {
                     try {
                        resource.close();
                     } catch (Throwable closeError) {
                        failure.addSuppressed(closeError);
                     }
                  } else {
                     resource.close();
                  }
               }

            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      try {
         // The loaded config is discarded; this load only prints a trace when the file cannot be
         // read or parsed.
         ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.plugin.getDataFolder(), fileName + ".yml"));
      } catch (IOException e) {
         e.printStackTrace();
      }

   }

   public static void stopMessages(CommandSender sender) {
      // The list holds 1 only between MessageTask.start and a stop or reset. Clearing it lets
      // canStart allow a new start.
      if (MessageTask.runningTasks.contains(1)) {
         ProxyServer.getInstance().getScheduler().cancel(MessageTask.task);
         MessageTask.runningTasks.clear();
         MessageUtil.sendMessage2(sender, "§aStopped Messages sucessfully!");
      } else {
         MessageUtil.sendMessage2(sender, "§cThere is nothing to stop!");
      }
   }

   public final void startMessages(CommandSender sender) {
      try {
         // On refusal, canStart has already told the sender why. MessageTask.start throws when the
         // main config cannot be loaded, and that is only printed here.
         if (this.canStart(sender, "Start")) {
            MessageTask.start();
            MessageUtil.sendMessage2(sender, "§aMessages sucessfully start!");
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   /**
    * SneakyThrows lets an IOException from loading the main config leave this method without being
    * declared.
    */
   @SneakyThrows
   public final void autoStart(CommandSender sender) {
      Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.plugin.getDataFolder(), ConfigManager.getInstance().fileName + ".yml"));
      // The auto-start switch is read from the main config file, not from the messages file.
      if (config.getBoolean(ConfigManager.getInstance().autoStartKey)) {
         if (this.canStart(sender, "AutoStart")) {
            MessageTask.start();
            MessageUtil.sendConsoleMessage("§aAutoStart: §aStartet messages automatically! §eYou can change this in the config file!");
         }

      }
   }

   /**
    * The key is checked against the key count and must lie between 0 and size-1.
    */
   private boolean validateEdit(CommandSender sender, String key, String[] msg) {
      try {
         // msg[1] is the Number argument of the short usage line.
         if (!MessageUtil.isNumber(msg[1])) {
            MessageUtil.sendMessage2(sender, "§cYou have to use a number instead! §8/§eBn §6edit §8<§aNumber§8> §8<§eMessage§8>");
            return false;
         }

         Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.plugin.getDataFolder(), this.fileName + ".yml"));
         if (Integer.parseInt(key) > config.getKeys().size() - 1) {
            MessageUtil.sendMessage2(sender, "§cCould not found this message! §8[" + key + "§8]");
            return false;
         }

         return true;
      } catch (Exception e) {
         e.printStackTrace();
      }

      // When loading or parsing throws, the file is recreated if missing and the method still
      // returns true.
      this.ensureFile(this.fileName);
      return true;
   }

   public static void sendPrivateMessage(CommandSender sender, String receiver, String[] msg) {
      ProxiedPlayer target = ProxyServer.getInstance().getPlayer(receiver);
      if (target == null) {
         MessageUtil.sendMessage2(sender, "§cThis player is offline!");
      } else if (sender == target) {
         MessageUtil.sendMessage2(sender, "§cYou can not send yourself a message!");
      } else {
         String targetName = target.getName();
         // The text starts at msg[2], after the subcommand and receiver. %player% is replaced with
         // the receiver's name before '&' codes are translated.
         String text = ChatColor.translateAlternateColorCodes('&', MessageUtil.joinArgs(msg, 2).replace("%newline%", "\n").replace("%player%", targetName));
         target.sendMessage("§6" + sender.getName() + " §8§l->§a You §8>>§e " + text);
         sender.sendMessage("§6You §8§l->§a " + targetName + " §8>>§e " + text);
      }
   }

   public static void broadcast2(CommandSender sender, String[] msg) {
      // The text starts at msg[1], and %sender% is filled with the sender's name.
      String text = ChatColor.translateAlternateColorCodes('&', MessageUtil.joinArgs(msg, 1).replace("%newline%", "\n").replace("%sender%", sender.getName()));
      ProxyServer.getInstance().broadcast("§8[§aBroadcast§8]§a " + text);
   }

   public final void listMessages(CommandSender sender, String fileName) {
      try {
         Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.plugin.getDataFolder(), fileName + ".yml"));
         if (config.getKeys().size() == 0) {
            MessageUtil.sendMessage2(sender, "§cNothing there!");
            return;
         }

         Iterator keyIterator = config.getKeys().iterator();

         while(keyIterator.hasNext()) {
            Object key = keyIterator.next();
            // Each entry is shown with %player% filled with the viewing sender's name. An
            // IOException while loading sends a short error instead.
            String text = ChatColor.translateAlternateColorCodes('&', config.getString(key.toString()).replace("%newline%", "\n").replace("%player%", sender.getName()));
            sender.sendMessage("§4" + key + ":§e " + text);
         }
      } catch (IOException e) {
         MessageUtil.sendMessage2(sender, "§cError while loading String!");
      }

   }

   public final void loadMessages() {
      try {
         int index = 0;
         Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(this.plugin.getDataFolder(), this.fileName + ".yml"));
         // The cache is cleared only after the load succeeds, so an IOException leaves the
         // previous messages in place.
         this.messages.clear();
         Iterator keyIterator = config.getKeys().iterator();

         while(keyIterator.hasNext()) {
            Object key = keyIterator.next();
            // Indexes are counted here, not taken from the keys, so the cache runs 0..n-1 even
            // when the file's keys have gaps.
            this.messages.put(index, config.getString(key.toString()));
            ++index;
         }
      } catch (IOException e) {
         return;
      }

   }
}
