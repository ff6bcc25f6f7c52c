/*
 * Tees System.out into a shared buffer before the proxy starts, so that each test can send a line
 * through StandInProxy.handle and read back exactly the bytes printed after a mark. Tests then
 * reload the plugin's YAML files from disk to check what was stored. The proxy, the plugin and the
 * files under plugins/BungeeNews are shared by all tests, so each test relies on the per-test
 * emptying of the two data files and the stopped task. Output from scheduler threads lands in the
 * same buffer, so timed messages are polled with await rather than read from a single run.
 */
package me.selsarel.bungeenews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

import standin.StandInProxy;
import standin.UpdateHost;

/**
 * Loads the built plugin jar into the stand-in proxy, as the start command does, once for all
 * tests, and drives it with console lines. Each test empties messages.yml and motds.yml first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BungeeNewsIT {
  /**
   * Holds every byte written to System.out since the tee was set up, including bytes from
   * scheduler threads. Its size is used as a byte offset (a mark) that run, output and await read
   * from.
   */
  private static final ByteArrayOutputStream captured = new ByteArrayOutputStream();
  /**
   * Relative to the working directory: the proxy is built on "." below, so its plugins folder is
   * ./plugins and the plugin's data folder is plugins/BungeeNews.
   */
  private static final File folder = new File("plugins/BungeeNews");
  private static StandInProxy proxy;
  /**
   * Both are captured once, right after start, so later tests that set or reset ServerPing can't
   * change what startWritesDefaultsAndFiles sees.
   */
  private static String startOutput;
  private static Configuration startConfig;

  @BeforeAll
  static void startProxy() throws Exception {
    PrintStream console = System.out;
    // Every write goes both to the buffer and to the original console, so the output stays visible
    // while tests read it. Both write overloads are overridden so that single bytes and whole
    // arrays are both copied.
    System.setOut(new PrintStream(new OutputStream() {
      @Override public void write(int b) { captured.write(b); console.write(b); }
      @Override public void write(byte[] b, int off, int len) { captured.write(b, off, len); console.write(b, off, len); }
    }, true, "UTF-8"));
    if (new File("plugins").exists())
      try (Stream<Path> files = Files.walk(Paths.get("plugins"))) {
        // Reverse path order puts each child ahead of its parent folder, so every folder is
        // already empty when it is deleted. Without this, the Files.copy below would fail on a jar
        // left from an earlier run.
        files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
      }
    folder.mkdirs();
    // The jar path comes from the plugin.jar system property. If it is unset, Paths.get gets null
    // and the setup fails before the proxy is built.
    Files.copy(Paths.get(System.getProperty("plugin.jar")), Paths.get("plugins/BungeeNews.jar"));
    // Only StartDelay is preset. startWritesDefaultsAndFiles expects it to stay 0, while every
    // other key it checks comes from the plugin's own defaults.
    write("config.yml", "Messages:\n  StartDelay: 0\n");
    // Started before the proxy, so the update check made during enable finds version 9.9 waiting;
    // updateCheckReportsNewerVersion looks for that.
    UpdateHost.start("9.9", new File("update"));
    proxy = new StandInProxy(new File("."));
    // Mark 0, so the result holds everything printed since the tee was installed, including the
    // enable messages.
    startOutput = output(0, () -> proxy.start());
    startConfig = yml("config.yml");
  }

  @BeforeEach
  void emptyFiles() throws Exception {
    // The files are emptied on disk first and the task is stopped after, so no running task from
    // an earlier test keeps printing into the next one.
    write("messages.yml", "");
    write("motds.yml", "");
    run("bn stop");
  }

  @Test
  void startWritesDefaultsAndFiles() {
    assertTrue(startOutput.contains("[BungeeNews] BungeeNews enabled!"));
    assertTrue(startOutput.contains("AutoStart: Could not find any messages!"));
    assertEquals("&8[&aBungeeNews&8] ", startConfig.getString("General.Prefix"));
    assertEquals("&aServerping Status", startConfig.getString("ServerPing"));
    assertEquals("1.0", startConfig.getString("Config.Version"));
    assertTrue(startConfig.getBoolean("Config.Update"));
    assertTrue(startConfig.getBoolean("Messages.AutoStart"));
    assertEquals(0, startConfig.getInt("Messages.StartDelay"));
    assertEquals(5, startConfig.getInt("Messages.Interval"));
    assertEquals(Arrays.asList("lobby", "survival"), startConfig.getStringList("JoinMessageServers"));
    assertTrue(new File(folder, "messages.yml").exists() && new File(folder, "motds.yml").exists());
  }

  @Test
  void stopPrintsClosingBanner() {
    // "end" only calls onDisable. The proxy and the plugin stay loaded for whatever tests run
    // after this one.
    String out = run("end");
    assertTrue(out.contains("Save all files...") && out.contains("BungeeNews disabled!"));
  }

  @Test
  void helpDependsOnPermissions() {
    // Words after the server name become that player's permissions. Connecting again under the
    // same name replaces the set instead of adding to it.
    run("connect helpall lobby bungeenews.use bungeenews.config");
    run("connect helpconfig lobby bungeenews.config");
    run("connect helpuse lobby bungeenews.use");
    run("connect helpnone lobby");
    String all = run("as helpall bn");
    assertTrue(all.contains("set | Set a message or motd") && all.contains("start | Start the messages"));
    String config = run("as helpconfig bn");
    assertTrue(config.contains("reload | Reload the config file") && !config.contains("start |"));
    String use = run("as helpuse bn");
    assertTrue(use.contains("list | List messages or motds") && !use.contains("set |"));
    // The "[helpnone] " tag is added by StandInProxy's player sender, so this proves the refusal
    // was sent to the player, not to the console.
    assertTrue(run("as helpnone bn").contains("[helpnone] [BungeeNews] You are not permitted to do that!"));
  }

  @Test
  void setAddsUnderNextNumber() throws Exception {
    String first = run("bn set message Hi %player%");
    // Against an empty messages.yml, the first message gets key 0, and only that first add is
    // expected to print the ready hint.
    assertTrue(first.contains("You sucessfully added a message! [0]") && first.contains("We are ready so start!"));
    assertTrue(run("bn set message Two").contains("You sucessfully added a message! [1]"));
    assertTrue(run("bn set motd &aWelcome").contains("You sucessfully added a motd! [0]"));
    assertTrue(run("bn set version &cNet 1").contains("You sucessful set the version!"));
    // Stored values end with one space: "Hi %player%" is kept as "Hi %player% ", with the
    // placeholder left unreplaced.
    assertEquals("Hi %player% ", yml("messages.yml").getString("0"));
    assertEquals("Two ", yml("messages.yml").getString("1"));
    assertEquals("&aWelcome ", yml("motds.yml").getString("0"));
    assertEquals("&cNet 1 ", yml("config.yml").getString("ServerPing"));
    // runUnreadable turns the file into a folder, so loading it fails. The assertion checks only
    // that no success line appears.
    assertFalse(runUnreadable("messages.yml", "bn set message x").contains("sucessfully added"));
    assertFalse(runUnreadable("motds.yml", "bn set motd x").contains("sucessfully added"));
  }

  @Test
  void listShowsEachCategory() {
    run("bn set message Hi %player%");
    run("bn set motd &aWelcome");
    run("bn set version &cNet 1");
    run("connect lister lobby bungeenews.use");
    // Listing as a player fills %player% with that player's name: "Hi %player% " becomes "Hi
    // lister".
    assertTrue(run("as lister bn list message").contains("[lister] 0: Hi lister"));
    // stripColor removes only section-sign codes, so seeing "Welcome" rather than "&aWelcome"
    // shows the plugin translated &a before sending.
    assertTrue(run("bn list motd").contains("0: Welcome"));
    assertTrue(run("bn list version").contains("Version string: Net 1"));
  }

  @Test
  void editReplacesNumberedEntry() throws Exception {
    run("bn set message One");
    run("bn set message Two");
    run("bn set motd Old");
    assertTrue(run("bn edit message 1 Bye").contains("You sucessfully edited it! [1]"));
    assertTrue(run("bn edit motd 0 New").contains("You sucessfully edited it! [0]"));
    assertEquals("One ", yml("messages.yml").getString("0"));
    assertEquals("Bye ", yml("messages.yml").getString("1"));
    assertEquals("New ", yml("motds.yml").getString("0"));
  }

  @Test
  void resetClearsEachCategory() throws Exception {
    run("bn set message One");
    run("bn set motd Old");
    run("bn set version Net");
    assertTrue(run("bn reset message").contains("You reseted all messages sucessfully!"));
    assertTrue(run("bn reset motd").contains("You reseted all motds sucessfully!"));
    assertTrue(run("bn reset version").contains("You successful reseted the serverping!"));
    assertTrue(yml("messages.yml").getKeys().isEmpty() && yml("motds.yml").getKeys().isEmpty());
    // Resetting the version removes the ServerPing key entirely, so get gives null rather than an
    // empty string.
    assertEquals(null, yml("config.yml").get("ServerPing"));
  }

  @Test
  void startAndStopTheTask() throws Exception {
    run("bn set message Hello");
    assertTrue(run("bn start").contains("[BungeeNews] Messages sucessfully start!"));
    assertTrue(run("bn stop").contains("[BungeeNews] Stopped Messages sucessfully!"));
    // With messages.yml unreadable, start must report failure instead of starting the task.
    assertTrue(runUnreadable("messages.yml", "bn start").contains("Start: Could not start messages!"));
  }

  @Test
  void reloadReadsFilesAndRestartsTask() throws Exception {
    // Written straight to disk, bypassing the commands, so only a reload can bring these entries
    // into the plugin.
    write("messages.yml", "'0': Fresh %player%\n");
    write("motds.yml", "'0': Disk motd\n");
    // A player must be online for the restarted task to have someone to greet with %player%
    // filled.
    run("connect reloader lobby");
    String out = run("bn reload");
    assertTrue(out.contains("Sucessfully reloaded the configuration file!"));
    assertTrue(out.contains("Reloaded messages!") && out.contains("Reloaded motds!"));
    assertTrue(out.contains("Messages sucessfully start!"));
    assertTrue(run("ping").contains("ping: Disk motd"));
    await(out.length(), "[reloader] [BungeeNews] Fresh reloader");
  }

  @Test
  void sendReachesOnlyTheTarget() {
    run("connect alice lobby");
    // %newline% becomes a line break, &a is stripped, and %player% is filled with the target's
    // name. The target's copy carries the "[alice]" tag, and the console's copy has none.
    String out = run("bn send alice Hi &a%player%%newline%bye");
    assertTrue(out.contains("[alice] CONSOLE -> You >> Hi alice\nbye"));
    assertTrue(out.contains("You -> alice >> Hi alice\nbye"));
  }

  @Test
  void broadcastReachesEveryone() {
    run("connect caster lobby bungeenews.broadcast");
    run("connect hearer lobby");
    String out = run("as caster bn br hi from %sender%");
    assertTrue(out.contains("[caster] [Broadcast] hi from caster"));
    assertTrue(out.contains("[hearer] [Broadcast] hi from caster"));
    // An exact, untagged line can only come from the console sender, so the broadcast reached the
    // console too. The trailing space comes from rejoining the words.
    assertTrue(Arrays.asList(out.split("\n")).contains("[Broadcast] hi from caster "));
  }

  @Test
  void timedBroadcastFillsPlayerPerPlayer() {
    run("connect timed1 lobby");
    run("connect timed2 survival");
    run("bn set message Hi %player%");
    // Taken before start, so await only matches messages the task printed after this point.
    int mark = captured.size();
    run("bn start");
    await(mark, "[timed1] [BungeeNews] Hi timed1");
    // The two players are on different servers, and each gets its own name filled in, not one
    // shared text.
    await(mark, "[timed2] [BungeeNews] Hi timed2");
  }

  @Test
  void pingShowsMotdAndVersion() {
    run("bn set motd &aWelcome%newline%second");
    run("bn set version &cNet 1");
    String out = run("ping");
    // Worked example: the stored motd is "&aWelcome%newline%second ". The ping prints "Welcome", a
    // newline, then "second " followed by " | ", which gives the double space. The version "Net 1
    // " keeps its trailing space. The extra out argument is the failure message.
    assertTrue(out.contains("ping: Welcome\nsecond  | version: Net 1 "), out);
  }

  /** Runs first, before any reload: the server list is the one the first start seeded. */
  @Test
  @Order(1)
  void joinMessageOnlyOnListedServers() throws Exception {
    run("bn set message Welcome in");
    String out = run("connect joiner lobby");
    // A join on lobby, one of the two seeded servers, sends the first message to the joining
    // player.
    assertTrue(out.contains("[joiner] [BungeeNews] Welcome in"), out);
    Configuration config = yml("config.yml");
    // The config is changed on disk and then reloaded, so the plugin reads "lobby" as its only
    // join-message server.
    config.set("JoinMessageServers", Arrays.asList("lobby"));
    ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(folder, "config.yml"));
    write("messages.yml", "");
    run("bn reload");
    run("bn set message Welcome in");
    // survival is no longer listed, so nothing tagged for joiner may appear on this join.
    assertFalse(run("connect joiner survival").contains("[joiner]"));
    // Restores both seeded servers, so the config that later tests see matches the one start
    // wrote.
    config.set("JoinMessageServers", Arrays.asList("lobby", "survival"));
    ConfigurationProvider.getProvider(YamlConfiguration.class).save(config, new File(folder, "config.yml"));
    run("bn reload");
  }

  @Test
  void updateCheckReportsNewerVersion() {
    // Mark 0, because the check may have reported during start, before any test ran.
    await(0, "There is a new version of BungeeNews");
    await(0, "New version: 9.9 Your version: 1.0");
  }

  @Test
  void commandsCheckTheirPermission() throws Exception {
    run("connect nobody lobby");
    for (String line : new String[] {"bn set message x", "bn list message", "bn start", "bn reload", "bn send alice x", "bn br x"})
      assertTrue(run("as nobody " + line).contains("[nobody] [BungeeNews] You are not permitted to do that!"), line);
    // Checked on disk: the refused set must not have written anything.
    assertTrue(yml("messages.yml").getKeys().isEmpty());
  }

  @Test
  void wrongOrShortLinesShowUsage() {
    assertTrue(run("bn set foo bar").contains("Wrong category! Use message, version or motd"));
    assertTrue(run("bn set").contains("Use: /BungeeNews set <Category> <Message>"));
    assertTrue(run("bn list foo").contains("Use /Bn list <Category> | Message, version, motd"));
    assertTrue(run("bn edit foo 1 x").contains("Wrong category! Use message or motd"));
    assertTrue(run("bn edit message").contains("Use /BungeeNews edit <Category> <Number> <Message>"));
    assertTrue(run("bn reset foo").contains("Wrong category! Use message, version or motd"));
    assertTrue(run("bn reset").contains("Use: /BungeeNews reset <Category>"));
    assertTrue(run("bn send alice").contains("Use /Bn send <Playername> <Message>"));
    assertTrue(run("bn br").contains("Use /Bn br <Message>"));
  }

  @Test
  void editRejectsBadNumbers() throws Exception {
    run("bn set message One");
    // Only key 0 exists, so index 1 is reported as not found.
    assertTrue(run("bn edit message 1 x").contains("Could not found this message! [1]"));
    assertTrue(run("bn edit message one x").contains("You have to use a number instead!"));
    // Even with no message text, a non-numeric index still gets the number error rather than the
    // usage line.
    assertTrue(run("bn edit message one").contains("You have to use a number instead!"));
    assertEquals("One ", yml("messages.yml").getString("0"));
  }

  @Test
  void sendTaskAndResetRefuseWhatCannotBeDone() {
    assertTrue(run("bn send ghost hi").contains("This player is offline!"));
    assertTrue(run("bn start").contains("Start: Could not find any messages!"));
    assertTrue(run("bn reset message").contains("There is nothing to reset!"));
    assertTrue(run("bn reset motd").contains("There is nothing to reset!"));
    run("bn set message One");
    run("bn start");
    // The first start succeeded, so a second one must refuse while the task is running.
    assertTrue(run("bn start").contains("Start: Messages already running!"));
    run("bn stop");
    assertTrue(run("bn stop").contains("There is nothing to stop!"));
  }

  private static String run(String line) {
    // The mark is the buffer size just before the line, so the result holds what the line printed
    // while it ran, plus anything scheduler threads wrote in the same span.
    return output(captured.size(), () -> proxy.handle(line));
  }

  /** Runs the line while the file is a folder, which cannot be read, and gives up after 5 s. */
  private static String runUnreadable(String file, String line) throws Exception {
    Path path = new File(folder, file).toPath();
    // Files.delete throws if the file is missing, so this relies on emptyFiles having written it.
    Files.delete(path);
    Files.createDirectory(path);
    try {
      // Fails the test if the command does not return within 5 s instead of letting it hang the
      // run.
      return assertTimeoutPreemptively(Duration.ofSeconds(5), () -> run(line));
    } finally {
      // Removes the empty folder. The next test's emptyFiles writes the file again.
      Files.delete(path);
    }
  }

  private static String output(int mark, Runnable action) {
    action.run();
    // The mark is a byte offset into the UTF-8 buffer. Decoding from it assumes it falls on a
    // character boundary, which holds for marks taken between writes.
    byte[] all = captured.toByteArray();
    return new String(all, mark, all.length - mark, StandardCharsets.UTF_8);
  }

  private static void await(int mark, String text) {
    // Polls up to 100 times with 100 ms sleeps, about 10 s in all, then asserts once more so that
    // a failure names the missing text.
    for (int tries = 0; tries < 100 && !output(mark, () -> { }).contains(text); tries++)
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
    assertTrue(output(mark, () -> { }).contains(text), text);
  }

  private static void write(String file, String text) throws Exception {
    // Creates the file or truncates it, so an empty string leaves it at zero bytes.
    Files.write(new File(folder, file).toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static Configuration yml(String file) throws Exception {
    // Loads from disk on every call, so each read sees what the plugin last saved, not a cached
    // copy.
    return ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(folder, file));
  }
}
