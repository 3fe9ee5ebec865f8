/*
 * Tests the library helpers: EvsaLioConfig lookups, JobStatusFilenameFilter, EvsaLioUtil string
 * conversions and return codes, and the JVM version check. Logging is tested in child JVMs started
 * through TestServer.java, with DS_NET_LOG_DIR pointed at a fresh temp directory under
 * TestServer.TARGET; the log files are inspected after the child exits. The DMUI dialog is driven
 * for real: submit calls DMUI.submit on a worker thread, polls for the shown JDialog, then fills
 * it and clicks it on the event thread.
 */
package evsalio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

public class LibraryPartsTest
{
  @Test
  public void configReturnsTheProtocolOfTheConfiguredConnection() throws Exception
  {
    // The configuration is written under TestServer.TARGET from the stub in basedir; the
    // assertions expect EvsaLioConfig to read this file.
    File configuration = new File(TestServer.TARGET, "configuration/configuration.xml");
    configuration.getParentFile().mkdirs();
    String text = read(new File(System.getProperty("basedir"), "stubs/configuration/configuration.xml"));
    // a connection without a port ahead of the configured one
    Files.write(configuration.toPath(), text.replaceFirst("<instance ",
      "<instance class=\"DS_NET_SERVERCONNECTION\" name=\"localhost\"/><instance ").getBytes("UTF-8"));
    // The port-less localhost entry is inserted ahead of the others, so this checks that the
    // lookup passes over it and matches the entry with port 27010; a different port or host gives
    // null.
    assertEquals("SOAP", EvsaLioConfig.getEvsaLioProtocol("localhost", 27010));
    assertNull(EvsaLioConfig.getEvsaLioProtocol("localhost", 27011));
    assertNull(EvsaLioConfig.getEvsaLioProtocol("otherhost", 27010));
  }

  @Test
  public void childElementsAreFoundByAttributeAndParametersUnwrapped() throws Exception
  {
    Element parent = DocumentHelper.parseText("<c><parameter name=\"p\"><value>v</value></parameter>"
      + "<component name=\"k\"><x/></component></c>").getRootElement();
    // For a parameter element the lookup returns its value child rather than the parameter itself,
    // while a component element is returned as it is.
    assertEquals("value", EvsaLioConfig.getChildElementWithNameAttribute(parent, "p").getName());
    assertEquals("v", EvsaLioConfig.getChildValue(parent, "p"));
    assertEquals("component", EvsaLioConfig.getChildElementWithNameAttribute(parent, "k").getName());
    assertNull(EvsaLioConfig.getChildElementWithNameAttribute(parent, "none"));
  }

  @Test
  public void jobStatusFilenameFilterModes()
  {
    // Prefix and suffix mode; the suffix case matters, so .xml is rejected.
    JobStatusFilenameFilter all = new JobStatusFilenameFilter("DS_LOG_", ".XML");
    assertTrue(all.accept(null, "DS_LOG_1_b_2.XML"));
    assertFalse(all.accept(null, "DS_LOG_1_b_2.xml"));
    // Field mode: split on underscores and counted from zero, field 2 of DS_LOG_42_b_1.XML is 42,
    // while in DS_LOG_7_42_1.XML the 42 sits in field 3 and is rejected.
    JobStatusFilenameFilter byId = new JobStatusFilenameFilter(2, "42");
    assertTrue(byId.accept(null, "DS_LOG_42_b_1.XML"));
    assertFalse(byId.accept(null, "DS_LOG_7_42_1.XML"));
    // The name may hold an underscore of its own and must match whole, so Sales alone and
    // Sales_EUX both fail.
    JobStatusFilenameFilter byIdAndName = new JobStatusFilenameFilter(2, "42", 3, "Sales_EU");
    assertTrue(byIdAndName.accept(null, "DS_LOG_42_Sales_EU_100.XML"));
    assertFalse(byIdAndName.accept(null, "DS_LOG_42_Sales_100.XML"));
    assertFalse(byIdAndName.accept(null, "DS_LOG_42_Sales_EUX_100.XML"));
  }

