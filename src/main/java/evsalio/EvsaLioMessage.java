/*
 * Provides process-wide static logging to a file whose name and size-based rotation depend on the
 * application type. On first use, init reads the app type from a system property or detects a
 * servlet container. It then reads size, cycle count, directory and severity settings through
 * EvsaLioServer.getRegVariable, picks the file and writes a header. Each logIt call filters by
 * severity, reopens the current file in append mode through openLog and cycleLogFile, writes the
 * entry and closes the file. When the file cannot be opened, entries go to an in-memory store for
 * the app type and are written ahead of the next entry that succeeds.
 */
package evsalio;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

/*
**
** Project:     EvsaLio
** Module:      EvsaLioMessage
*/


public class EvsaLioMessage {
    /**
     * Lower numbers are more severe. A message is written when its severity is less than or equal
     * to logSeverity, so with WARNING (3) configured, FATAL, ERROR and WARNING are kept while INFO
     * and DEBUG are dropped; NO_SEVERITY (0) passes any threshold from 1 to 5.
     */
    public static final int NO_SEVERITY = 0;
    public static final int DEBUG_SEVERITY = 5;
    public static final int INFO_SEVERITY = 4;
    public static final int WARNING_SEVERITY = 3;
    public static final int ERROR_SEVERITY = 2;
    public static final int FATAL_SEVERITY = 1;

    /**
     * Text that severityToString places in each entry prefix; UNKNOWN SEVERITY is used for any
     * value outside 0 to 5.
     */
    public static final String NO_SEVERITY_STRING = "NO SEVERITY";
    public static final String DEBUG_SEVERITY_STRING = "DEBUG";
    public static final String INFO_SEVERITY_STRING = "INFO";
    public static final String WARNING_SEVERITY_STRING = "WARNING";
    public static final String ERROR_SEVERITY_STRING = "ERROR";
    public static final String FATAL_SEVERITY_STRING = "FATAL";
    public static final String UNKNOWN_SEVERITY_STRING = "UNKNOWN SEVERITY";

    /**
     * Base names of the log files; init adds the directory, and cycleLogFile adds a .N.log or
     * plain .log suffix.
     */
    private static final String DSN_UNKNOWN_LOGFILE_NAME  = "dsn_unknown_app";
    private static final String SOAP_CLIENT_LOGFILE_NAME  = "dsn_client";
    private static final String SOAP_SERVER_LOGFILE_NAME  = "dsn_soap_server";
    private static final String SOCK_SERVER_LOGFILE_NAME  = "dsn_sock_server";

    /**
     * Registry variables holding the severity threshold for each app type; init selects none for
     * the unknown type.
     */
    private static final String SOAP_CLIENT_LOG_SEVERITY_VARIABLE  = "EVSALIO_CLIENT_LOG_SEVERITY";
    private static final String SOAP_SERVER_LOG_SEVERITY_VARIABLE  = "EVSALIO_SOAP_SERVER_LOG_SEVERITY";
    private static final String SOCK_SERVER_LOG_SEVERITY_VARIABLE  = "EVSALIO_SOCKET_SERVER_LOG_SEVERITY";

    public static final int APP_TYPE_UNKNOWN = 0;
    public static final int APP_TYPE_SOAP_CLIENT = 1;
    public static final int APP_TYPE_SOAP_SERVER = 2;
    public static final int APP_TYPE_SOCK_SERVER = 3;
    /**
     * Set by init from the app type string, and reset to unknown when no log directory is
     * configured.
     */
    private static int appType;

    /* Initialisation */
    private static String dsnAppType = null;
    /**
     * Active threshold; it stays DEBUG until init parses a value in the range 1 to 5.
     */
    private static int    logSeverity = DEBUG_SEVERITY;
    private static boolean logInitialised = false;
    /**
     * Base name chosen by init for the app type, without directory or suffix.
     */
    private static String  logFileName = null;
    /**
     * Full name most recently returned by cycleLogFile, which openLog and initialLogEntries open
     * for append.
     */
    private static String  logFilePathName = null;
    /**
     * Directory plus base name, without suffix; it is passed to cycleLogFile on every open.
     */
    private static String  logFileBaseName = null;
    private static File logFile = null;
    /**
     * Recreated on each successful openLog and closed after each entry, so it can only be written
     * between those two points.
     */
    private static PrintWriter log;
    /**
     * Cleared only for SOAP clients; for other types each message is also echoed, without its
     * prefix, to standard output.
     */
    private static boolean printToStdOut = true;
    /**
     * Pending entries for each app type; init points logStore at one of them. Entries are Strings
     * or Exceptions, held until a later open succeeds.
     */
    private static Vector logSoapClient = new Vector();
    private static Vector logSockServer = new Vector();
    private static Vector logSoapServer = new Vector();
    private static Vector logUnknown = new Vector();
    private static Vector  logStore = null;

