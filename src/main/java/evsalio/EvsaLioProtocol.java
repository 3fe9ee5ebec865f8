/*
 * Holds constants shared by the EvsaLio programs: version and system property keys, the
 * application type names that EvsaLioMessage.init compares against, default ports, control and
 * status codes, service and request names, a field delimiter and client timeouts. It has no state
 * and no methods.
 */
package evsalio;

/*
**
** Project:     EvsaLio
*/


public class EvsaLioProtocol {
    public static final String EVSALIO_VERSION = "0.1.0";
    public static final String PROPERTY_EVSALIO_VERSION = "evsalio.version";
    /**
     * Read by EvsaLioMessage.init to choose the log file name, the entry store and the severity
     * variable.
     */
    public static final String PROPERTY_DSNAPP_TYPE = "evsalio.dsnapp.type";
    public static final String PROPERTY_LOG_SEVERITY = "evsalio.log.severity";
    
    
    /*
    **  Application Types
    */
    public static final String APP_TYPE_SOAP_CLIENT = "SOAP_CLIENT";
    /**
     * EvsaLioMessage.init compares the evsalio.dsnapp.type property against these values. It also
     * assigns SOAP_SERVER when a servlet container is detected, and UNKNOWN when the property is
     * absent and no container is found.
     */
    public static final String APP_TYPE_SOAP_SERVER = "SOAP_SERVER";
    public static final String APP_TYPE_SOCK_SERVER = "SOCK_SERVER";
    public static final String APP_TYPE_UNKNOWN = "UNKNOWN";
    
    /*
    ** Ports
    */
    public static final int DEFAULT_SOCK_PORT = 27010; 
    public static final int DEFAULT_SOAP_PORT = 28010; 
    /**
     * The default is the socket port, 27010.
     */
    public static final int DEFAULT_PORT = DEFAULT_SOCK_PORT;
    
    
    /*
    * Replacement for non alphanumeric characters
    */
    public static final char NON_ALPHANUM_REPLACEMENT    = '_';

    /**
     * Control codes: CONTINUE is 0, while the two abort values are 5 and 6.
     */
    public static final int CONTINUE           = 0;
    public static final int ABORT_SERVER       = 5;
    public static final int ABORT_THREAD       = 6;

    public static final String END_OF_REQUEST  = "EOR";
    /**
     * Same text as END_OF_REQUEST, so one marker check matches both.
     */
    public static final String END_OF_RESPONSE = "EOR";
    public static final String END_OF_SESSION  = "EOS";

    /**
     * Remote operation results are sent as strings "1" to "5" rather than as ints.
     */
    public static final String EVSALIO_REMOTE_OPERATION_OK          = "1";
    public static final String EVSALIO_REMOTE_OPERATION_GENERAL_FAILURE  = "2";
    public static final String EVSALIO_REMOTE_OPERATION_SECURITY_FAILURE = "3";
    public static final String EVSALIO_REMOTE_OPERATION_DISABLED         = "4";
    public static final String EVSALIO_REMOTE_OPERATION_ENABLED         = "5";
    
    public static final String SERVICE_SQLTERM = "SQLTERM";
    public static final String SERVICE_REMOTE_JOB_SUBMIT = "RJS";
    public static final String SERVICE_DESCENDANT_PROCESS = "DPS";
 
    public static final String SERVICE_PROCESS_CONTROL_SOCK = "SOCK";
    public static final String SERVICE_PROCESS_CONTROL_SOAP = "SOAP";
    public static final String SERVICE_ABORT = "ABORT";
    public static final String SERVICE_ENABLE = "ENABLE";
    public static final String SERVICE_DISABLE = "DISABLE";
    
    /**
     * Request codes for the DPS service, numbered 1 to 5.
     */
    public static final int DPS_REQUEST_PID = 1;
    public static final int DPS_REQUEST_CHILD_PIDS = 2;
    public static final int DPS_REQUEST_DIE = 3;
    public static final int DPS_REQUEST_PROGRESS_REPORT = 4;
    public static final int DPS_REQUEST_CHANGE_LOGGING = 5;
    
    public static final String PC_REQUEST_EXECV             = "EXECV";
    public static final String PC_REQUEST_EXECV_NO_OUTPUT   = "EXECV_NO_OUTPUT";
    public static final String PC_REQUEST_EXEC_OUTPUT       = "EXEC_OUTPUT";

    public static final String PC_REQUEST_KILL_PROCESS      = "KILL_PROC";
    public static final String PC_REQUEST_KILL              = "KILL";
    public static final String PC_REQUEST_GET_EXEC_LOG      = "GET_EXEC_LOG";
    public static final String PC_REQUEST_GET_LOG           = "GET_LOG";
    public static final String PC_REQUEST_IS_PROC_RUNNING   = "IS_PROC_RUNNING";
    public static final String PC_REQUEST_IS_RUNNING        = "IS_RUNNING";
    public static final String PC_REQUEST_IS_RUNNING_EX     = "IS_RUNNING_EX";
    public static final String PC_REQUEST_JOB_INFO          = "JOB_INFO";
    public static final String PC_REQUEST_SYSTEM_PROPERTY   = "SYS_PROP";
    public static final String PC_REQUEST_JOB_STATUS        = "JOB_STATUS";
    public static final String PC_REQUEST_PROCESS_STATUS    = "PROC_STAT";
    /**
     * The value ends in a space, so any comparison against it must include that space.
     */
    public static final String PC_REQUEST_EXEC_JAVA_RUNNING = "EXEC_JAVA_RUNNING ";
    public static final String PC_REQUEST_PROCESS_HANDLE    = "PROC_HANDLE";
 
    public static final int PC_NO_REQUESTS                  = 0;
    public static final int PC_REQUEST_IN_PROGRESS          = 2;

    public static final String DELIMITER = "<>";
    
    /*
    ** Client timeouts
    */
    public static final Integer DFLT_CLIENT_TIMEOUT_MSEC = new Integer(100000);    
    /**
     * Both client timeouts are 100000 milliseconds, which is 100 seconds.
     */
    public static final Integer LONG_CLIENT_TIMEOUT_MSEC = new Integer(100000);
    
    
}
