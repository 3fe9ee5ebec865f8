package evsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web application of src/main/webapp in Jetty, over http and https, in front of a socket
 * server; the https key store is made with keytool where AxisClient looks for it.
 */
public class SoapServiceTest
{
  /**
   * Shared by every test in the class; start creates them and stop ends them.
   */
  private static Process server;
  private static Server jetty;
  private static int httpPort;
  private static int httpsPort;

  @BeforeClass
  public static void start() throws Exception
  {
    server = TestServer.start(TestServer.PORT);
    // The key store is generated only when absent, so later runs reuse it; the JVM's own keytool
    // makes an RSA key pair with a self-signed certificate for CN=localhost.
    File keyStore = new File(TestServer.TARGET, "configuration/signingkeypair/jCAKeystore");
    if (!keyStore.exists())
    {
      keyStore.getParentFile().mkdirs();
      new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias",
        "localhost", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2", "-storetype",
        "JKS", "-keystore", keyStore.getPath(), "-storepass", "NoPassWordSet", "-keypass",
        "NoPassWordSet").inheritIO().start().waitFor();
    }
    jetty = new Server();
    ServerConnector http = new ServerConnector(jetty);
    http.setPort(9443); // AxisClient.main asks localhost:9443
    SslContextFactory.Server ssl = new SslContextFactory.Server();
    ssl.setKeyStorePath(keyStore.getPath());
    ssl.setKeyStorePassword("NoPassWordSet");
    // No port is set, so this connector listens on a free port that is read back after start.
    ServerConnector https = new ServerConnector(jetty, ssl);
    jetty.addConnector(http);
    jetty.addConnector(https);
    WebAppContext app = new WebAppContext(new File(System.getProperty("basedir"), "src/main/webapp").getPath(), "/axis");
    // Parent loader priority makes the webapp load classes from the test class path first.
    app.setParentLoaderPriority(true);
    jetty.setHandler(app);
    jetty.start();
    // The local ports are known only after jetty.start has bound the connectors.
    httpPort = http.getLocalPort();
    httpsPort = https.getLocalPort();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    jetty.stop();
    server.destroyForcibly().waitFor();
    System.clearProperty("evsalio.transport");
  }

  @Test
  public void soapOperationReachesTheSocketServer() throws Exception
  {
    System.setProperty("evsalio.transport", "http://");
    // A correct password gives code 1 followed by the property value; a wrong one gives 3.
    assertEquals("1Linux", AxisClient.systemProperty("localhost", "secret", "localhost", httpPort, "os.name"));
    assertEquals("3", AxisClient.systemProperty("localhost", "wrong", "localhost", httpPort, "os.name"));
  }

  private static String post(String form) throws Exception
  {
    // With doOutput set, the form is sent as the request body, and the page is read byte by byte
    // to the end of the stream.
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/axis/servlet/EvsaLioConsole").openConnection();
    c.setDoOutput(true);
    c.getOutputStream().write(form.getBytes("UTF-8"));
    InputStream in = c.getInputStream();
    ByteArrayOutputStream page = new ByteArrayOutputStream();
    for (int b; (b = in.read()) != -1;)
      page.write(b);
    return page.toString("UTF-8");
  }

  @Test
  public void consoleRunsACommandAndShowsServerProperties() throws Exception
  {
    // Plus signs encode spaces, so the command is rundsjob x y. The page is expected to show each
    // argument on its own <P> line, along with server properties.
    String page = post("jaxi=secret&execCmd=rundsjob+x+y");
    assertTrue(page, page.contains("RESULT: OK") && page.contains("<P>rundsjob") && page.contains("<P>x")
      && page.contains("<P>y") && page.contains("os.name Linux") && page.contains("evsalio.version 0.1.0"));
    // An empty jaxi password gives a security failure both for the command and for each property
    // shown.
    page = post("jaxi=&execCmd=rundsjob+x+y");
    assertTrue(page, page.contains("RESULT: SECURITY FAILURE") && page.contains("os.name ERROR: SECURITY FAILURE"));
    HttpURLConnection form = (HttpURLConnection) new URL("http://localhost:" + httpPort + "/axis/EvsaLioConsole.html").openConnection();
    assertEquals(200, form.getResponseCode());
  }

  private static void axisClientCalls(String transport, int port) throws Exception
  {
    System.setProperty("evsalio.transport", transport);
    // The reply starts with a status digit; the rest is the handle used to poll for output.
    String handle = AxisClient.execv("localhost", "secret", "localhost", port, new String[] {"rundsjob", "a b"}).substring(1);
    StringBuilder out = new StringBuilder();
    // Polls until a reply starts with 13; replies starting with 11 carry output after the
    // two-character prefix.
    for (String reply = ""; !reply.startsWith("13");)
    {
      reply = AxisClient.execOutput("localhost", "secret", "localhost", port, handle);
      out.append(reply.startsWith("11") ? reply.substring(2) : "");
    }
    assertEquals("rundsjob\na b\n", out.toString());
    // dsremote is accepted with 1 and sh is refused with 2; both replies end with a newline.
    assertEquals("1\n", AxisClient.execvNoOutput("localhost", "secret", "localhost", port, new String[] {"dsremote"}));
    assertEquals("2\n", AxisClient.execv("localhost", "secret", "localhost", port, new String[] {"sh"}));
    // A real sleep process supplies a pid and a start time in epoch seconds, and both are passed
    // to isProcessRunning and killProcess.
    Process sleeper = new ProcessBuilder("sleep", "60").start();
    String startTime = String.valueOf(sleeper.info().startInstant().get().getEpochSecond());
    assertEquals("11", AxisClient.isProcessRunning("localhost", "secret", "localhost", port, "" + sleeper.pid(), startTime));
    assertEquals("1", AxisClient.killProcess("localhost", "secret", "localhost", port, "" + sleeper.pid(), startTime));
    sleeper.waitFor();
    assertEquals("1Linux", AxisClient.systemProperty("localhost", "secret", "localhost", port, "os.name"));
  }

  @Test
  public void axisClientCallsTheServiceOverHttp() throws Exception
  {
    axisClientCalls("http://", httpPort);
  }

  @Test
  public void axisClientCallsTheServiceOverHttps() throws Exception
  {
    axisClientCalls("https://", httpsPort);
  }

  @Test
  public void axisClientGetExecLogMakesLineSeparatorsNativeAndFixesTheLength() throws Exception
  {
    System.setProperty("evsalio.transport", "http://");
    // The log name follows getExecLog's arguments: id 42, type J and build Sales give
    // Job_Sales_0042.log, with the id padded to four digits.
    File log = new File(System.getenv("DS_LOG_DIR"), "Job_Sales_0042.log");
    Files.write(log.toPath(), "one\ntwo\n".getBytes("UTF-8"));
    assertEquals("110 one\ntwo\n", AxisClient.getExecLog("h:WIN:x", "secret", "localhost", httpPort, 42, "J", "Sales", 100, "UTF-8"));
    // With a limit of 6, only the first line comes back, yet the reply keeps the same leading 110
    // as the full log.
    assertEquals("110 one\n", AxisClient.getExecLog("h:WIN:x", "secret", "localhost", httpPort, 42, "J", "Sales", 6, "UTF-8"));
  }

  @Test
  public void axisClientCommandLinePrintsTheServersOsName() throws Exception
  {
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setProperty("evsalio.transport", "http://");
    System.setOut(new PrintStream(out, true));
    try
    {
      // main takes no arguments and queries localhost:9443, the fixed http port set in start.
      AxisClient.main(new String[0]);
    }
    finally
    {
      System.setOut(stdout);
    }
    assertTrue(out.toString(), out.toString().contains("remote os.name 1Linux"));
  }
}