    /* Log File Cycling */
    private static final long LOG_FILE_DEFAULT_MAX_SIZE = 1048576; /* 1 MB */
    /**
     * Overridden from DS_NET_LOG_FILE_MAX_SIZE for every type except SOAP client, and compared
     * with the character count of the current numbered file.
     */
    private static long logFileMaxSize = LOG_FILE_DEFAULT_MAX_SIZE;
    private static final int LOG_FILE_DEFAULT_NUMBER_CYCLED = 5;
    /**
     * Numbered files run from .1 to .N; a registry value is raised to at least 2.
     */
    private static int logFileNumberCycled = LOG_FILE_DEFAULT_NUMBER_CYCLED;
    private static final long LOG_FILE_CYCLE_CHECK_INTERVAL  = 60000; /* 1 MIN */
    /**
     * Zero makes the first cycleLogFile call run a full check; after that, full checks run at most
     * once per interval.
     */
    private static long logFileCycleLastCheckTime = 0;
    /**
     * Name returned unchanged by cycleLogFile between full checks.
     */
    private static String currentLogFileName = null;
 
    /* Client Host Name */
    private static ThreadLocal clientHost = new ThreadLocal();

    // Static Methods
    private static void init()  {
        // logIt calls init on every entry, so this guard keeps repeated calls cheap.
        if (logInitialised) {
            return;
        }

        dsnAppType = System.getProperty(EvsaLioProtocol.PROPERTY_DSNAPP_TYPE);
        String logSeverityVariable=null;

        // Without the property, a non-empty catalina.base or was.install.root marks the process as
        // a SOAP server; otherwise the unknown name and store are used.
        if (dsnAppType == null) {
            /* No EvsaLio Application Type specified e.g. run with
               java -Ddsnet.dsnapp.type=SOAP_SERVER EvsaLioServer

               Try determining if we are running inside tomcat or WebSphere.
            */
            System.out.println("EvsaLioMessage.init dsnAppType null "
                    );

            String catalinaBase = System.getProperty("catalina.base");
            if (catalinaBase != null  && catalinaBase.length() > 0) {
                dsnAppType = EvsaLioProtocol.APP_TYPE_SOAP_SERVER;
            }

            if (dsnAppType == null)   {
                String wasInstallRoot = System.getProperty("was.install.root");
                if (wasInstallRoot != null  && wasInstallRoot.length() > 0) {
                    System.out.println("EvsaLioMessage.init WebSphere was.install.root "
                            + wasInstallRoot);
                    dsnAppType = EvsaLioProtocol.APP_TYPE_SOAP_SERVER;
                }
            }

            if (EvsaLioProtocol.APP_TYPE_SOAP_SERVER.equals(dsnAppType)) {
                logFileName = SOAP_SERVER_LOGFILE_NAME;
                appType = APP_TYPE_SOAP_SERVER;
                logSeverityVariable = SOAP_SERVER_LOG_SEVERITY_VARIABLE;
                logStore = logSoapServer;
            } else  {
                dsnAppType = EvsaLioProtocol.APP_TYPE_UNKNOWN;
                logFileName = DSN_UNKNOWN_LOGFILE_NAME;
                appType = APP_TYPE_UNKNOWN;
                logStore = logUnknown;
            }
        } else if (dsnAppType.equals(EvsaLioProtocol.APP_TYPE_SOCK_SERVER)) {
            /* Socket EvsaLio Server */
            logFileName = SOCK_SERVER_LOGFILE_NAME;
            appType = APP_TYPE_SOCK_SERVER;
            logSeverityVariable = SOCK_SERVER_LOG_SEVERITY_VARIABLE;
            logStore = logSockServer;
        } else if (dsnAppType.equals(EvsaLioProtocol.APP_TYPE_SOAP_SERVER)) {
            /* SOAP EvsaLio Server */
            logFileName = SOAP_SERVER_LOGFILE_NAME;
            appType = APP_TYPE_SOAP_SERVER;
            logSeverityVariable = SOAP_SERVER_LOG_SEVERITY_VARIABLE;
            logStore = logSoapServer;
        } else if (dsnAppType.equals(EvsaLioProtocol.APP_TYPE_SOAP_CLIENT)) {
            /* SOAP EvsaLio Client */
            logFileName = SOAP_CLIENT_LOGFILE_NAME;
            appType = APP_TYPE_SOAP_CLIENT;
            logSeverityVariable = SOAP_CLIENT_LOG_SEVERITY_VARIABLE;
            logStore = logSoapClient;
            // Client output goes only to the file.
            printToStdOut = false;
        } else  {
            // dsnAppType keeps the unexpected string, so later checks treat it as a non-client
            // type.
            System.out.println("EvsaLioMessage.init dsnAppType unexpected value "
                    + dsnAppType);
            logFileName = DSN_UNKNOWN_LOGFILE_NAME;
            appType = APP_TYPE_UNKNOWN;
            logStore = logUnknown;
        }

        /*
        ** Set Maximum Log File Size
        */
        if (!dsnAppType.equals(EvsaLioProtocol.APP_TYPE_SOAP_CLIENT))  {
            // Integer.parseInt throws NumberFormatException on a null or non-numeric value, which
            // restores the default.
            String maxSizeStr = EvsaLioServer.getRegVariable("DS_NET_LOG_FILE_MAX_SIZE");
            try {
                logFileMaxSize = Integer.parseInt(maxSizeStr);
                System.out.println("EvsaLioMessage.init getRegVariable DS_NET_LOG_FILE_MAX_SIZE "
                        + logFileMaxSize);
            } catch (NumberFormatException nfe) {
                logFileMaxSize = LOG_FILE_DEFAULT_MAX_SIZE;
            }

            /*
            ** Set Number of Log Files to Cycle through
            */
            String numFilesStr = EvsaLioServer.getRegVariable("DS_NET_LOG_FILE_CYCLE_SIZE");
            try {
                logFileNumberCycled = Integer.parseInt(numFilesStr);
                System.out.println("EvsaLioMessage.init getRegVariable DS_NET_LOG_FILE_CYCLE_SIZE "
                        + logFileNumberCycled);
                // With a single file, rotation would wrap to the file in use and delete it, so any
                // value of 1 or less becomes 2.
                if (logFileNumberCycled < 2) {
                    logFileNumberCycled = 2; /* At least two ! */
                   System.out.println("EvsaLioMessage.init getRegVariable DS_NET_LOG_FILE_CYCLE_SIZE "
                        + " must be at least 2, setting to "
                        + logFileNumberCycled);
                }
            } catch (NumberFormatException nfe) {
                logFileNumberCycled = LOG_FILE_DEFAULT_NUMBER_CYCLED;
            }
        }

        String logPathName = EvsaLioServer.getRegVariable("DS_NET_LOG_DIR");
        // Without DS_NET_LOG_DIR the file name is relative to the working directory, and appType
        // is reset to unknown.
        if (logPathName == null)  {
            logFileBaseName = logFileName;
            appType = APP_TYPE_UNKNOWN;
        } else {
            logFileBaseName = logPathName
                    + File.separator
                    + logFileName;
        }

        // The last-check time is still zero here, so this call runs the full size check and sets
        // currentLogFileName.
        logFilePathName = cycleLogFile(logFileBaseName);

        logFile = new File(logFilePathName);
        if (logFile.exists() && logFile.isFile()) {
        }

        /*
        ** Set Log Severity - No value or out of range defaults to DEBUG
        */
        try {
            // Any exception, including a non-numeric value, falls back to DEBUG, and so do values
            // outside 1 to 5, such as 0 or 7.
            logSeverity = Integer.parseInt(EvsaLioServer.getRegVariable(logSeverityVariable));
            if (logSeverity > DEBUG_SEVERITY || logSeverity < FATAL_SEVERITY) {
                logSeverity = EvsaLioMessage.DEBUG_SEVERITY;
            }
        } catch (Exception e) {
            logSeverity = EvsaLioMessage.DEBUG_SEVERITY;
        }

        // Writes the header with the threshold just set, so the system property and class loader
        // lines appear only when INFO passes it.
        initialLogEntries();

        // Set last, so an exception escaping the steps above leaves init to run again on the next
        // call.
        logInitialised = true;

        return;
    }

