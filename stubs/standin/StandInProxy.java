/*
 * A stand-in of the BungeeCord proxy, which no registry serves: not the proxy itself, only what the
 * plugin and the API's own PluginManager call. It loads the plugin jars in plugins/ through that
 * PluginManager, as a proxy does, and takes typed console lines. Members that nothing calls throw.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectedEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {
  private final File pluginsFolder;
  private final Logger logger = Logger.getLogger("StandInProxy");
  private final StandInScheduler scheduler = new StandInScheduler();
  private final Map<String, ServerInfo> servers = new LinkedHashMap<>();
  private final Map<String, ProxiedPlayer> players = new ConcurrentHashMap<>();
  private final Map<String, Set<String>> permissions = new ConcurrentHashMap<>();
  private final CommandSender console = sender(CommandSender.class, "CONSOLE", null);
  private final PluginManager pluginManager;

  public StandInProxy(File folder) {
    pluginsFolder = new File(folder, "plugins");
    for (String name : new String[] {"lobby", "survival"})
      servers.put(name, answer(ServerInfo.class, (self, method, args) -> method.getName().equals("getName") ? name : null));
    ProxyServer.setInstance(this);
    pluginManager = new PluginManager(this);
  }

  public static void main(String[] args) throws Exception {
    if (System.getenv("UPDATE_VERSION") != null)
      UpdateHost.start(System.getenv("UPDATE_VERSION"), new File("update"));
    StandInProxy proxy = new StandInProxy(new File("."));
    proxy.start();
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null && !line.trim().equals("end"))
      proxy.handle(line.trim());
    proxy.handle("end");
    System.exit(0);
  }

  public void start() {
    pluginsFolder.mkdirs();
    pluginManager.detectPlugins(pluginsFolder);
    pluginManager.loadPlugins();
    pluginManager.enablePlugins();
  }

  /** One console line: connect, as, ping, end, or a command run as the console. */
  public void handle(String line) {
    String[] words = line.split(" +");
    if (words[0].equals("connect") && words.length >= 3) {
      ServerInfo info = servers.get(words[2]);
      if (info == null) {
        System.out.println("Unknown server: " + words[2]);
        return;
      }
      Set<String> granted = permissions.computeIfAbsent(words[1], name -> ConcurrentHashMap.newKeySet());
      granted.clear();
      granted.addAll(Arrays.asList(words).subList(3, words.length));
      ProxiedPlayer player = players.computeIfAbsent(words[1], name -> sender(ProxiedPlayer.class, name, granted));
      Server server = answer(Server.class, (self, method, args) -> method.getName().equals("getInfo") ? info : null);
      // Only ServerConnectedEvent is fired here, with no LoginEvent, PostLoginEvent or
      // ServerConnectEvent before it, as there would be on a real join.
      pluginManager.callEvent(new ServerConnectedEvent(player, server));
    } else if (words[0].equals("as") && words.length >= 3) {
      ProxiedPlayer player = players.get(words[1]);
      if (player == null)
        System.out.println("Unknown player: " + words[1]);
      else
        dispatch(player, line.split(" +", 3)[2]);
    } else if (line.equals("ping")) {
      ServerPing ping = new ServerPing(new ServerPing.Protocol("StandInProxy", getProtocolVersion()),
          new ServerPing.Players(100, players.size(), null), new TextComponent("A stand-in proxy"), null);
      pluginManager.callEvent(new ProxyPingEvent(null, ping, (event, error) -> System.out.println(
          "ping: " + strip(event.getResponse().getDescriptionComponent().toLegacyText()) + " | version: " + strip(event.getResponse().getVersion().getName()))));
    } else if (line.equals("end")) {
      // Only onDisable is called here; the proxy's own stop also cancels each plugin's scheduled
      // tasks.
      for (Plugin plugin : pluginManager.getPlugins())
        plugin.onDisable();
    } else if (!line.isEmpty())
      dispatch(console, line);
  }

  private void dispatch(CommandSender sender, String line) {
    if (!pluginManager.dispatchCommand(sender, line))
      sender.sendMessage("Unknown command: " + line);
  }

  private static String strip(String text) {
    return ChatColor.stripColor(text);
  }

  @SuppressWarnings("unchecked")
  private static <T> T answer(Class<T> type, java.lang.reflect.InvocationHandler handler) {
    return (T) Proxy.newProxyInstance(StandInProxy.class.getClassLoader(), new Class<?>[] {type}, handler);
  }

  /** A console (no permission set: it holds them all) or a player, printing what it is sent. */
  private static <T extends CommandSender> T sender(Class<T> type, String name, Set<String> granted) {
    String tag = granted == null ? "" : "[" + name + "] ";
    return answer(type, (self, method, args) -> {
      switch (method.getName()) {
        case "getName":
        case "toString":
          return name;
        case "hasPermission":
          return granted == null || granted.contains(args[0]);
        case "equals":
          return self == args[0];
        case "hashCode":
          return System.identityHashCode(self);
        case "sendMessage":
        case "sendMessages":
          Object text = args[args.length - 1];
          if (text instanceof BaseComponent)
            text = ((BaseComponent) text).toLegacyText();
          else if (text instanceof BaseComponent[])
            text = BaseComponent.toLegacyText((BaseComponent[]) text);
          else if (text instanceof String[])
            text = String.join("\n", (String[]) text);
          // Prints to System.out, tagged with the player's name and with color codes stripped,
          // instead of sending chat to a client.
          System.out.println(tag + strip((String) text));
          return null;
        default:
          throw new UnsupportedOperationException(method.getName());
      }
    });
  }

  @Override public String getName() { return "StandInProxy"; }
  @Override public String getVersion() { return "stand-in"; }
  @Override public Logger getLogger() { return logger; }
  @Override public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
  /**
   * Exact-case lookup in this stub, unlike BungeeCord, whose player lookup by name ignores case.
   */
  @Override public ProxiedPlayer getPlayer(String name) { return players.get(name); }
  @Override public Map<String, ServerInfo> getServers() { return servers; }
  @Override public PluginManager getPluginManager() { return pluginManager; }
  @Override public CommandSender getConsole() { return console; }
  @Override public File getPluginsFolder() { return pluginsFolder; }
  @Override public TaskScheduler getScheduler() { return scheduler; }
  /**
   * Always empty here, while BungeeCord returns the disabled commands from its config.
   */
  @Override public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
  /**
   * A fixed value here; the proxy reports the newest protocol it supports.
   */
  @Override public int getProtocolVersion() { return 767; }

  @Override public void broadcast(String message) {
    console.sendMessage(message);
    for (ProxiedPlayer player : players.values())
      player.sendMessage(message);
  }

  /**
   * Every getter answers false, an empty list or null in this stub, so no proxy setting is ever
   * read from a config.
   */
  @Override public ProxyConfig getConfig() {
    return answer(ProxyConfig.class, (self, method, args) -> method.getReturnType() == boolean.class ? false
        : method.getReturnType() == Collection.class ? Collections.emptyList() : null);
  }

  @Override public String getTranslation(String name, Object... args) { throw new UnsupportedOperationException(); }
  @Override public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
  @Override public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
  @Override public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
  @Override public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
  @Override public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
  @Override public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
  @Override public void stop() { throw new UnsupportedOperationException(); }
  @Override public void stop(String reason) { throw new UnsupportedOperationException(); }
  @Override public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
  @Override public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
  @Override public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
  @Override public String getGameVersion() { throw new UnsupportedOperationException(); }
  @Override public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
  @Override public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
  @Override public int getOnlineCount() { throw new UnsupportedOperationException(); }
  @Override public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
  @Override public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
  @Override public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
  @Override public Title createTitle() { throw new UnsupportedOperationException(); }
  @Override public Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
