package evsalio;

import java.io.File;
import java.net.Socket;
import java.util.Map;

/**
 * Starts EvsaLioServer in a child JVM from target/test-bin, with target/logs beside it, on the
 * settings of the test JVM (see the surefire configuration) changed by the given overrides.
 */
class TestServer
{
  static final File TARGET = new File(System.getProperty("basedir"), "target");
  static final int PORT = Integer.parseInt(System.getenv("DS_NET_SOCK_PORT"));

  static Process start(int port, String... overrides) throws Exception
  {
    File bin = new File(TARGET, "test-bin");
    bin.mkdirs();
    new File(TARGET, "logs").mkdirs();
    new File(System.getenv("DS_LOG_DIR")).mkdirs();
    ProcessBuilder pb = java("evsalio.EvsaLioServer");
    pb.directory(bin).redirectErrorStream(true).redirectOutput(new File(TARGET, "server-" + port + ".out"));
    pb.environment().put("DS_NET_SOCK_PORT", String.valueOf(port));
    override(pb.environment(), overrides);
    Process server = pb.start();
    for (int i = 0; i < 100 && server.isAlive(); i++)
    {
      try (Socket probe = new Socket("localhost", port))
      {
        return server;
      }
      catch (Exception e)
      {
        Thread.sleep(100);
      }
    }
    return server;
  }

  /** Sets each name-value pair of the overrides in env, removing those whose value is null. */
  static void override(Map<String, String> env, String... overrides)
  {
    for (int i = 0; i < overrides.length; i += 2)
    {
      if (overrides[i + 1] == null)
        env.remove(overrides[i]);
      else
        env.put(overrides[i], overrides[i + 1]);
    }
  }

  /** A child JVM on the test's class path and native library that runs the given main class. */
  static ProcessBuilder java(String mainClass, String... args)
  {
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
      "-Djava.library.path=" + System.getProperty("java.library.path"),
      "-cp", System.getProperty("java.class.path"), mainClass);
    pb.command().addAll(java.util.Arrays.asList(args));
    return pb;
  }

  /** Opens a session with the given password and service: the connection code, then the client. */
  static EvsaLioClient connect(int port, String password, String service, String[] code) throws Exception
  {
    EvsaLioClient client = new EvsaLioClient();
    code[0] = client.connectEngine("localhost:UNIX:test", password, "localhost", port, service);
    return client;
  }

  /** Sends one connection line and returns the first line of the answer. */
  static String hello(int port, String line) throws Exception
  {
    try (Socket socket = new Socket("localhost", port))
    {
      socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
      return new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream())).readLine();
    }
  }

  /** Sends one connection line and returns the first line of the answer once the server has closed. */
  static String refused(int port, String line) throws Exception
  {
    try (Socket socket = new Socket("localhost", port))
    {
      socket.setSoTimeout(5000);
      socket.getOutputStream().write((line + "\n").getBytes("UTF-8"));
      java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(socket.getInputStream()));
      String answer = in.readLine();
      while (in.readLine() != null)
        ;
      return answer;
    }
  }

  static String request(EvsaLioClient client, String request) throws Exception
  {
    client.sendRequest(request);
    String reply = client.getResponseString("\n");
    return reply.endsWith("\n") ? reply.substring(0, reply.length() - 1) : reply;
  }
}