  @Test
  public void spacesAndLineSeparatorsAreConverted()
  {
    assertEquals("rundsjob<>x<>y", EvsaLioUtil.replaceSpace("rundsjob x y", "<>"));
    // Pins down how a run of spaces comes out: three spaces between a and b give "X X".
    assertEquals("aX Xb", EvsaLioUtil.replaceSpace("a   b", "X"));
    // The expected results assume a platform separator of \n: each \r\n becomes \n, while a lone
    // \r is kept.
    assertEquals("a\nb\rc\n", EvsaLioUtil.makeLineSeparatorNative("a\r\nb\rc\r\n"));
    // Only one trailing separator is removed, and \r\n counts as a single separator.
    assertEquals("ab\n", EvsaLioUtil.stripTrailingLineSeparator("ab\n\n"));
    assertEquals("ab", EvsaLioUtil.stripTrailingLineSeparator("ab\r\n"));
    // The separator follows the WIN or UNIX field between the colons of the host string.
    assertEquals("\r\n", EvsaLioUtil.getLineSeparator("h:WIN:x"));
    assertEquals("\n", EvsaLioUtil.getLineSeparator("h:UNIX:x"));
  }

  @Test
  public void responseReturnCodes()
  {
    // The leading character carries the code: 1 is OK even with text after it, 3 is a security
    // failure, and 4, empty and null all map to GENERAL FAILURE.
    assertEquals("OK", EvsaLioUtil.parseResponseReturnCode("1Linux"));
    assertEquals("SECURITY FAILURE", EvsaLioUtil.parseResponseReturnCode("3"));
    assertEquals("GENERAL FAILURE", EvsaLioUtil.parseResponseReturnCode("4"));
    assertEquals("GENERAL FAILURE", EvsaLioUtil.parseResponseReturnCode(""));
    assertEquals("GENERAL FAILURE", EvsaLioUtil.parseResponseReturnCode(null));
  }

  @Test
  public void jvmVersionCheck()
  {
    // The real java.version is restored in finally so later tests see it; the final assertion
    // checks that the running JVM passes.
    String version = System.getProperty("java.version");
    try
    {
      System.setProperty("java.version", "1.3");
      assertFalse(EvsaLioJavaEnvironment.is14XorNewerJVM());
      System.setProperty("java.version", "1.4.2_05");
      assertTrue(EvsaLioJavaEnvironment.is14XorNewerJVM());
    }
    finally
    {
      System.setProperty("java.version", version);
    }
    assertTrue(EvsaLioJavaEnvironment.is14XorNewerJVM());
  }

  /** Runs EvsaLioUtil's main in a child JVM that logs into dir, 100 characters a file, 2 files. */
  private static void runUtil(File dir) throws Exception
  {
    ProcessBuilder pb = TestServer.java("evsalio.EvsaLioUtil");
    pb.environment().put("DS_NET_LOG_DIR", dir.getPath());
    pb.environment().put("DS_NET_LOG_FILE_MAX_SIZE", "100");
    pb.environment().put("DS_NET_LOG_FILE_CYCLE_SIZE", "2");
    // The child's output goes to this console, and only its exit code 0 is asserted here; the
    // callers inspect the files it leaves behind.
    assertEquals(0, pb.inheritIO().start().waitFor());
  }

  private static String read(File file) throws Exception
  {
    return new String(Files.readAllBytes(file.toPath()), "UTF-8");
  }