    /**
     * Counts characters read one at a time through FileReader. A missing or unreadable file yields
     * 0 and so never triggers rotation.
     */
    private static int getFileSize(final String fileName)
    {
        int fileSize = 0;
        try
        {
            FileReader fr = new FileReader(fileName);
            int replyInt = 0;
            while ((replyInt = fr.read()) != -1)
            {
                fileSize++;
            }
            fr.close();
        }
        catch (Exception e)
        {
        }

        return fileSize;
    }

    /**
     * Returns the file to write to. SOAP clients always get base.log, while other types get
     * base.N.log and move on to the next number when the current file exceeds logFileMaxSize.
     */
    private static String cycleLogFile(final String baseName) {
        long start = System.currentTimeMillis();
        if (dsnAppType.equals(EvsaLioProtocol.APP_TYPE_SOAP_CLIENT)) {
            /* SOAP EvsaLio Client uses a single, uncycled log file */
            return baseName + ".log";
        }

        if ((start - logFileCycleLastCheckTime) < LOG_FILE_CYCLE_CHECK_INTERVAL)  {
            return currentLogFileName; /* Optimisation - Just keep writing, checking space every N seconds */
        }
        logFileCycleLastCheckTime = start;

        // Example with five files: if .3.log is the newest and over the limit, the number becomes
        // 4 and any old .4.log is deleted; if .5.log is full, it wraps to 1.
        int currentNumber = getCurrentLogFileNumber(baseName);
        currentLogFileName = baseName + "." + currentNumber + ".log";
        File currentFile = new File(currentLogFileName);
        int  fileSize = getFileSize(currentLogFileName);

        if (fileSize > logFileMaxSize) {
            if (currentNumber == logFileNumberCycled) {
                currentNumber = 1;
            } else {
                currentNumber += 1;
            }
            currentLogFileName = baseName + "." + currentNumber + ".log";
            currentFile = new File(currentLogFileName);
            if (currentFile.exists()) {
                currentFile.delete(); /* Cycle - Remove old log */
            }
            System.out.println("EvsaLioMessage.cycleLogFile to Log File Name "
                            + currentLogFileName);
        }
        // Printed after every full check, whether or not the file changed.
        long duration = System.currentTimeMillis() - start;
        System.out.println("EvsaLioMessage.cycleLogFile duration "
                + duration + " milliseconds");
        return currentLogFileName;
    }

