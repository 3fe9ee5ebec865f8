/*
 * Servlet that answers a POST with an HTML page. When an execCmd parameter is given it starts the
 * command through ProcessControl, then polls the returned process handle and prints its output; in
 * every case it reports two system properties of the server. The optional jaxi parameter is passed
 * unchanged to every ProcessControl call, and each response is split by EvsaLioUtil into a return
 * code and data.
 */
package evsalio;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  EvsaLioConsole servlet: runs a command through EvsaLio and shows server properties
 */

public class EvsaLioConsole extends HttpServlet 
{
    /**
     * Fixed client identity "localhostname:WIN:browser" sent with every request.
     */
    private static final String clientHostName = "localhostname" + ":" + "WIN" + ":" + "browser";

    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException 
    {
        PrintWriter out = response.getWriter();
        response.setContentType("text/html");
        out.println("<H1>EvsaLio Console</H1>");
        out.println("<P>This servlet ran at ");
        out.println(new Date().toString());
        ProcessControl pc = new ProcessControl();
        String evsalioResponse;
        String returnCode;
        String jaxi = request.getParameter("jaxi");
        // A missing jaxi is only logged; null is still passed on to ProcessControl.
        if (jaxi == null || jaxi.length() == 0) {
          EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioConsole.doPost no jaxi using default");
        }
        // Logs only whether jaxi was given, masking its value.
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append("EvsaLioConsole.doPost using jaxi [").append(jaxi == null ? "null" : "****").append("]").toString());
        String execCmd = request.getParameter("execCmd");
        if (execCmd != null && execCmd.length() > 0) { 
            EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,new StringBuffer().append("EvsaLioConsole.doPost execCmd ").append(execCmd).toString());
            // The command goes through EvsaLioUtil.replaceSpace with "<>" before being sent.
            evsalioResponse = pc.execv(clientHostName, jaxi, EvsaLioUtil.replaceSpace(execCmd,"<>"));
            returnCode = EvsaLioUtil.parseResponseReturnCode(evsalioResponse);
            // The command echoes the request's own input, so it is escaped before going into the
            // page.
            out.println(new StringBuffer().append("<P>EvsaLio exec ").append(escapeHtml(execCmd)).append("<P>RESULT: ").append(returnCode).toString());
            if (returnCode.equals("OK")) {
                // On OK the response data is the handle used for each output poll below.
                String processHandle = EvsaLioUtil.parseResponseData(evsalioResponse);
                // Polling ends when a poll returns a code other than OK or the raw response starts
                // with "13".
                do { // Poll the output until its end of stream
                    evsalioResponse = pc.execOutput(clientHostName, jaxi, processHandle);
                    returnCode = EvsaLioUtil.parseResponseReturnCode(evsalioResponse);
                    if (returnCode.equals("OK")) {
                        String printStuff = EvsaLioUtil.parseResponseData(evsalioResponse);
                        // Only data beginning with "1" is printed, without that first character.
                        if (printStuff.startsWith("1")) {
                            out.println(new StringBuffer().append("<P>").append(printStuff.substring(1)).toString());
                        }
                    }
                } while (returnCode.equals("OK") && !evsalioResponse.startsWith("13"));
              }
        } else {
            EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioConsole.doPost no execCmd");
        }
        out.println(systemProperty(pc, jaxi, "os.name"));
        out.println(systemProperty(pc, jaxi, "evsalio.version"));
        out.println("<HR></HR>");
        out.println("<A HREF=\"../EvsaLioConsole.html\">Another Query</A>");
    }

    /**
     * Returns one HTML paragraph holding the property value, or the return code when the lookup is
     * not OK.
     */
    private String systemProperty(ProcessControl pc, String jaxi, String name) {
        String evsalioResponse = pc.systemProperty(clientHostName, jaxi, name);
        String returnCode = EvsaLioUtil.parseResponseReturnCode(evsalioResponse);
        if (returnCode.equals("OK")) {
            String sysPropValue = EvsaLioUtil.parseResponseData(evsalioResponse);
            return new StringBuffer().append("<P>EvsaLio Server ").append(name).append(" ").append(sysPropValue).toString();
        } else {
            return new StringBuffer().append("<P>EvsaLio Server ").append(name).append(" ERROR: ").append(returnCode).toString();
        }
    }

    // Escape text so it can be written into the HTML page
    private static String escapeHtml(String text) {
        // Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; all other characters pass through
        // unchanged.
        StringBuffer escaped = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': escaped.append("&lt;"); break;
                case '>': escaped.append("&gt;"); break;
                case '&': escaped.append("&amp;"); break;
                case '"': escaped.append("&quot;"); break;
                case '\'': escaped.append("&#39;"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }
}