  /** Run in a child JVM: logs while its log file is a directory, then from two threads at once. */
  public static class Logging
  {
    public static void main(String[] args) throws Exception
    {
      // While the first log file is a directory, the three messages cannot go into it. The test
      // expects them to appear in the file, in order, ahead of "opened", once the directory is
      // deleted and logging resumes.
      File current = new File(System.getenv("DS_NET_LOG_DIR"), "dsn_unknown_app.1.log");
      current.mkdir();
      for (int i = 1; i <= 3; i++)
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "stored " + i);
      current.delete();
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "opened");
      Thread[] threads = new Thread[2];
      for (int t = 0; t < threads.length; t++)
      {
        final String name = "thread " + t + " message ";
        threads[t] = new Thread()
        {
          public void run()
          {
            // Two threads log 300 messages each at the same time; the test checks that every
            // message arrives whole, including its final period.
            for (int i = 0; i < 300; i++)
              EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, name + i + ".");
          }
        };
        threads[t].start();
      }
      for (Thread thread : threads)
        thread.join();
    }
  }

  @Test
  public void storedAndConcurrentMessagesAllReachTheLog() throws Exception
  {
    File dir = Files.createTempDirectory(TestServer.TARGET.toPath(), "logging").toFile();
    ProcessBuilder pb = TestServer.java(Logging.class.getName());
    pb.environment().put("DS_NET_LOG_DIR", dir.getPath());
    // The child's output is discarded; only its exit code and the log file are checked.
    assertEquals(0, pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    String log = read(new File(dir, "dsn_unknown_app.1.log"));
    // indexOf gives -1 for absent text, so requiring stored 1 at index 0 or later makes the chain
    // of comparisons prove that all four messages are present and in order.
    assertTrue(log, log.indexOf("stored 1") < log.indexOf("stored 2") && log.indexOf("stored 2") < log.indexOf("stored 3")
      && log.indexOf("stored 3") < log.indexOf("opened") && log.indexOf("stored 1") >= 0);
    for (int t = 0; t < 2; t++)
      for (int i = 0; i < 300; i++)
        assertTrue("thread " + t + " message " + i, log.contains("thread " + t + " message " + i + "."));
  }

  @Test
  public void utilLogsItsEncodingCheckAndLogFilesCycle() throws Exception
  {
    File dir = Files.createTempDirectory(TestServer.TARGET.toPath(), "cycle").toFile();
    File first = new File(dir, "dsn_unknown_app.1.log");
    File second = new File(dir, "dsn_unknown_app.2.log");
    // 101 zero bytes put the first file over the 100-character limit, so the first run is expected
    // to leave it untouched and write to the second file.
    Files.write(first.toPath(), new byte[101]);
    runUtil(dir);
    assertEquals(101, first.length());
    // The logged round-trip result must still hold a non-ASCII character after encoding
    // conversion.
    assertTrue(read(second).contains("EvsaLioUtil.checkEncodingConversion roundTrip = \u56fd"));
    runUtil(dir);
    // With a cycle of 2 files, the second run wraps back to file 1 and starts it afresh, so none
    // of its zero bytes remain.
    assertTrue(read(first).contains("EvsaLioUtil.checkEncodingConversion"));
    assertFalse(read(first).contains("\0"));
  }

  /**
   * Searches depth first. When text is given, a match is cast to JButton to read its label, so
   * text works only with type JButton.
   */
  private static <T extends Component> T find(Container container, Class<T> type, String text)
  {
    for (Component c : container.getComponents())
    {
      if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText())))
        return type.cast(c);
      if (c instanceof Container)
      {
        T found = find((Container) c, type, text);
        if (found != null)
          return found;
      }
    }
    return null;
  }

  /** Opens the dialog, chooses in it, clicks the button (null: closes the window) and returns what submit returns. */
  private static String submit(final String button, final String executable, final String parameters) throws Exception
  {
    // DMUI.submit does not return until the dialog closes, so it runs on its own thread while this
    // thread drives the dialog.
    ExecutorService caller = Executors.newSingleThreadExecutor();
    Future<String> runSpec = caller.submit(new Callable<String>()
    {
      public String call()
      {
        return new DMUI().submit();
      }
    });
    JDialog dialog = null;
    // Checks up to 100 times, 100 ms apart, for about ten seconds in all, until a showing JDialog
    // appears.
    for (int i = 0; i < 100 && dialog == null; i++)
    {
      Thread.sleep(100);
      for (Window w : Window.getWindows())
        if (w instanceof JDialog && w.isShowing())
          dialog = (JDialog) w;
    }
    final JDialog shown = dialog;
    // Swing components are changed on the event dispatch thread; invokeAndWait returns only after
    // the click or the close has been handled.
    SwingUtilities.invokeAndWait(new Runnable()
    {
      public void run()
      {
        find(shown, JComboBox.class, null).setSelectedItem(executable);
        find(shown, JTextField.class, null).setText(parameters);
        if (button == null) // the window's close control
          shown.dispatchEvent(new WindowEvent(shown, WindowEvent.WINDOW_CLOSING));
        else
          find(shown, JButton.class, button).doClick();
      }
    });
    try
    {
      // Waits at most 10 seconds for submit's result; shutdown lets the executor's thread end.
      return runSpec.get(10, TimeUnit.SECONDS);
    }
    finally
    {
      caller.shutdown();
    }
  }

  @Test
  public void dialogReturnsTheChosenRunSpecification() throws Exception
  {
    // Submit is expected to return the chosen executable followed by the parameter text as typed;
    // closing the window or pressing Cancel gives null.
    assertEquals("dimbuild<>a<>b<>", submit("Submit", "dimbuild", "<>a<>b<>"));
    assertNull(submit(null, "rundsjob", "<>c<>"));
    assertNull(submit("Cancel", "rundsjob", "<>c<>"));
  }
}
