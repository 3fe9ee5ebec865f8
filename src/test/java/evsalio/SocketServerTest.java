/*
 * Runs one socket server for the class; before each test, openSession logs in with a fresh SOCK
 * session, and request sends one line and returns the reply through TestServer. Replies start with
 * a code: 1 success, 2 refused or failed, 3 wrong password. EXEC_OUTPUT answers 11 with a line of
 * output and 13 when done, and IS_PROC_RUNNING answers 11 or 10. The tests cover EXECV parsing and
 * refusals, log retrieval, properties, process checks, and KILL of jobs whose JobStatus records
 * are written straight into DS_LOG_DIR.
 */
package evsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The process-control session of one socket server, started as its README command starts it. */
public class SocketServerTest
{
  private static Process server;
  private static final File LOGS = new File(System.getenv("DS_LOG_DIR"));
  private EvsaLioClient session;

  @BeforeClass
  public static void startServer() throws Exception
  {
    server = TestServer.start(TestServer.PORT);
  }

  @AfterClass
  public static void stopServer() throws Exception
  {
    server.destroyForcibly().waitFor();
  }

  @Before
  public void openSession() throws Exception
  {
    // connect stores the login reply code in this one-element array.
    String[] code = new String[1];
    session = TestServer.connect(TestServer.PORT, "secret", "SOCK", code);
    assertEquals("1", code[0]);
  }

  private String request(String request) throws Exception
  {
    return TestServer.request(session, request);
  }

  /** Polls EXEC_OUTPUT until code 3 and returns what it printed. */
  private String output(String handle) throws Exception
  {
    StringBuilder out = new StringBuilder();
    // At most 60 requests, so a job that never reports 13 returns what it printed so far instead
    // of looping forever; each line after the 11 prefix gets a newline.
    for (int i = 0; i < 60; i++)
    {
      String reply = request("EXEC_OUTPUT " + handle);
      if (reply.startsWith("13"))
        return out.toString();
      if (reply.startsWith("11"))
        out.append(reply.substring(2)).append("\n");
    }
    return out.toString();
  }

  @Test
  public void wrongPasswordIsRefusedAndNoPasswordIsLogged() throws Exception
  {
    assertEquals("3", TestServer.refused(TestServer.PORT, "wrong localhost SOCK"));
    assertEquals("3", TestServer.refused(TestServer.PORT, "secret2 localhost SOCK"));
    String out = new String(Files.readAllBytes(new File(TestServer.TARGET, "server-" + TestServer.PORT + ".out").toPath()), "UTF-8");
    // Neither password may appear in the server's output file, including the refused ones.
    assertFalse(out, out.contains("secret") || out.contains("wrong"));
  }

  @Test
  public void execvRunsAPermittedJobAndReturnsItsOutput() throws Exception
  {
    // substring(1) drops the code digit, leaving the handle; the job is expected to report 1
    // before its output is drained and 2 after EXEC_OUTPUT reached 13.
    String handle = request("EXECV <rundsjob><a><b>").substring(1);
    assertEquals("1", request("EXEC_JAVA_RUNNING  " + handle));
    assertEquals("rundsjob\na\nb\n", output(handle));
    assertEquals("2", request("EXEC_JAVA_RUNNING  " + handle));
  }

  @Test
  public void execvSplitsArgumentsAndRefusesUnsafeOnes() throws Exception
  {
    // Each <...> is one argument, so my file keeps its space, and the empty <> is dropped. ls is
    // not accepted, and shell syntax inside an argument or an EXECV with no arguments is refused
    // with 2.
    String handle = request("EXECV <rundsjob><my file><><-f>").substring(1);
    assertEquals("rundsjob\nmy file\n-f\n", output(handle));
    assertEquals("2", request("EXECV <ls><-l>"));
    assertEquals("2", request("EXECV <rundsjob><$(id)>"));
    assertEquals("2", request("EXECV <rundsjob><a\"; id; \">"));
    assertEquals("2", request("EXECV"));
  }

  @Test
  public void execvNoOutputRunsWithoutKeepingOutput() throws Exception
  {
    // marker is deleted first, so its absence afterwards shows touch never ran; the 300 ms wait
    // gives a started process time to create it.
    File marker = new File(LOGS, "no-output-marker");
    marker.delete();
    assertTrue(request("EXECV_NO_OUTPUT <dsremote><x>").startsWith("1"));
    assertEquals("2", request("EXECV_NO_OUTPUT <touch><" + marker + ">"));
    Thread.sleep(300);
    assertFalse(marker.exists());
  }

