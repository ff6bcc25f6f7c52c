/*
 * Runs as the repeating broadcast job. Each run checks that the messages file still exists and has
 * at least one key. If so, it picks one random message and sends it to every connected player,
 * with %player% replaced by that player's name.
 */
package me.selsarel.bungeenews.messages;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

final class BroadcastTask implements Runnable {
   private File file;

   BroadcastTask(File file) {
      this.file = file;
   }

   @Override
   public final void run() {
      if (this.file.exists()) {
         try {
            Configuration config = ConfigurationProvider.getProvider(YamlConfiguration.class).load(this.file);
            if (config.getKeys().size() <= 0) {
               return;
            }

            // The text comes from the JoinMessage cache, not from the config just loaded, so it
            // matches the last loadMessages call.
            String message = JoinMessage.getInstance().getRandomMessage();
            Iterator playerIterator = ProxyServer.getInstance().getPlayers().iterator();

            while(playerIterator.hasNext()) {
               ProxiedPlayer player = (ProxiedPlayer)playerIterator.next();
               player.sendMessage(message.replace("%player%", player.getName()));
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }
   }
}
