/*
 * A stand-in of the update host that the plugin's UpdateTask asks, which no machine here reaches.
 * It listens on 127.0.0.1:443 with a certificate for that host made by keytool at start, and
 * answers every request with one line: the version it was given. The asking JVM must start with
 * -Djdk.net.hosts.file=<folder>/hosts -Djavax.net.ssl.trustStore=<folder>/trust.p12
 * -Djavax.net.ssl.trustStorePassword=changeit.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class UpdateHost {
  private static final String HOST = "api.spigotmc.org";
  private static final String PASSWORD = "changeit";

  public static void start(String version, File folder) throws Exception {
    folder.mkdirs();
    new File(folder, "host.p12").delete();
    new File(folder, "trust.p12").delete();
    keytool(folder, "-genkeypair", "-alias", "host", "-keyalg", "RSA", "-validity", "30", "-dname", "CN=" + HOST,
        "-ext", "SAN=dns:" + HOST, "-keystore", folder + "/host.p12");
    keytool(folder, "-exportcert", "-alias", "host", "-keystore", folder + "/host.p12", "-file", folder + "/host.crt");
    keytool(folder, "-importcert", "-noprompt", "-alias", "host", "-file", folder + "/host.crt", "-keystore", folder + "/trust.p12");
    Files.write(new File(folder, "hosts").toPath(), ("127.0.0.1 " + HOST + "\n").getBytes(StandardCharsets.UTF_8));

    KeyStore store = KeyStore.getInstance("PKCS12");
    try (InputStream in = new FileInputStream(new File(folder, "host.p12"))) {
      store.load(in, PASSWORD.toCharArray());
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(store, PASSWORD.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    // Method, path and query are never read here, so a request for any resource gets this one
    // version, where the real host answers per resource.
    server.createContext("/", exchange -> {
      byte[] body = (version + "\n").getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
  }

  private static void keytool(File folder, String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/keytool"));
    command.addAll(Arrays.asList(args));
    command.addAll(Arrays.asList("-storetype", "PKCS12", "-storepass", PASSWORD));
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(folder, "keytool.log")).start();
    if (process.waitFor() != 0)
      throw new IllegalStateException("keytool failed, see " + folder + "/keytool.log");
  }
}
