/*
 * Most tests start a server of their own on a separate port through TestServer, and
 * destroyForcibly in finally ends it even when an assertion fails. Replies are single code
 * strings; going by the assertions, 1 means accepted, 3 a wrong password, 4 a disabled server and
 * 5 ENABLE on a server that is already enabled. Two tests run the server or a bare listener inside
 * this JVM, and the stop-client tests check that EvsaLioClient ends a server, uses the default
 * password and returns when its connection is reset.
 */
package evsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Starting, switching and stopping the socket server, each on a server of its own. */
public class ServerLifecycleTest
{
  @Test
  public void serverDoesNotStartWithoutAPort() throws Exception
  {
    // With DS_NET_SOCK_PORT given null, the server is expected to exit by itself within 20 seconds
    // and to give the reason in its output file.
    Process server = TestServer.start(27111, "DS_NET_SOCK_PORT", null);
    assertTrue(server.waitFor(20, TimeUnit.SECONDS));
    String out = new String(Files.readAllBytes(new File(TestServer.TARGET, "server-27111.out").toPath()), "UTF-8");
    assertTrue(out, out.contains("DS_NET_SOCK_PORT is not set"));
  }

  @Test
  public void serverStartsFromItsSettingsAndWritesItsProcessId() throws Exception
  {
    Process server = TestServer.start(27112);
    try
    {
      assertEquals("1", TestServer.hello(27112, "secret localhost SOCK"));
      // The pid file under TARGET/logs must hold this server process's own id; trim removes a
      // trailing line separator.
      assertEquals(String.valueOf(server.pid()),
        new String(Files.readAllBytes(new File(TestServer.TARGET, "logs/evsalioSOCK.pid").toPath()), "UTF-8").trim());
    }
    finally
    {
      server.destroyForcibly().waitFor();
    }
  }

  @Test
  public void disableAndEnableSwitchTheServerAtRunTime() throws Exception
  {
    Process server = TestServer.start(27113);
    try
    {
      // The order matters. ENABLE on a running server answers 5; DISABLE turns it off, so SOCK and
      // a second DISABLE answer 4. A wrong password still answers 3 while the server is disabled,
      // and ENABLE turns it back on.
      assertEquals("5", TestServer.refused(27113, "secret localhost ENABLE"));
      assertEquals("1", TestServer.hello(27113, "secret localhost DISABLE"));
      assertEquals("4", TestServer.refused(27113, "secret localhost SOCK"));
      assertEquals("4", TestServer.refused(27113, "secret localhost DISABLE"));
      assertEquals("3", TestServer.refused(27113, "wrong localhost ENABLE"));
      assertEquals("1", TestServer.hello(27113, "secret localhost ENABLE"));
      assertEquals("1", TestServer.hello(27113, "secret localhost SOCK"));
    }
    finally
    {
      server.destroyForcibly().waitFor();
    }
  }

  @Test
  public void disabledConfigurationAnswersDisabled() throws Exception
  {
    // Disabled by configuration, the server answers 4 even to ENABLE, unlike a server disabled at
    // run time.
    Process server = TestServer.start(27114, "dssoapIsEnabled", "false");
    try
    {
      assertEquals("4", TestServer.refused(27114, "secret localhost SOCK"));
      assertEquals("4", TestServer.refused(27114, "secret localhost ENABLE"));
    }
    finally
    {
      server.destroyForcibly().waitFor();
    }
  }

  @Test(timeout = 30000)
  public void aSilentClientDoesNotStallTheServer() throws Exception
  {
    Process server = TestServer.start(27117);
    // The silent socket stays open without sending anything while the hello is made; the 30-second
    // timeout fails the test if the server waits on it instead of serving the next client.
    try (Socket silent = new Socket("localhost", 27117))
    {
      assertEquals("1", TestServer.hello(27117, "secret localhost SOCK"));
    }
    finally
    {
      server.destroyForcibly().waitFor();
    }
  }

  @Test
  public void setRuntimeEnabledStateSwitchesTheServerAtRunTime() throws Exception
  {
    // The server runs inside this JVM, so logs is created under TARGET first. The daemon thread
    // lets JUnit finish without stopping the server, and the one-second sleep gives startServer
    // time to listen.
    new File(TestServer.TARGET, "logs").mkdirs();
    final EvsaLioServer server = new EvsaLioServer();
    Thread running = new Thread()
    {
      public void run()
      {
        try
        {
          server.startServer(27118);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    };
    running.setDaemon(true);
    running.start();
    Thread.sleep(1000);
    server.setRuntimeEnabledState(false);
    assertEquals("4", TestServer.refused(27118, "secret localhost SOCK"));
    assertEquals("1", TestServer.hello(27118, "secret localhost ENABLE"));
    assertEquals("1", TestServer.hello(27118, "secret localhost SOCK"));
  }

  @Test(timeout = 30000)
  public void stopClientGivesUpWhenTheConnectionIsReset() throws Exception
  {
    // A bare listener reads the stop client's first line, then closes with linger 0, which resets
    // the connection. The test passes if EvsaLioClient.stop returns instead of hanging past the
    // timeout.
    try (ServerSocket listener = new ServerSocket(27119))
    {
      Thread resetting = new Thread()
      {
        public void run()
        {
          try (Socket client = listener.accept())
          {
            new java.io.BufferedReader(new java.io.InputStreamReader(client.getInputStream())).readLine();
            client.setSoLinger(true, 0);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      };
      resetting.start();
      EvsaLioClient.stop("27119");
      resetting.join();
    }
  }

  @Test
  public void stopClientEndsTheServer() throws Exception
  {
    Process server = TestServer.start(27115);
    // The stop client takes the port as its only argument, and the server must exit within 20
    // seconds.
    EvsaLioClient.main(new String[] {"27115"});
    assertTrue(server.waitFor(20, TimeUnit.SECONDS));
    assertFalse(server.isAlive());
  }

  @Test
  public void stopClientTakesTheDefaultPasswordWhenThePasswordIsUnset() throws Exception
  {
    // Name and value pairs: EVSALIO_PWD is given null and a default password is set. The same
    // settings go to both the server and the stop client's environment through override.
    String[] settings = {"EVSALIO_PWD", null, "EVSALIO_DFLT_PWD", "dflt"};
    Process server = TestServer.start(27116, settings);
    try
    {
      ProcessBuilder stop = TestServer.java("evsalio.EvsaLioClient", "27116").inheritIO();
      TestServer.override(stop.environment(), settings);
      stop.start().waitFor();
      assertTrue(server.waitFor(20, TimeUnit.SECONDS));
    }
    finally
    {
      server.destroyForcibly().waitFor();
    }
  }
}
