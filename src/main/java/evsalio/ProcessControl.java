/*
 * Serves one client socket connection, reading request lines until a lone EOR line and then
 * dispatching each request by its leading keyword to a local handler whose reply string is sent
 * back. Replies mostly start with "1" for success or "2" for failure. The public methods instead
 * build the same keyword requests, prefixed with a first word, and forward them through proxy to
 * the engine socket named by the DS_NET_SOCK_HOST and DS_NET_SOCK_PORT registry variables. Local
 * handlers launch permitted executables through the shell, poll their redirected output, read run
 * logs, read system properties, and check or kill processes through native methods. The three
 * static tables are shared by every instance and are keyed by the handle string that exec returns.
 * exec fills them, and execOutput empties them once the output has been drained and the process
 * has exited.
 */
package evsalio;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class ProcessControl extends EvsaLioService
{
  /**
   * Maps a handle string to its Process. Entries are added by exec only when output is saved, and
   * removed by execOutput at end of stream. The table is static, so a session can poll a handle
   * that was started by another session.
   */
  private static Hashtable processes    = new Hashtable();
  /**
   * Maps the same handle to a BufferedReader opened on the process's output file, which execOutput
   * reads one line at a time.
   */
  private static Hashtable processesOut = new Hashtable();
  /**
   * Maps the same handle to the output file's canonical path, which execOutput uses to delete the
   * file once the output is complete.
   */
  private static Hashtable processesOutFile = new Hashtable();

  private static final long JOBS_REFRESH_INTERVAL_MSEC = 300;
  /**
   * Collects the lines of the request currently being received in run, and is reset to null after
   * each EOR.
   */
  private String       command   = null;
  private String       buildName = null;
  private long         previousJobsMillis = 0;
  private int          sentSoFar = 0;
  private int          outputLength = 0;
  /**
   * Read by errorLogOutput to cap error text. getExecLog resets it to 0 and then sets it from the
   * request's fourth token, so the cap applies only to the current log request.
   */
  private int maxSize = 0;

  /**
   * Read once at class initialization, and DS_NET_LOG_DIR_FILE is the directory in which exec
   * creates its temporary output files.
   */
  public static final String      DS_NET_LOG_DIR_STRING = EvsaLioServer.getRegVariable("DS_NET_LOG_DIR");
  public static final File        DS_NET_LOG_DIR_FILE   = new File(DS_NET_LOG_DIR_STRING);

  static
  {
    // Loads the JNI library that implements the native methods at the end of the class. If loading
    // fails, class initialization fails and no instance can be made.
    System.loadLibrary(EvsaLioServer.getMyJniLibraryName());
  }

  public ProcessControl()
  {
  }

  public ProcessControl(EvsaLioServer server, String clientHost, Socket sock, BufferedReader inSock, PrintStream outSock)
  {
    super(server, clientHost, sock, inSock, outSock);
  }

  /**
   * The request text is "GET_EXEC_LOG" followed by one separator character and then the runId,
   * type, name, maxSize and encoding tokens that getExecLog(String) parses.
   */
  private String processRequestGetExecLog(String command)
  {
    String execCommand = command.substring("GET_EXEC_LOG".length() + 1);
    return getExecLog(execCommand);
  }

  /**
   * Builds "<jaxi> GET_EXEC_LOG runId type name maxSize encoding" and proxies it. The client
   * host's line separator is passed to the response read, which matches how the local handler
   * converts line endings.
   */
  public String getExecLog(String clientHostName, String jaxi, Integer runId, String componentType,
    String componentName, Integer maxSize, String encoding)
  {
    String proxyRequest = new StringBuffer().append(jaxi).append(" ").append(
      "GET_EXEC_LOG").append(" ").append(runId.toString()).append(" ").append(
      componentType).append(" ").append(componentName).append(" ").append(
      maxSize.toString()).append(" ").append(encoding).toString();

    // The request is logged without its first word.
    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.getExecLog proxyRequest ").append(withoutJaxi(proxyRequest)).toString());

    return proxy(clientHostName, proxyRequest, EvsaLioUtil.getLineSeparator(clientHostName));
  }

  /**
   * A proxied request without its first word, the password, for the log.
   */
  private static String withoutJaxi(String proxyRequest)
  {
    // For "abc GET_EXEC_LOG 5" this returns "GET_EXEC_LOG 5". If there is no space, indexOf
    // returns -1 and the whole string is returned.
    return proxyRequest.substring(proxyRequest.indexOf(" ") + 1);
  }

  /**
   * Builds the log path from the DS_LOG_DIR registry variable. For example, runId 7, type "J" and
   * name "Load" give DS_LOG_DIR + separator + "Job_Load_0007.log".
   */
  public static String makeLogFileName(int runId, String componentType, String componentName)
  {
    String dsLogDir = EvsaLioServer.getRegVariable("DS_LOG_DIR");

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.makeLogFileName DS_LOG_DIR").append(dsLogDir).toString());

    String logFileName = null;
    String logPrefix = null;

    // A null componentType throws NullPointerException here. That is not an IOException, so it
    // passes through getExecLog to processRequest, which replies "2".
    if (componentType.equals("B"))
    {
      logPrefix = "Build";
    }
    else if (componentType.equals("S"))
    {
      logPrefix = "DimBuild";
    }
    else if (componentType.equals("J"))
    {
      logPrefix = "Job";
    }
    else
    {
      logPrefix = "Unknown";
    }

    // Pads the run id to four digits with leading zeros, so 42 becomes "0042". Ids with four or
    // more digits are used as they are.
    String strRunId = Integer.toString(runId);
    if (strRunId.length() == 1)
    {
      strRunId = new StringBuffer().append("000").append(strRunId).toString();
    }
    else if (strRunId.length() == 2)
    {
      strRunId = new StringBuffer().append("00").append(strRunId).toString();
    }
    else if (strRunId.length() == 3)
    {
      strRunId = new StringBuffer().append("0").append(strRunId).toString();
    }

    logFileName =
      new StringBuffer().append(dsLogDir).append(File.separator).append(logPrefix)
        .append("_").append(componentName).append("_").append(strRunId).append(".log")
        .toString();

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.makeLogFileName log file name ").append(logFileName).toString());

    return logFileName;
  }

  /**
   * Parses the request, reads the whole log, converts its line endings and truncates the text to
   * maxSize characters. The reply is "1" plus the byte count of the full log, a space and the
   * truncated text, or "2" plus errorLogOutput text on failure.
   */
  private String getExecLog(String command)
  {
    String reply = null;
    StringTokenizer st = new StringTokenizer(command);
    int tokenNumber = 0;
    String encoding = null;

    try
    {
      String nextTok;
      int runId = 0;
      // Cleared before parsing, so a request without a fourth token gives a cap of 0, and error
      // replies from this call never use a cap left by an earlier request.
      maxSize = 0;
      String componentType = null;
      String componentName = null;

      // Tokens are read by position: runId, componentType, componentName, maxSize, encoding. Extra
      // tokens are ignored. A non-numeric runId or maxSize throws NumberFormatException, which
      // reaches processRequest and produces "2".
      while (st.hasMoreTokens())
      {
        nextTok = st.nextToken();

        switch (tokenNumber)
        {
          case 0 :
            runId = Integer.parseInt(nextTok);
            break;

          case 1 :
            componentType = nextTok;
            break;

          case 2 :
            componentName = nextTok;
            break;

          case 3 :
            maxSize = Integer.parseInt(nextTok);
            break;

          case 4 :
            encoding = nextTok;
            break;
        }

        tokenNumber = tokenNumber + 1;
      }

      String logFileName = makeLogFileName(runId, componentType, componentName);

      if (logFileName == null)
      {
        String errorMessage = "LOG FILE NON EXISTENT";
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, errorMessage);
        return new StringBuffer().append("2").append(errorLogOutput(errorMessage)).toString();
      }

      EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
        "ProcessControl.getExecLog : Got Log File Name ").append(logFileName).toString());

      File dpLogFile = new File(logFileName);

      // Existence, readability and regular-file checks are made in that order, and the first one
      // that fails produces a "2" reply naming the absolute path.
      if (!dpLogFile.exists())
      {
        String errorMessage =
          new StringBuffer().append("LOG FILE NOT FOUND: ").append(
            dpLogFile.getAbsolutePath()).toString();

        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, errorMessage);

        return new StringBuffer().append("2").append(errorLogOutput(errorMessage))
          .toString();
      }

      if (!dpLogFile.canRead())
      {
        String errorMessage =
          new StringBuffer().append("CANNOT READ LOG FILE: ").append(
            dpLogFile.getAbsolutePath()).toString();

        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, errorMessage);

        return new StringBuffer().append("2").append(errorLogOutput(errorMessage))
          .toString();
      }

      if (!dpLogFile.isFile())
      {
        String errorMessage =
          new StringBuffer().append("NOT A NORMAL FILE: ").append(
            dpLogFile.getAbsolutePath()).toString();

        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, errorMessage);

        return new StringBuffer().append("2").append(errorLogOutput(errorMessage))
          .toString();
      }

      // FileReader decodes characters with the platform default charset, whatever encoding the
      // request names.
      FileReader dpLog = new FileReader(logFileName);

      int replyInt;
      StringBuffer replyBuffer = new StringBuffer();
      StringBuffer totalBuffer = new StringBuffer();

      String clientLineSeparator = EvsaLioUtil.getLineSeparator(clientHostName);

      int sizeSoFar = 0;

      // Carriage returns are dropped, and each LF is replaced by the client host's separator.
      // sizeSoFar counts the characters after conversion, and text is kept only while that count
      // stays below maxSize. For example, with maxSize 5, separator "\r\n" and file "ab\ncd": a=1,
      // b=2, the separator brings the count to 4 and is kept, then c=5 is not below 5, so "ab\r\n"
      // is kept.
      while ((replyInt = dpLog.read()) != -1)
      {
        if (replyInt == EvsaLioUtil.BYTE_CR)
        {
          /*
           * Ignore - carriage return.
           */
        }
        else if (replyInt == EvsaLioUtil.BYTE_LF)
        {
          sizeSoFar = sizeSoFar + clientLineSeparator.length();
          totalBuffer.append(clientLineSeparator);

          if (sizeSoFar < maxSize)
            replyBuffer.append(clientLineSeparator);
        }
        else
        {
          sizeSoFar = sizeSoFar + 1;
          totalBuffer.append((char) replyInt);

          if (sizeSoFar < maxSize)
            replyBuffer.append((char) replyInt);
        }
      }

      // An empty file, or one holding only carriage returns, counts as unavailable and gets an
      // error reply.
      if (sizeSoFar == 0)
      {
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "ZERO SIZE");

        String errorMessage =
          new StringBuffer().append("LOG FILE NOT available: ").append(
            dpLogFile.getAbsolutePath()).toString();

        dpLog.close();
        return new StringBuffer().append("2").append(errorLogOutput(errorMessage))
          .toString();
      }

      dpLog.close();

      //
      // Compute the number of bytes in the whole log not just the
      // Truncated reply ...
      //
      if (encoding == null)
      {
        encoding = "UTF-8";
      }

      try
      {
        // Replaces the character count with the byte length of the full converted log. For
        // example, "é" counts 1 as a character and 2 in UTF-8. If the encoding is rejected, the
        // character count from the loop is kept.
        sizeSoFar = totalBuffer.toString().getBytes(encoding).length;
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
          "ProcessControl.getExecLog log size in bytes [").append(sizeSoFar).append(
          "] encoding [").append(encoding).append("]").toString());
      }
      catch (Exception e)
      {
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append(
          "getExecLog invalid encoding [").append(encoding).append("]").toString());
      }

      // With a 12-byte log and kept text "ab\r\n", the final reply is "112 ab\r\n", because the
      // return below adds the leading "1".
      reply =
        new StringBuffer().append(Integer.toString(sizeSoFar)).append(" ").append(
          replyBuffer.toString()).toString();
    }
    catch (IOException e)
    {
      // Read or close failures come here. Errors thrown before the file is read, such as parse
      // errors, are not IOExceptions and propagate instead.
      e.printStackTrace(System.err);
      return new StringBuffer().append("2").append(errorLogOutput(e.toString())).toString();
    }

    return new StringBuffer().append("1").append(reply).toString();
  }

  /**
   * Returns "<length+1> <text>", with the text cut to maxSize-1 characters. For "ZERO" and maxSize
   * 3 the result is "5 ZE". For maxSize 10 it is "5 ZERO". For maxSize 0 the limit becomes -1, is
   * clamped, and only "5 " is returned.
   */
  private String errorLogOutput(String response)
  {
    int lenToSend = maxSize - 1;

    int lenResponse = 0;

    if (response == null)
    {
      lenResponse = 0;
    }
    else
    {
      lenResponse = response.length() + 1;
    }

    String reply = new StringBuffer().append(Integer.toString(lenResponse)).append(" ").toString();

    if (lenToSend < 0)
    {
      lenToSend = 0;
    }
    else if (lenToSend >= lenResponse)
    {
      reply = new StringBuffer().append(reply).append(response).toString();
    }
    else
    {
      reply = new StringBuffer().append(reply).append(response.substring(0, lenToSend)).toString();
    }

    return reply;
  }

  public void run()
  {
    EvsaLioMessage.setClientHostName(clientHostName);

    EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "ProcessControl.run start");

    boolean readData = true;
    while (readData)
    {
      try
      {
        // Lines build up in command until an EOR line, which dispatches the request and resets the
        // buffer. Lines of a multi-line command are joined with this server's line separator. EOS,
        // or the end of the client's stream, ends the session.
        String line = EvsaLioUtil.stripTrailingLineSeparator(inClient.readLine());

        if (line == null || line.equals("EOS"))
        {
          ackEndSessionWithClient();
          readData = false;
        }
        else if (line.equals("EOR"))
        {
          EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, new StringBuffer().append(
            "ProcessControl.run command from client [").append(command).append("]").toString());

          // processRequest sends the reply itself. An EOR with no preceding lines passes null,
          // which processRequest answers with "2".
          processRequest(command);

          command = null;
        }
        else
        {
          if (command == null)
          {
            command = line;
          }
          else
          {
            command =
              new StringBuffer().append(command)
                .append(System.getProperty("line.separator")).append(line).toString();
          }
        }
      }
      catch (SocketException e)
      {
        readData = false;

        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append(
          "ProcessControl.run loop ").append(e).toString());
        e.printStackTrace(System.err);
      }
      catch (IOException e)
      {
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append(
          "ProcessControl.run loop ").append(e).toString());
        e.printStackTrace(System.err);
      }
    }

    EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, "ProcessControl.run end");
  }

  /**
   * Proxies "<jaxi> SYS_PROP <property>" to the engine, passing a null line separator to the
   * response read.
   */
  public String systemProperty(String clientHostName, String jaxi, String property)
  {
    String proxyRequest = new StringBuffer().append(jaxi).append(" ").append("SYS_PROP").append(" ").append(property).toString();

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.systemProperty proxyRequest ").append(withoutJaxi(proxyRequest)).toString());

    String retVal = proxy(clientHostName, proxyRequest, null);

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.systemProperty returning [").append(retVal).append("]").toString());

    return retVal;
  }

  /**
   * Returns "1" followed by the property value, or just "2" when the property is not set on this
   * JVM.
   */
  private String systemProperty(String propertyName)
  {
    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "System.property [").append(propertyName).append("]").toString());

    String sp = System.getProperty(propertyName);
    if (sp == null)
      return "2";

    return new StringBuffer().append("1").append(sp).toString();
  }

  private String processRequestSystemProperty(String command)
  {
    // Everything after "SYS_PROP" and one separator character is used as the property name,
    // including any spaces within it.
    String property = command.substring("SYS_PROP".length() + 1);

    return systemProperty(property);
  }

  public String proxy(String jaxiCommand)
  {
    EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, new StringBuffer().append(
      "ProcessControl.proxy suspected old client request ").append(jaxiCommand).toString());

    /*
     * This assumes that an old client is running the same OS as
     * the server - so there is no new line conversion
     */
    return proxy("UNKNOWN", jaxiCommand, System.getProperty("line.separator"));
  }

  /**
   * Uses this server's line separator for the response read, as do execv and execvNoOutput.
   */
  public String proxy(String clientHostName, String jaxiCommand)
  {
    return proxy(clientHostName, jaxiCommand, System.getProperty("line.separator"));
  }

  /**
   * Splits off the first word and sends the rest as the request. Text with no space makes
   * substring(0, -1) throw before the try block, so the exception reaches the caller. The call
   * order is connect, send the request, read the reply, send end of session, read its reply, then
   * close.
   */
  private String proxy(String clientHostName, String jaxiCommand, String lineSeparator)
  {
    long start = System.currentTimeMillis();

    int idxFirstSpace = jaxiCommand.indexOf(" ");
    String jaxi = jaxiCommand.substring(0, idxFirstSpace);
    String command = jaxiCommand.substring(idxFirstSpace + 1, jaxiCommand.length());

    EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, new StringBuffer().append(
      "ProcessControl.proxy cmd ").append(
      command).toString());

    String result = "";

    EvsaLioClient dsnc = new EvsaLioClient();
    try
    {
      // The port is parsed inside the try block, so a missing or non-numeric DS_NET_SOCK_PORT
      // produces "2".
      String ret =
        dsnc.connectEngine(clientHostName, jaxi,
          EvsaLioServer.getRegVariable("DS_NET_SOCK_HOST"), Integer
            .parseInt(EvsaLioServer.getRegVariable("DS_NET_SOCK_PORT")), "SOCK");

      // Any connect result other than "1" is returned to the caller unchanged, after the socket is
      // closed.
      if (!ret.equals("1"))
      {
        dsnc.closeSocket();
        return ret;
      }

      dsnc.sendRequest(command);

      result = dsnc.getResponseString(lineSeparator);

      dsnc.sendEndOfSession();

      // The end-of-session reply is only logged. The caller receives the reply to the request.
      String eosResult = dsnc.getResponseString(lineSeparator);

      EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
        "ProcessControl.proxy got End of Session Result [").append(eosResult).append("]").toString());

      dsnc.closeSocket();
    }
    catch (Exception e)
    {
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
      dsnc.closeSocket();

      // Any failure during the exchange closes the socket and replies "2", discarding any reply
      // already read.
      return "2";
    }

    long duration = System.currentTimeMillis() - start;

    EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, new StringBuffer().append(
      "ProcessControl.proxy command [").append(command).append("] [").append(duration).append("] millis").toString());

    return result;
  }

  private String processRequestExecv(boolean saveOutput, String execCommand)
  {
    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.processRequestExecv saveOutput ").append(saveOutput).append(
      " execCommand ").append(execCommand).toString());

    // Each '<' and '>' character is a delimiter, and empty tokens are dropped. For example,
    // "<rundsjob><-x><val>" gives the argv ["rundsjob", "-x", "val"].
    StringTokenizer st = new StringTokenizer(execCommand, "<>");
    int tokenNumber = st.countTokens();
    String argv[] = new String[tokenNumber];

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.processRequestExecv tokenNumber ").append(tokenNumber).toString());

    tokenNumber = 0;
    while (st.hasMoreTokens())
    {
      String nextTok = st.nextToken();

      argv[tokenNumber] = nextTok;

      tokenNumber = tokenNumber + 1;
    }

    // Both checks test the original token, so "val\r\n" first becomes "val\r" and then "val". A
    // token ending only in "\n" loses just that character.
    for (int i = 0; i < tokenNumber; i++)
    {
      String tmp = argv[i];

      int len = tmp.length();

      if ((len > 0) && tmp.charAt(len - 1) == '\n')
      {
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "ProcessControl.processRequestExecv got spurious \n");
        argv[i] = tmp.substring(0, len - 1);
      }
      if ((len > 1) && tmp.charAt(len - 2) == '\r')
      {
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "ProcessControl.processRequestExecv got spurious \r");
        argv[i] = tmp.substring(0, len - 2);
      }
    }

    return exec(saveOutput, argv);
  }

  /**
   * Proxies an EXECV request. The engine replies with the handle that execOutput and
   * execJavaRunning take.
   */
  public String execv(String clientHostName, String jaxi, String command)
  {
    String proxyRequest = new StringBuffer().append(jaxi).append(" ").append("EXECV").append(" ").append(command).toString();

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.execv proxyRequest ").append(withoutJaxi(proxyRequest)).toString());

    return proxy(clientHostName, proxyRequest);
  }

  /**
   * Proxies an EXECV_NO_OUTPUT request, whose local reply is "1" with no handle.
   */
  public String execvNoOutput(String clientHostName, String jaxi, String command)
  {
    String proxyRequest = new StringBuffer().append(jaxi).append(" ").append(
      "EXECV_NO_OUTPUT").append(" ").append(command).toString();

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.execvNoOutput proxyRequest ").append(withoutJaxi(proxyRequest)).toString());

    return proxy(clientHostName, proxyRequest);
  }

  /**
   * Runs the command through the platform shell with stdout and stderr redirected to a file. For
   * example, ["rundsjob", "a b"] on a non-Windows host without saved output gives ["/bin/sh",
   * "-c", "rundsjob \"a b\" > \"/dev/null\" 2>&1"]. The first element stays unquoted, and
   * validExec limits it to fixed names.
   */
  private String exec(boolean saveOutput, String[] command)
  {
    String opCode = "1";
    String processHandle = "";

    try
    {
      int cmdLen = command.length;
      // A request made only of '<' and '>' characters yields zero tokens and ends here.
      if (cmdLen == 0)
      {
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "ProcessControl.exec empty command array");
        return "2";
      }
      else if (!validExec(command[0]))
      {
        return "2";
      }

      // Arguments end up inside a shell command line, so refuse any that could break out of it
      for (int i = 1; i < cmdLen; i++)
      {
        if (!isSafeArgument(command[i]))
        {
          EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append(
            "ProcessControl.exec rejected argument [").append(command[i]).append("]").toString());
          return "2";
        }
      }

      File outFile = null;
      String fileName = null;

      if (saveOutput)
      {
        // createTempFile creates the file immediately in the log directory, so the reader opened
        // after launch finds it even if the shell has not written yet.
        outFile = File.createTempFile("DSN_JOB_OUTPUT_", ".log", DS_NET_LOG_DIR_FILE);
        fileName = outFile.getCanonicalPath();
      }
      else
      {
        // Output that is not saved is discarded to the null device. This test looks for "WIN"
        // anywhere in the upper-cased OS name.
        if (System.getProperty("os.name").toUpperCase().indexOf("WIN") == -1)
        {
          fileName = "/dev/null";
        }
        else
        {
          fileName = "nul";
        }
      }

      String[] argv = new String[3];
      // The shell is chosen by whether the OS name starts with "Win": cmd /c on Windows, /bin/sh
      // -c otherwise.
      if (System.getProperty("os.name").startsWith("Win"))
      {

        // Windows machine
        argv[0] = "cmd";
        argv[1] = "/c";
      }
      else
      {
        // For nix machine
        argv[0] = "/bin/sh";
        argv[1] = "-c";
      }

      // Each argument after the first is wrapped in double quotes. isSafeArgument has already
      // rejected the characters that could end or expand them.
      for (int i = 0; i < command.length; i++)
      {
        if (i == 0)
        {
          argv[2] = command[i];
        }
        else
        {
          argv[2] = new StringBuffer().append(argv[2]).append(" \"").append(command[i]).append("\"").toString();
        }
      }

      // 2>&1 sends stderr into the same file, so execOutput returns both streams interleaved.
      argv[2] = new StringBuffer().append(argv[2]).append(" > \"").append(fileName).append("\" 2>&1").toString();

      for (int i = 0; i < argv.length; i++)
      {
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
          "ProcessControl.exec array[").append(i).append("] [").append(argv[i]).append("]").toString());
      }

      Runtime runtime = Runtime.getRuntime();
      // Runtime.exec does not wait for the process. Because the shell redirects to a file, nothing
      // reads the Process's own streams.
      Process process = runtime.exec(argv);

      // Only runs with saved output are registered. The handle is the decimal hashCode of the
      // Process, and the reply is "1" followed by it; without saved output the reply is "1".
      if (saveOutput)
      {
        processHandle = Integer.toString(process.hashCode());

        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
          "ProcessControl.exec processHandle ").append(processHandle).toString());

        processes.put(processHandle, process);
        // The reader is opened after launch and registered under the same handle as the process
        // and the file name.
        BufferedReader is = new BufferedReader(new FileReader(fileName));
        processesOut.put(processHandle, is);
        processesOutFile.put(processHandle, fileName);
      }
    }
    catch (Exception e)
    {
      // Any failure while creating the file, launching or registering turns the leading code into
      // "2".
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);

      opCode = "2";
    }

    return new StringBuffer().append(opCode).append(processHandle).toString();
  }

  /**
   * Checks that an argument can be placed between double quotes on the shell
   * command line without ending the quoting or triggering an expansion.
   */
  private boolean isSafeArgument(String argument)
  {
    // On Windows the rejected characters are double quote, percent, CR and LF. On other systems
    // they are double quote, dollar, backtick and backslash. An empty argument passes and becomes
    // "" on the command line.
    String unsafe = System.getProperty("os.name").startsWith("Win") ? "\"%\r\n" : "\"$`\\";

    for (int i = 0; i < argument.length(); i++)
    {
      if (unsafe.indexOf(argument.charAt(i)) != -1)
        return false;
    }

    return true;
  }

  private String processRequestExecJavaRunning(String command)
  {
    // The prefix length includes its trailing space, so the handle starts immediately after it.
    String execCommand = command.substring("EXEC_JAVA_RUNNING ".length());
    return execJavaRunning(execCommand);
  }

  /**
   * Proxies an EXEC_JAVA_RUNNING request carrying a handle that exec returned.
   */
  public String execJavaRunning(String clientHostName, String jaxi, String command)
  {
    String proxyRequest = new StringBuffer().append(jaxi).append(" ").append("EXEC_JAVA_RUNNING ").append(" ").append(command).toString();

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.execJavaRunning proxyRequest ").append(withoutJaxi(proxyRequest)).toString());

    return proxy(clientHostName, proxyRequest);
  }

  /**
   * Only the first token, the handle, is used. Reply "0" means exitValue returned, so the process
   * has exited. Reply "1" means it threw IllegalThreadStateException, so the process still runs.
   * A handle that is not registered, or no longer is, throws and reaches processRequest.
   */
  private String execJavaRunning(String command)
  {
    String reply = "0";
    StringTokenizer st = new StringTokenizer(command);
    String nextTok;
    int tokenNumber = 0;
    String processHandle = null;

    while (st.hasMoreTokens())
    {
      nextTok = st.nextToken();

      switch (tokenNumber)
      {
        case 0 :
          processHandle = nextTok;
          break;
      }

      tokenNumber = tokenNumber + 1;
    }

    // A request with no tokens leaves the handle null, and Hashtable.get(null) throws
    // NullPointerException, which reaches processRequest.
    Process process = (Process) processes.get(processHandle);

    try
    {
      process.exitValue();
    }
    catch (IllegalThreadStateException e)
    {
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);

      reply = "1";
    }

    return reply;
  }

  private String processRequestExecOutput(String command)
  {
    String execCommand = command.substring("EXEC_OUTPUT".length() + 1);
    return execOutput(execCommand);
  }

  public String execOutput(String clientHostName, String jaxi, String command)
  {
    String proxyRequest = new StringBuffer().append(jaxi).append(" ").append(
      "EXEC_OUTPUT").append(" ").append(command).toString();

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.execOutput proxyRequest ").append(withoutJaxi(proxyRequest)).toString());

    return proxy(clientHostName, proxyRequest, EvsaLioUtil.getLineSeparator(clientHostName));
  }

  /**
   * Reply is "1", then a result code, then text. Code 1 means text follows and the caller should
   * call again. Code 2 means no new line yet. Code 3 means the output is complete and the handle
   * has been removed. A handle that is not registered, or no longer is, throws and reaches
   * processRequest.
   */
  private String execOutput(String command)
  {
    String reply = "";

    final String  DS_OK         = "1"; /* function call successful */
    final String  DS_TIMEOUT    = "2";
    final String  DS_END_OF_STREAM = "3";

    StringTokenizer st = new StringTokenizer(command);
    String nextTok;
    int tokenNumber = 0;
    String processHandle = null;

    while (st.hasMoreTokens())
    {
      nextTok = st.nextToken();

      switch (tokenNumber)
      {
        case 0 :
          processHandle = nextTok;
          break;
      }

      tokenNumber = tokenNumber + 1;
    }

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.execOutput handle ").append(processHandle).toString());

    // Both lookups use the handle that exec registered. If the handle is missing, the first use of
    // either value throws.
    Process process = (Process) processes.get(processHandle);
    BufferedReader is = (BufferedReader) processesOut.get(processHandle);

    String resultType;

    // The loop body runs only once, because every path through it ends in break. Retrying is left
    // to the caller.
    while(true)
    {
      try
      {
        String line;
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
          "ProcessControl.execOutput ready for read : ").append(
          is.ready()).toString());

        // Reading a file that the shell is still writing returns null at the current end of data,
        // so null alone does not mean the process has finished.
        line = is.readLine();

        if (line != null)
        {
          // While lines are available, each call returns exactly one line, ended with the client
          // host's separator.
          reply =
            new StringBuffer().append(reply).append(line).append(
              EvsaLioUtil.getLineSeparator(clientHostName)).toString();

          resultType = DS_OK;

          break;
        }

        // Yes it could be the end of the stream.
        // But it could possibly be DS_TIMEOUT

        try
        {
          // Waits 500 ms, then asks for the exit value. If the process is still running, this
          // throws IllegalThreadStateException and the reply becomes "12" with no text.
          Thread.sleep(500L);

          process.exitValue();

          /*
           * Now that I think the process has finished, go and drain the stream.
           * Because there is a gap between the stream and the exit value - so I
           * might have missed the last couple of lines of the job. To be really
           * sure, I must wait till the stream to return null.
           * Suppose the process failed and generated ten GIGS of junk output?
           * Obviously, this code must be called repetitively. But the writes to
           * the stream must not block. That will ensure that this code will eventually
           * return as well. This method must not wait for an immense amount of time.
           * That would defeat the purpose of returning output incrementally.
           *
           */
          Thread.sleep(500L);

          EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
            "ProcessControl.execOutput cleanup - ready for read : ").append(
            is.ready()).toString());

          boolean closingContinue = true;

          boolean closingLines = false;

          // Returns every line left in the file in one reply. For example, if a process writes "a"
          // and "b" and exits, the calls can give "11a", "11b", and then "13" once draining finds
          // nothing.
          while (closingContinue)
          {
            String closingLine = is.readLine();

            if (closingLine == null)
            {
              closingContinue = false;
              break;
            }
            else
            {
              closingLines = true;

              EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
                "ProcessControl.execOutput cleanup - line read ").append(closingLine).toString());

              reply =
                new StringBuffer().append(reply).append(closingLine).append(
                  EvsaLioUtil.getLineSeparator(clientHostName)).toString();
            }
          }

          if (closingLines)
          {
            /*
             * Ok so I found some extra lines, go back to the caller, who
             * should somehow come back here again
             */
            resultType = DS_OK;
          }
          else
          {
            /*
             * Finally, I have the definitive answer - there are no more lines
             */
            is.close();

            String fileName = (String)processesOutFile.remove(processHandle);

            processesOut.remove(processHandle);
            processes.remove(processHandle);

            /*
             * Now delete the file - if possible. It is allowable for
             * this optional operation to fail
             */
            try
            {
              // A delete failure is only logged, and the reply is still end of stream.
              boolean deleteOK = new File(fileName).delete();
              if (!deleteOK)
              {
                EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, new StringBuffer().append(
                  "ProcessControl.execOutput failed to delete ").append(fileName).toString());
              }
            }
            catch (Exception e)
            {
              EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
            }

            resultType = DS_END_OF_STREAM;
          }
        }
        catch (IllegalThreadStateException ite)
        {
          resultType = DS_TIMEOUT;
        }
        catch (Exception e)
        {
          EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
          resultType = DS_TIMEOUT;
        }

        break;
      }
      catch (IOException e)
      {
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "ProcessControl.execOutput readLine ");
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);

        resultType = DS_TIMEOUT;

        break;
      }
    }

    // Each reply carries the success code "1", then the result code, then any text.
    return new StringBuffer().append("1").append(resultType).append(reply).toString();
  }

  public static void main(String[] args) throws Exception
  {
    // Creating an unconnected instance initializes the class, which loads the native library.
    new ProcessControl();
  }

  /**
   * Proxies "<jaxi> IS_PROC_RUNNING pid startTime " with a trailing space, passing a null line
   * separator to the response read.
   */
  public String isProcessRunning(String clientHostName, String jaxi, String processId,
      String startTime)
  {
    String proxyRequest =
      new StringBuffer().append(jaxi).append(" ").append("IS_PROC_RUNNING").append(
        " ").append(processId).append(" ").append(startTime).append(" ").toString();

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.isProcessRunning proxyRequest ").append(withoutJaxi(proxyRequest)).toString());

    return proxy(clientHostName, proxyRequest, null);
  }

  /**
   * Proxies "<jaxi> KILL_PROC pid startTime " in the same format as isProcessRunning.
   */
  public String killProcess(String clientHostName, String jaxi, String processId, String startTime)
  {
    String proxyRequest =
      new StringBuffer().append(jaxi).append(" ").append("KILL_PROC").append(" ").append(
        processId).append(" ").append(startTime).append(" ").toString();

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.killProcess proxyRequest ").append(withoutJaxi(proxyRequest)).toString());

    return proxy(clientHostName, proxyRequest, null);
  }

  /**
   * Parses a pid and a start-time token, defaulting to 0 and "". Native results 0 and 1 become
   * "10" and "11", and any other value becomes "2". A non-numeric pid throws to processRequest.
   */
  private String isProcessRunning(String command)
  {
    String reply = null;
    StringTokenizer st = new StringTokenizer(command);
    int tokenNumber = 0;
    int processId = 0;
    String startTime = "";

    while (st.hasMoreTokens())
    {
      String nextTok = st.nextToken();

      switch (tokenNumber)
      {
        case 0 :
          processId = Integer.parseInt(nextTok);
          break;

        case 1 :
          startTime = nextTok;
          break;
      }

      tokenNumber = tokenNumber + 1;
    }

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "isProcessRunning processId ").append(processId).append(" startTime ").append(
      startTime).toString());

    int running = isProcessRunningNative(processId, startTime);

    if (running != 1 && running != 0)
      reply = "2";
    else
      reply = new StringBuffer().append("1").append(Integer.toString(running)).toString();

    return reply;
  }

  private String processRequestIsProcessRunning(String command)
  {
    String execCommand = command.substring("IS_PROC_RUNNING".length() + 1);
    return isProcessRunning(execCommand);
  }

  /**
   * Kills descendants depth-first before the job itself, and ignores their results. Only a job in
   * stage START is killed, and success is recorded as KILLED. Stages END and FAILED count as
   * success. For example, an END job replies "1", while a job already KILLED replies "2".
   */
  private String cascadeKill(int processId, String buildName, long timeStamp)
  {
    String retVal = "0";

    // A null array means there are no child jobs to visit.
    JobStatus[] childJob = JobStatus.getJobs(processId, buildName, timeStamp);

    if (childJob != null)
      for (int i = 0; i < childJob.length; i++)
      {
        cascadeKill(childJob[i].getProcessId(), childJob[i].getBuildName(), childJob[i].getTimeStamp());
      }

    JobStatus killedJob = JobStatus.load(processId, buildName, timeStamp);

    if (killedJob == null)
    {
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append(
        "ProcessControl.cascadeKill Job Status not found for processId ").append(
        processId).append(" build name ").append(buildName).append(" time stamp ").append(
        timeStamp).toString());

      return "2";
    }

    String currentStage = killedJob.getStage();

    if (currentStage == null)
    {
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append(
        "ProcessControl.cascadeKill Stage null for processId ").append(processId).append(
        " build name ").append(buildName).append(" time stamp ").append(timeStamp).toString());

      return "2";
    }

    /*
     * Provided the job which is about to be killed has not completed
     */
    if (currentStage.equals("START"))
    {
      EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, new StringBuffer().append(
        "ProcessControl.cascadeKill About to kill DS process : processId ").append(
        processId).append(" build name ").append(buildName).append(" time stamp ").append(
        timeStamp).toString());

      // Only a native result of 1 counts as a successful kill.
      retVal = Integer.toString(killNative(processId));

      EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
        "ProcessControl.cascadeKill killNative returned ").append(retVal).toString());

      /*
       *  And only if the kill succeeds
       */
      if (retVal.equals("1"))
      {
        killedJob.setStage("KILLED");
        killedJob.save(timeStamp, null);
      }
      else
      {
        retVal = "2";
      }
    }
    else
    {
      EvsaLioMessage.logIt(EvsaLioMessage.WARNING_SEVERITY, new StringBuffer().append(
        "ProcessControl.cascadeKill NOT killing DS process :  current stage ").append(
        currentStage).append(" processId ").append(processId).append(" build name ").append(
        buildName).append(" time stamp ").append(timeStamp).toString());

      if (currentStage.equals("END") || currentStage.equals("FAILED"))
      {
        retVal = "1";
      }
    }

    String result = "OK";

    // Every result other than "1" is normalized to "2".
    if (!retVal.equals("1"))
    {
      retVal = "2";
      result = "FAILED";
    }

    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
      "ProcessControl.cascadeKill ").append(result).append(" ==========> ").append(
      "  processId [").append(processId).append("] buildName [ ").append(
      buildName).append("] timeStamp [").append(timeStamp).append("]").toString());

    return retVal;
  }

  private String processRequestKillProcess(String command)
  {
    String execCommand = command.substring("KILL_PROC".length() + 1);
    return killProcess(execCommand);
  }

  /**
   * Only a native return of 1 gives "1". Other returns and any exception give "2". With one token,
   * startTime stays null.
   */
  private String killProcess(String command)
  {
    String reply = null;
    int tokenNumber = 0;
    int processId = 0;
    String startTime = null;

    StringTokenizer st = new StringTokenizer(command);

    while (st.hasMoreTokens())
    {
      String nextTok = st.nextToken();

      switch (tokenNumber)
      {
        case 0 :
          processId = Integer.parseInt(nextTok);
          break;

        case 1 :
          startTime = nextTok;
          break;
      }

      tokenNumber = tokenNumber + 1;
    }

    try
    {
      // Exceptions from the native call are answered with "2" here rather than in processRequest.
      int killed = killProcessNative(processId, startTime);

      EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append(
        "ProcessControl.killProcess killProcessNative returned ").append(killed).toString());

      if (killed == 1)
        reply = "1";
      else
        reply = "2";
    }
    catch (Exception e)
    {
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);

      return "2";
    }

    return reply;
  }

  private void processRequest(String command)
  {
    long timeStart = System.currentTimeMillis();

    String reply = null;

    try
    {
      StringTokenizer st = new StringTokenizer(command);

      // EXECV_NO_OUTPUT must be tested before EXECV, because it also starts with "EXECV". For
      // example, "EXECV <rundsjob><x>" passes "<rundsjob><x>" to processRequestExecv.
      if (command.startsWith("EXECV_NO_OUTPUT"))
      {
        reply =
          processRequestExecv(false, command.substring("EXECV_NO_OUTPUT".length() + 1));
      }
      else
         if (command.startsWith("EXECV"))
        {
          reply = processRequestExecv(true, command.substring("EXECV".length() + 1));
        }
        else
           if (command.startsWith("EXEC_OUTPUT"))
          {
            reply = processRequestExecOutput(command);
          }
          else
             if (command.startsWith("EXEC_JAVA_RUNNING "))
            {
              reply = processRequestExecJavaRunning(command);
            }
            else
               if (command.startsWith("IS_PROC_RUNNING"))
              {
                reply = processRequestIsProcessRunning(command);
              }
              else
                 if (command.startsWith("KILL_PROC"))
                {
                  reply = processRequestKillProcess(command);
                }
                else if (command.startsWith(EvsaLioProtocol.PC_REQUEST_KILL))
                {
                  // Skips the keyword, then reads the pid, build name and timestamp. A missing or
                  // non-numeric token throws and produces "2".
                  st.nextToken();
                  reply = cascadeKill(Integer.parseInt(st.nextToken()), st.nextToken(), Long.parseLong(st.nextToken()));
                }
                else
                   if (command.startsWith("SYS_PROP"))
                  {
                    reply = processRequestSystemProperty(command);
                  }
                  else if (command.startsWith("GET_EXEC_LOG"))
                  {
                    reply = processRequestGetExecLog(command);
                  }
                  else
                  {
                    if (command.equals("EOS"))
                    {
                      EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "ProcessControl.processRequest got EOS !!!!");
                      // Returns without sending any reply.
                      return;
                    }

                    EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("ProcessControl.processRequest got unknownd command ").append(command).toString());

                    // An unknown command receives this text instead of a numeric code.
                    reply = "UNKNOWN COMMAND";

                    EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, reply);
                  }

    }
    catch (Exception e)
    {
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);

      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("ProcessControl.processRequest discarded reply after exception [").append(reply).append("]").toString());

      // An exception replaces any partial reply with "2".
      reply = "2";
    }

    if (reply == null)
    {
      reply = "2";
    }

    sendResponseToClient(reply);

    String replyForMsg = reply;
    // A reply longer than 40 characters is logged as " ... " plus its last 30 characters. For
    // example, a 100-character reply logs characters 70 to 99.
    if (reply != null && reply.length() > 40)
    {
      replyForMsg = new StringBuffer().append(" ... ").append(reply.substring(reply.length() - 30)).toString();
    }

    EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY, new StringBuffer().append("processRequest [").append(command).append("] reply [").append(replyForMsg).append("] TIME [").append(System.currentTimeMillis() - timeStart).append("] msec").toString());
  }

  /**
   * Checks whether the executable is one of the permitted ones.
   *
   * @param executable executable
   *
   * @return true if the executable is permitted
   */
  private boolean validExec(String executable)
  {
    // The match is exact but case-insensitive, so "RunDsJob" passes, while a name with a path,
    // such as "/bin/rundsjob", fails.
    String lowerCaseExec =  executable.toLowerCase();

    if (!lowerCaseExec.equals("rundsjob")        &&
        !lowerCaseExec.equals("dimbuild")        &&
        !lowerCaseExec.equals("dsnetqry")        &&
        !lowerCaseExec.equals("dsremote")        &&
        !lowerCaseExec.equals("databuild"))
    {
      EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("ProcessControl.validExec : ").append(executable).append(" is not a permitted executable").toString());
      return false;
    }

    return true;
  }

  /**
   * Implemented in the JNI library loaded by the static block. cascadeKill treats a return of 1 as
   * a successful kill.
   */
  public native int killNative(int processId);

  public native int isRunningNative(int processId);

  /**
   * isProcessRunning accepts only 0 or 1 from this call and maps any other value to "2".
   */
  public native int isProcessRunningNative(int processId, String timeStamp);

  /**
   * killProcess treats a return of 1 as success and anything else as failure.
   */
  public native int killProcessNative(int processId, String timeStamp);

  public native String getLogFilePathNative(int runId, String componentType, String componentName);
}