    /**
     * When two files have the same time, the lower number is kept; when none of .1 to .N exists, 1
     * is returned.
     */
    private static int getCurrentLogFileNumber(String baseName) {
        /*
        ** What is the most recently modified log file number
        */
        File thisLogFile = null;
        int  logFileNumber = 1;
        int  fileOrdinal = 0;
        long latestModified = 0;
        long thisModified = 0;
        for (fileOrdinal = 1; fileOrdinal <= logFileNumberCycled; fileOrdinal++) {
            thisLogFile = new File(baseName + "." + fileOrdinal + ".log");
            if (thisLogFile.exists()) {
                thisModified = thisLogFile.lastModified();
                if (thisModified > latestModified) {
                    logFileNumber = fileOrdinal;
                    latestModified = thisModified;
                }
            }
        }
        return logFileNumber;
    }

    /**
     * Writes the start-up header directly rather than through logIt, so nothing is queued if the
     * file cannot be opened; a failure only prints a stack trace to standard error.
     */
    private static void initialLogEntries() {
        /*
        ** Open Log File in append mode
        */
        try {
            // Append mode keeps entries from earlier runs.
            FileOutputStream fos = new FileOutputStream(logFilePathName, true);
            log = new PrintWriter(fos);
            // Each helper returns at once unless INFO passes the threshold.
            logSystemProperties(INFO_SEVERITY);
            logClassLoaderInfo(INFO_SEVERITY);
            String logSevName = DEBUG_SEVERITY_STRING;
            switch (logSeverity) {
                case FATAL_SEVERITY:
                    logSevName = FATAL_SEVERITY_STRING;
                    break;
                case ERROR_SEVERITY:
                    logSevName = ERROR_SEVERITY_STRING;
                    break;
                case WARNING_SEVERITY:
                    logSevName = WARNING_SEVERITY_STRING;
                    break;
                case INFO_SEVERITY:
                    logSevName = INFO_SEVERITY_STRING;
                    break;
                case DEBUG_SEVERITY:
                    logSevName = DEBUG_SEVERITY_STRING;
                    break;
                default:
                    logSevName = DEBUG_SEVERITY_STRING;
            }
            if (INFO_SEVERITY <= logSeverity) {
                log.println(EvsaLioMessage.logEntryPrefix(INFO_SEVERITY)
                    + "EvsaLioMessage.initialLogEntries"
                    + " Log Severity " + logSeverity + "=" + logSevName);

            }
            log.flush();
            log.close();
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }
    }

