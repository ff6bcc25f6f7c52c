/*
 * Handles the /bungeenews command, alias /bn, by branching on the first argument. The subcommands
 * set, list, edit or reset messages, MOTDs and the version text, start or stop the timed messages,
 * reload everything, send a private message or broadcast. Each subcommand checks its own
 * bungeenews.* permission first, then checks the argument count and hands the work to JoinMessage,
 * MotdManager or ConfigManager. Unknown or missing subcommands fall back to a help text chosen by
 * the sender's permissions.
 */
package me.selsarel.bungeenews.messages;

import me.selsarel.bungeenews.config.ConfigManager;
import me.selsarel.bungeenews.motd.MotdManager;
import me.selsarel.bungeenews.util.MessageUtil;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

public final class BungeeNewsCommand extends Command
{
  public BungeeNewsCommand()
  {
    // No permission is given to the proxy here, so anyone can run the command; access is decided
    // per subcommand by checkPermission.
    super("bungeenews", null, new String[]
    {
      "bn"
    });
  }

  @Override
  public final void execute(CommandSender sender, String[] args)
  {
    // Tested before any branch reads args[0], which would otherwise throw on an empty array.
    if (args.length == 0)
    {
      sendHelp(sender);
      return;
    }

    if (args[0].equalsIgnoreCase("set"))
    {

      if (!checkPermission(sender, "config"))
        return;
      try
      {
        // A lone "set" makes args[1] throw; the exception is swallowed and the length test below
        // then prints the usage line. With exactly two arguments, a category other than message,
        // motd or version is rejected here.
        if (args.length <= 2 && !args[1].equalsIgnoreCase("message") && !args[1].equalsIgnoreCase("motd") && !args[1].equalsIgnoreCase("version"))
        {
          MessageUtil.sendMessage2(sender, ChatColor.RED + "Wrong category! " + ChatColor.GREEN + "Use " + ChatColor.GOLD + "message" + ChatColor.GREEN + ", " + ChatColor.GOLD + "version " + ChatColor.GREEN + "or " + ChatColor.GOLD + "motd");
          return;
        }

      } catch (Exception ignored)
      {
      }

      // The text starts at index 2: "/bn set message Hello all" gives args [set, message, Hello,
      // all] and the message "Hello all".
      if (args.length > 2)
      {
        if (args[1].equalsIgnoreCase("message"))
        {
          // Both add calls get the whole args array, with index 2 as the place where the text
          // begins.
          JoinMessage.getInstance().addMessage(sender, args, 2);
        } else if (args[1].equalsIgnoreCase("motd"))
        {
          MotdManager.getInstance().addMotd(sender, args, 2);
        } else if (args[1].equalsIgnoreCase("version"))
        {
          // Writes the joined text to ServerPing, then refreshes the copy cached in versionInfo.
          ConfigManager.getInstance().setString(ConfigManager.getInstance().serverPingKey, MessageUtil.joinArgs(args, 2));
          ConfigManager.getInstance().updateServerPing();
          MessageUtil.sendMessage2(sender, ChatColor.GREEN + "You sucessful set the version!");
        } else
        {
          MessageUtil.sendMessage2(sender, ChatColor.RED + "Wrong category! " + ChatColor.GREEN + "Use " + ChatColor.GOLD + "message" + ChatColor.GREEN + ", " + ChatColor.GOLD + "version " + ChatColor.GREEN + "or " + ChatColor.GOLD + "motd");
          return;
        }

      } else
        MessageUtil.sendMessage2(sender, ChatColor.YELLOW + "Use: " + ChatColor.DARK_GRAY + "/" + ChatColor.GRAY + "BungeeNews " + ChatColor.GOLD + "set " + ChatColor.DARK_GRAY + "<" + ChatColor.GREEN + "Category" + ChatColor.DARK_GRAY + "> " + ChatColor.DARK_GRAY + "<" + ChatColor.GREEN + "Message" + ChatColor.DARK_GRAY + ">");
    } else if (args[0].equalsIgnoreCase("list"))
    {
      if (!checkPermission(sender, "use"))
        return;

      // A missing category makes args[1] throw, and the catch prints the same usage line as an
      // unknown category.
      try
      {
        if (args[1].equalsIgnoreCase("message"))
        {
          JoinMessage.getInstance().listMessages(sender, JoinMessage.getInstance().fileName);
        } else if (args[1].equalsIgnoreCase("motd"))
        {
          // MOTDs are also listed through JoinMessage, which is passed the MOTD file name.
          JoinMessage.getInstance().listMessages(sender, MotdManager.getInstance().fileName);
        } else if (args[1].equalsIgnoreCase("version"))
        {
          MessageUtil.sendMessage2(sender, ChatColor.GREEN + "Version string:" + ChatColor.YELLOW + " " + ConfigManager.getInstance().getString2(ConfigManager.getInstance().serverPingKey));
        } else
        {
          MessageUtil.sendMessage2(sender, ChatColor.RED + "Use " + ChatColor.DARK_GRAY + "/" + ChatColor.GRAY + "Bn list " + ChatColor.DARK_GRAY + "<" + ChatColor.GREEN + "Category" + ChatColor.DARK_GRAY + "> " + ChatColor.DARK_GRAY + "| " + ChatColor.YELLOW + "Message, version, motd");
        }
      } catch (Exception e)
      {
        MessageUtil.sendMessage2(sender, ChatColor.RED + "Use " + ChatColor.DARK_GRAY + "/" + ChatColor.GRAY + "Bn list " + ChatColor.DARK_GRAY + "<" + ChatColor.GREEN + "Category" + ChatColor.DARK_GRAY + "> " + ChatColor.DARK_GRAY + "| " + ChatColor.YELLOW + "Message, version, motd");
      }
    } else if (args[0].equalsIgnoreCase("edit"))
    {
      if (!checkPermission(sender, "config"))
        return;

      // Three or fewer arguments never edit anything; they only explain what is wrong with the
      // input, checking the category before the number.
      if (args.length <= 3)
      {
        try
        {
          if (!args[1].equalsIgnoreCase("message") && !args[1].equalsIgnoreCase("motd"))
          {
            MessageUtil.sendMessage2(sender, ChatColor.RED + "Wrong category! " + ChatColor.GREEN + "Use " + ChatColor.GOLD + "message " + ChatColor.GREEN + "or " + ChatColor.YELLOW + "motd");
            return;
          } else if (!MessageUtil.isNumber(args[2]))
          {
            MessageUtil.sendMessage2(sender, ChatColor.RED + "You have to use a number instead! " + ChatColor.DARK_GRAY + "/" + ChatColor.YELLOW + "BungeeNews " + ChatColor.GOLD + "edit " + ChatColor.DARK_GRAY + "<" + ChatColor.GREEN + "Number" + ChatColor.DARK_GRAY + "> " + ChatColor.DARK_GRAY + "<" + ChatColor.YELLOW + "Message" + ChatColor.DARK_GRAY + ">");
            return;
          } else
          {
            // Reached when the category and the number are both valid but no text follows, as in
            // "/bn edit motd 2".
            MessageUtil.sendMessage2(sender, ChatColor.GREEN + "Use " + ChatColor.DARK_GRAY + "/" + ChatColor.YELLOW + "BungeeNews " + ChatColor.GOLD + "edit " + ChatColor.DARK_GRAY + "<" + ChatColor.GREEN + "Category" + ChatColor.DARK_GRAY + "> " + ChatColor.DARK_GRAY + "<" + ChatColor.GREEN + "Number" + ChatColor.DARK_GRAY + "> " + ChatColor.DARK_GRAY + "<" + ChatColor.YELLOW + "Message" + ChatColor.DARK_GRAY + ">");
            return;
          }
        } catch (Exception e)
        {
          // Reached when args[1] or args[2] is missing.
          MessageUtil.sendMessage2(sender, ChatColor.GREEN + "Use " + ChatColor.DARK_GRAY + "/" + ChatColor.YELLOW + "BungeeNews " + ChatColor.GOLD + "edit " + ChatColor.DARK_GRAY + "<" + ChatColor.GREEN + "Category" + ChatColor.DARK_GRAY + "> " + ChatColor.DARK_GRAY + "<" + ChatColor.GREEN + "Number" + ChatColor.DARK_GRAY + "> " + ChatColor.DARK_GRAY + "<" + ChatColor.YELLOW + "Message" + ChatColor.DARK_GRAY + ">");
        }
      } else if (args.length > 3)
      {
        if (args[1].equalsIgnoreCase("message"))
        {
          // args[2] is passed as the raw entry number text and the new text starts at index 3, so
          // "/bn edit message 2 Hi there" edits entry 2 to "Hi there".
          JoinMessage.getInstance().editMessage(sender, args[2], args, 3, JoinMessage.getInstance().fileName);

        } else if (args[1].equalsIgnoreCase("motd"))
        {
          MotdManager.getInstance().editMotd(sender, args[2], args, 3, MotdManager.getInstance().fileName);
        } else
          MessageUtil.sendMessage2(sender, ChatColor.RED + "Wrong category! " + ChatColor.GREEN + "Use " + ChatColor.GOLD + "message " + ChatColor.GREEN + "or " + ChatColor.YELLOW + "motd");
      } else
        MessageUtil.sendMessage2(sender, ChatColor.GREEN + "Use " + ChatColor.DARK_GRAY + "/" + ChatColor.YELLOW + "BungeeNews " + ChatColor.GOLD + "edit " + ChatColor.DARK_GRAY + "<" + ChatColor.GREEN + "Category" + ChatColor.DARK_GRAY + "> " + ChatColor.DARK_GRAY + "<" + ChatColor.GREEN + "Number" + ChatColor.DARK_GRAY + "> " + ChatColor.DARK_GRAY + "<" + ChatColor.YELLOW + "Message" + ChatColor.DARK_GRAY + ">");
    } else if (args[0].equalsIgnoreCase("reset"))
    {

      if (!checkPermission(sender, "config"))
        return;

      try
      {
        // With fewer than two arguments, args[1] throws and the exception is swallowed, so a bare
        // "reset" reaches the usage line below.
        if (args.length < 2 && !args[1].equalsIgnoreCase("message") && !args[1].equalsIgnoreCase("motd"))
        {
          MessageUtil.sendMessage2(sender, ChatColor.RED + "Wrong category! " + ChatColor.GREEN + "Use " + ChatColor.GOLD + "message " + ChatColor.GREEN + "or " + ChatColor.YELLOW + "motd");
          return;
        }
      } catch (Exception ignored)
      {
      }

      // Exactly one category is accepted; any extra words fall to the usage line.
      if (args.length == 2)
      {

        if (args[1].equalsIgnoreCase("message"))
        {
          JoinMessage.getInstance().resetMessages(sender, JoinMessage.getInstance().fileName);
        } else if (args[1].equalsIgnoreCase("motd"))
        {
          MotdManager.getInstance().resetMotds(sender, MotdManager.getInstance().fileName);
        } else if (args[1].equalsIgnoreCase("version"))
        {
          // Stores null under ServerPing, then refreshes the cached value from the file.
          ConfigManager.getInstance().setString(ConfigManager.getInstance().serverPingKey, null);
          ConfigManager.getInstance().updateServerPing();
          MessageUtil.sendMessage2(sender, ChatColor.GREEN + "You successful reseted the serverping!");
        } else
          MessageUtil.sendMessage2(sender, ChatColor.RED + "Wrong category! " + ChatColor.GREEN + "Use " + ChatColor.GOLD + "message" + ChatColor.GREEN + ", " + ChatColor.GOLD + "version " + ChatColor.GREEN + "or " + ChatColor.GOLD + "motd");

      } else
        MessageUtil.sendMessage2(sender, ChatColor.GREEN + "Use: " + ChatColor.DARK_GRAY + "/" + ChatColor.GOLD + "BungeeNews " + ChatColor.YELLOW + "reset " + ChatColor.DARK_GRAY + "<" + ChatColor.GREEN + "Category" + ChatColor.DARK_GRAY + ">");
    } else if (args.length == 1 && args[0].equalsIgnoreCase("stop"))
    {
      // stop, start and reload match only when given with no further arguments; otherwise they
      // fall through to the help text.
      if (!checkPermission(sender, "use"))
        return;

      JoinMessage.getInstance().stopMessages(sender);
    } else if (args.length == 1 && args[0].equalsIgnoreCase("start"))
    {

      if (!checkPermission(sender, "use"))
        return;

      JoinMessage.getInstance().startMessages(sender);
    } else if (args.length == 1 && args[0].equalsIgnoreCase("reload"))
    {

      if (!checkPermission(sender, "config"))
        return;

      // The config goes first, because ConfigManager.reload applies the defaults again and may
      // already restart the message task. The message and MOTD files are then reloaded and parsed
      // again before the task is stopped and restarted.
      ConfigManager.getInstance().reload(sender);
      MessageUtil.reloadConfig(sender, JoinMessage.getInstance().fileName);
      MessageUtil.reloadConfig(sender, MotdManager.getInstance().fileName);
      MotdManager.getInstance().reloadMotds();
      JoinMessage.getInstance().loadMessages();

      try
      {
        // Stop and start run as the console sender; any failure in either is swallowed.
        JoinMessage.getInstance().stopMessages(ProxyServer.getInstance().getConsole());
        JoinMessage.getInstance().startMessages(ProxyServer.getInstance().getConsole());

      } catch (Exception ignored)
      {
      }
    }
    else if ((args[0].equalsIgnoreCase("send")) || (args[0].equalsIgnoreCase("s")))
    {
      if (!checkPermission(sender, "chat"))
        return;

      // Needs a player name at index 1 and at least one word of text; the whole args array is
      // handed over along with the name.
      if (args.length < 3)
        MessageUtil.sendMessage2(sender, ChatColor.GREEN + "Use " + ChatColor.DARK_GRAY + "/" + ChatColor.YELLOW + "Bn " + ChatColor.GREEN + "send " + ChatColor.DARK_GRAY + "<" + ChatColor.YELLOW + "Playername" + ChatColor.DARK_GRAY + "> " + ChatColor.DARK_GRAY + "<" + ChatColor.GREEN + "Message" + ChatColor.DARK_GRAY + ">");
      else if (args.length >= 3)
      {
        JoinMessage.getInstance().sendPrivateMessage(sender, args[1], args);
      }
    } else if ((args[0].equalsIgnoreCase("broadcast")) || (args[0].equalsIgnoreCase("br")))
    {
      if (!checkPermission(sender, "broadcast"))
        return;

      // Needs at least one word after the subcommand; "/bn br Restart soon" has length 3.
      if (args.length < 2)
      {
        MessageUtil.sendMessage2(sender, ChatColor.GREEN + "Use " + ChatColor.DARK_GRAY + "/" + ChatColor.YELLOW + "Bn " + ChatColor.GREEN + "br " + ChatColor.DARK_GRAY + "<" + ChatColor.YELLOW + "Message" + ChatColor.DARK_GRAY + ">");
      }
      else if (args.length >= 2)
      {
        JoinMessage.getInstance().broadcast2(sender, args);
      }
    } else
      sendHelp(sender);
  }