  @Test
  public void getExecLogCutsTheLogAndSizesItInTheRequestedEncoding() throws Exception
  {
    LOGS.mkdirs();
    Files.write(new File(LOGS, "Build_Sales_0007.log").toPath(), "ab\u00e9\r\ndef\n".getBytes("UTF-8"));
    // The expected values fit this reading: \r\n becomes \n and the final newline is dropped,
    // leaving abé\ndef. The length field counts a leading space plus that text in bytes of the
    // requested encoding: 1 + 8 = 9 in UTF-8, where é takes two bytes, and 1 + 7 = 8 in
    // ISO-8859-1. A limit of 4 leaves only abé.
    assertEquals("19 ab\u00e9", request("GET_EXEC_LOG 7 B Sales 4 UTF-8"));
    assertEquals("18 ab\u00e9\ndef", request("GET_EXEC_LOG 7 B Sales 100 ISO-8859-1"));
    // A non-numeric id is refused with 2.
    assertEquals("2", request("GET_EXEC_LOG x B Sales 4 UTF-8"));
    String missing = request("GET_EXEC_LOG 8 J Sales 1000 UTF-8");
    assertTrue(missing, missing.startsWith("2") && missing.contains("LOG FILE NOT FOUND: ")
      && missing.endsWith("Job_Sales_0008.log"));
    // A limit of 4 leaves only LOG of the not-found message, but the length field is still the
    // full message's length plus one, so it reports the whole text, not the cut.
    assertEquals("2" + (missing.substring(missing.indexOf(' ') + 1).length() + 1) + " LOG",
      request("GET_EXEC_LOG 8 J Sales 4 UTF-8"));
  }

  @Test
  public void sysPropReturnsAServerProperty() throws Exception
  {
    // A found property comes back as 1 followed by its value; an unknown property gives 2, and an
    // unknown request word gives UNKNOWN COMMAND with no code.
    assertEquals("1Linux", request("SYS_PROP os.name"));
    assertEquals("10.1.0", request("SYS_PROP evsalio.version"));
    assertEquals("2", request("SYS_PROP no.such.property"));
    assertEquals("UNKNOWN COMMAND", request("NO_SUCH_REQUEST"));
  }

  @Test
  public void isProcRunningAndKillProcMatchIdAndStartTime() throws Exception
  {
    Process sleeper = new ProcessBuilder("sleep", "60").start();
    long pid = sleeper.pid();
    // The start time is in epoch seconds; a time five seconds off counts as a mismatch, while a
    // request with only a pid checks the pid alone.
    long startTime = sleeper.info().startInstant().get().getEpochSecond();
    assertEquals("11", request("IS_PROC_RUNNING " + pid + " " + startTime));
    assertEquals("11", request("IS_PROC_RUNNING " + pid));
    assertEquals("10", request("IS_PROC_RUNNING " + pid + " " + (startTime - 5)));
    // A mismatched start time makes KILL_PROC refuse with 2 and leave the process running.
    assertEquals("2", request("KILL_PROC " + pid + " " + (startTime - 5)));
    assertTrue(sleeper.isAlive());
    assertEquals("1", request("KILL_PROC " + pid + " " + startTime));
    // Gives the kill a moment to take effect before the state is checked again.
    Thread.sleep(200);
    assertEquals("10", request("IS_PROC_RUNNING " + pid));
    sleeper.waitFor();
    assertEquals("10", request("IS_PROC_RUNNING 999999999"));
  }

  /**
   * Writes a record in the layout and file name that JobStatus reads; parent is raw XML appended
   * inside the root, or empty for none.
   */
  private static void record(long pid, String build, long timeStamp, String stage, String parent)
    throws Exception
  {
    LOGS.mkdirs();
    FileOutputStream out = new FileOutputStream(new File(LOGS, "DS_LOG_" + pid + "_" + build + "_" + timeStamp + ".XML"));
    out.write(("<jobStatus processId=\"" + pid + "\" buildName=\"" + build + "\" timeStamp=\"" + timeStamp
      + "\"><stage>" + stage + "</stage>" + parent + "</jobStatus>").getBytes("UTF-8"));
    out.close();
  }

  private static String stage(long pid, String build, long timeStamp) throws Exception
  {
    // load returns null when no record exists, so a missing file fails here with
    // NullPointerException.
    return JobStatus.load((int) pid, build, timeStamp).getStage();
  }

  @Test
  public void killEndsARecordedJobAndItsChildJobs() throws Exception
  {
    Process job = new ProcessBuilder("sleep", "60").start();
    Process child = new ProcessBuilder("sleep", "60").start();
    Process ended = new ProcessBuilder("sleep", "60").start();
    // Both the child and the ended job name the first job as parent, so JobStatus.getJobs finds
    // them as its children.
    String parent = "<parent processId=\"" + job.pid() + "\" buildName=\"Sales_EU\" timeStamp=\"100\"/>";
    record(job.pid(), "Sales_EU", 100, "START", "");
    record(child.pid(), "Child", 101, "START", parent);
    record(ended.pid(), "Ended", 102, "END", parent);
    // KILL ends the first job and its running child and marks both KILLED; a child already at END
    // is left running and its record unchanged.
    assertEquals("1", request("KILL " + job.pid() + " Sales_EU 100"));
    job.waitFor();
    child.waitFor();
    assertEquals("KILLED", stage(job.pid(), "Sales_EU", 100));
    assertEquals("KILLED", stage(child.pid(), "Child", 101));
    assertEquals("END", stage(ended.pid(), "Ended", 102));
    assertTrue(ended.isAlive());
    ended.destroyForcibly();
    // A key with no record, or a record in a stage such as QUEUED, is refused with 2.
    assertEquals("2", request("KILL " + job.pid() + " Nothing 100"));
    record(ended.pid(), "Odd", 103, "QUEUED", "");
    assertEquals("2", request("KILL " + ended.pid() + " Odd 103"));
  }
}