    private static void logSystemProperty(int msgSeverity, String property) {
        log.println(EvsaLioMessage.logEntryPrefix(msgSeverity) + "Property " + property + " "
                    + System.getProperty(property));
    }

    /**
     * Writes three prefixed lines naming the system and context class loaders, skipped when
     * msgSeverity does not pass the threshold.
     */
    private static void logClassLoaderInfo(int msgSeverity) {
        if (msgSeverity > logSeverity) {
            return;
        }

        ClassLoader scl = ClassLoader.getSystemClassLoader();
        log.println(EvsaLioMessage.logEntryPrefix(msgSeverity)
                + "EvsaLioMessage.initialLogEntries System Loader " + scl);

        log.println(EvsaLioMessage.logEntryPrefix(msgSeverity)
                + "EvsaLioMessage.initialLogEntries Context Class Loader "
                + Thread.currentThread().getContextClassLoader());

        log.println(EvsaLioMessage.logEntryPrefix(msgSeverity)
                + "EvsaLioMessage.initialLogEntries System Loader via Context Class Loader "
                + ClassLoader.getSystemClassLoader());
    }

    /**
     * Writes a heading, then one indented, unprefixed key=value line per system property; if
     * listing them throws SecurityException, a single fallback line is written instead.
     */
    private static void logSystemProperties(int msgSeverity) {
        if (msgSeverity > logSeverity) {
            return;
        }
        log.println(EvsaLioMessage.logEntryPrefix(msgSeverity)
                + "Java System Properties ");
        Enumeration e = null;
        try {
            e = System.getProperties().propertyNames();
        } catch (SecurityException se) {
            e = null;
        }

        String myIndent = "           ";

        String key = null;
        if (e != null) {
            while (e.hasMoreElements()) {
                key = (String)e.nextElement();
                log.println(myIndent  + key
                        + "=" + System.getProperty(key));
            }
        } else {
            log.println("System properties are not accessible"
                    + "<p>");
        }
    }

    /**
     * Calls init if needed, then makes up to three attempts to get the current name from
     * cycleLogFile and open it for append. It returns true once the new writer reports no error. A
     * FileNotFoundException yields the thread and retries, printing a trace only on the third
     * failure.
     */
    private static boolean openLog() {
        boolean logOpen = false;
        try {
            if (!logInitialised) {
                init();
            }

            FileOutputStream fos = null;
            for (int attemptNumber = 0; attemptNumber < 3; attemptNumber++) {
                try {
                    /* Check if sufficient space in currentLogFile
                       if not make the next one current
                    */
                    logFilePathName = cycleLogFile(logFileBaseName);

                    // Append mode adds to the file, so entries written by earlier calls remain.
                    fos = new FileOutputStream(logFilePathName, true);
                    log = new PrintWriter(fos);
                    if (!log.checkError()) {
                        logOpen = true;
                        break;
                    }
                } catch (FileNotFoundException fnfe) {
                    // Resource issue. Another thread may have precedence..
                    Thread.currentThread().yield(); // Let another thread have a try.
                    if (attemptNumber == 2) {
                        fnfe.printStackTrace(System.err);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.err);
        }

        return logOpen;
    }

    /**
     * Maps 0 to 5 to their fixed names and any other value to UNKNOWN SEVERITY.
     */
    private static String severityToString(int severity) {
        String severityString = null;

        switch (severity) {
            case NO_SEVERITY:
                severityString = NO_SEVERITY_STRING;
                break;
            case FATAL_SEVERITY:
                severityString = FATAL_SEVERITY_STRING;
                break;
            case ERROR_SEVERITY:
                severityString = ERROR_SEVERITY_STRING;
                break;
            case WARNING_SEVERITY:
                severityString = WARNING_SEVERITY_STRING;
                break;
            case INFO_SEVERITY:
                severityString = INFO_SEVERITY_STRING;
                break;
            case DEBUG_SEVERITY:
                severityString = DEBUG_SEVERITY_STRING;
                break;
            default:
                severityString = UNKNOWN_SEVERITY_STRING;
        }

        return severityString;
    }

    /**
     * Builds "[<date time>  SEVERITY thread host] " with two spaces after the timestamp. For DEBUG
     * on thread main with no host set, it ends in "  DEBUG main] ". A new formatter is made on
     * each call, so none is shared between threads.
     */
    private static String logEntryPrefix(int severity) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
        String prefix = "[" + sdf.format(new Date())
                + "  " + severityToString(severity) + " "
                + Thread.currentThread().getName();
        /*
        ** Append the client host name when one is set for this thread
        */
        if (clientHost.get() != null) {
            prefix = prefix + " " + clientHost.get();
        }

        prefix = prefix + "] ";

        return prefix;
    }

    /**
     * The value affects only later entries logged by the calling thread; passing null removes the
     * host from its prefix.
     */
    public static void setClientHostName(String clientHostName) {
        clientHost.set(clientHostName);
        return;
    }


    /*
    ** Log stored messages
    */
    public static void logStored() {
        // The caller must already have opened log; each logIt calls this right after openLog
        // succeeds, so queued entries come before the new one in the file.
        if (logStore.isEmpty()) {
            return;
        }

        Iterator iterator = logStore.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            if (next instanceof String) {
                String msg = (String)next;
                log.println(msg);
            } else  if (next instanceof Exception) {
                Exception e = (Exception)next;
                e.printStackTrace(log);
            }
            // Removing through the iterator drains the store, so each queued entry is written
            // once.
            iterator.remove();
        }
        return;
    }