  /**
   * Prefixes the suffix with "bungeenews.", so "config" checks bungeenews.config, and sends the
   * no-permission message when the check fails.
   */
  private static boolean checkPermission(CommandSender sender, String permission)
  {
    if (sender.hasPermission("bungeenews." + permission))
    {
      return true;
    }
    MessageUtil.sendNoPermission(sender);
    return false;
  }

  private static void sendHelp(CommandSender sender)
  {
    // Full help needs both bungeenews.use and bungeenews.config; holding one shows only that
    // group's subcommands, and holding neither sends the no-permission message. No variant
    // mentions send or broadcast.
    if ((sender.hasPermission("bungeenews.use")) && (sender.hasPermission("bungeenews.config")))
    {
      // An empty component puts a blank line before the full help, which the two shorter variants
      // leave out.
      sender.sendMessage(new TextComponent(""));
      MessageUtil.sendMessage2(sender, ChatColor.GREEN + "Use " + ChatColor.DARK_GRAY + "/" + ChatColor.YELLOW + "BungeeNews \n" + ChatColor.GOLD + "Options: " + "\n" + ChatColor.GREEN + "set " + ChatColor.DARK_GRAY + "| " + ChatColor.GREEN + "Set a message or motd " + "\n" + ChatColor.GOLD + "edit " + ChatColor.DARK_GRAY + "| " + ChatColor.YELLOW + "Edit a existing message or motd " + "\n" + ChatColor.RED + "reset " + ChatColor.DARK_GRAY + "| " + ChatColor.RED + "Reset all messages or motds " + "\n" + ChatColor.DARK_GREEN + "reload " + ChatColor.DARK_GRAY + "| " + ChatColor.GREEN + "Reload the config file" + "\n" + ChatColor.GREEN + "start " + ChatColor.DARK_GRAY + "|" + " Start the messages " + "\n" + ChatColor.DARK_RED + "stop " + ChatColor.DARK_GRAY + "| " + ChatColor.RED + "Stop the messages " + "\n" + ChatColor.GREEN + "list " + ChatColor.DARK_GRAY + "| " + ChatColor.YELLOW + "List messages or motds");
    } else if (sender.hasPermission("bungeenews.config"))
    {
      MessageUtil.sendMessage2(sender, ChatColor.GREEN + "Use " + ChatColor.DARK_GRAY + "/" + ChatColor.YELLOW + "BungeeNews \n" + ChatColor.GOLD + "Options: " + "\n" + ChatColor.GREEN + "set " + ChatColor.DARK_GRAY + "| " + ChatColor.GREEN + "Set a message or motd " + "\n" + ChatColor.GOLD + "edit " + ChatColor.DARK_GRAY + "| " + ChatColor.YELLOW + "Edit a existing message or motd " + "\n" + ChatColor.RED + "reset " + ChatColor.DARK_GRAY + "| " + ChatColor.RED + "Reset all messages " + "\n" + ChatColor.DARK_GREEN + "reload " + ChatColor.DARK_GRAY + "| " + ChatColor.GREEN + "Reload the config file");
    } else if (sender.hasPermission("bungeenews.use"))
    {
      MessageUtil.sendMessage2(sender, ChatColor.GREEN + "Use " + ChatColor.DARK_GRAY + "/" + ChatColor.YELLOW + "BungeeNews \n" + ChatColor.GOLD + "Options: " + "\n" + ChatColor.GREEN + "start " + ChatColor.DARK_GRAY + "|" + " Start the messages " + "\n" + ChatColor.DARK_RED + "stop " + ChatColor.DARK_GRAY + "| " + ChatColor.RED + "Stop the messages " + "\n" + ChatColor.GREEN + "list " + ChatColor.DARK_GRAY + "| " + ChatColor.YELLOW + "List messages or motds");
    } else
      MessageUtil.sendNoPermission(sender);
  }
}