    /**
     * Adds to the store init chose for the app type; Vector.add is synchronized.
     */
    public static void storeIt(String msg) {
        logStore.add(msg);
    }

    /**
     * Queued Exceptions are written later by logStored as stack traces.
     */
    public static void storeIt(Exception e) {
        logStore.add(e);
    }
    /*
    ** Log a message, storing it if the log cannot be opened
    */
    public static synchronized void logIt(int msgSeverity, String msg) {
        // The method is synchronized on the class, so only one call at a time uses the shared
        // writer and entries from different threads do not interleave.
        init();

        if (msgSeverity <= logSeverity) {
            // The prefix is built before opening, so its timestamp is the time of the call, and
            // the same text is queued if the open fails.
            String prefixedMsg = logEntryPrefix(msgSeverity) + msg;
            if (openLog()) {
                logStored();
                if (printToStdOut) {
                    // The console copy has no prefix.
                    System.out.println(msg);
                }
                log.println(prefixedMsg);
                log.flush();
                log.close();
            } else {
                storeIt(prefixedMsg);
            }
        }
    }

    /*
    ** Log an exception, storing it if the log cannot be opened
    */
    public static synchronized void logIt(int msgSeverity, Exception e) {
        init();
        try {
            if (msgSeverity <= logSeverity) {
                // The prefix line uses the exception's string form. On failure, both that line and
                // the exception object are queued, so logStored can print the trace later.
                String prefixedMsg = logEntryPrefix(msgSeverity) + e;
                if (openLog()) {
                    logStored();
                    log.println(prefixedMsg);
                    e.printStackTrace(log);
                    log.flush();
                    log.close();
                } else {
                    storeIt(prefixedMsg);
                    storeIt(e);
                }
            }
        } catch (Exception exx) {
            // If logging itself throws, both the original and the new stack trace go to standard
            // error.
            System.err.println("EvsaLioMessage.logIt unable to log exception");
            e.printStackTrace(System.err);
            exx.printStackTrace(System.err);
        }
    }

    /*
    ** Log a throwable, storing its message if the log cannot be opened
    */
    public static synchronized void logIt(int msgSeverity, Throwable t) {
        // An argument declared as Exception binds to the overload above, so this one handles
        // Throwable types such as Errors.
        try {
            init();
            if (msgSeverity <= logSeverity) {
                // Uses getMessage, which may be null, instead of the string form.
                String prefixedMsg = logEntryPrefix(msgSeverity) + t.getMessage();
                if (openLog()) {
                    logStored();
                    log.println(prefixedMsg);
                    t.printStackTrace(log);
                    log.flush();
                    log.close();
                } else {
                    // Only the message line is queued, so the stack trace is not kept when the
                    // file cannot be opened.
                    storeIt(prefixedMsg);
                }
            }
        } catch (Exception exx) {
            System.err.println("EvsaLioMessage.logIt unable to log exception");
            t.printStackTrace(System.err);
            exx.printStackTrace(System.err);
        }
    }

    /*
    ** Destruction
    */
    protected void finalize() throws Throwable {
        // Runs when an instance is collected, writing any queued entries if the file can be
        // opened.
        try {
            if (openLog()) {
                logStored();
                log.flush();
                log.close();
            }
        } finally {
            super.finalize();
        }
    }

}
