/*
 * Static helpers that log socket options, dump string encodings as hex, test whether host names
 * resolve to a shared address, rewrite strings (non-alphanumeric replacement, space replacement,
 * trailing and embedded line-separator conversion), and split a response string into a
 * one-character return code and its data. Line-separator conversion depends on
 * lineSeparatorIsUnix, computed once from the platform property when the class loads, which
 * makeLineSeparatorNative uses to pick one of the two private converters. encodingTest,
 * checkEncodingConversion, printBytes and byteToHex form a chain that main runs for encoding
 * diagnostics. Most methods catch their own exceptions, log them through EvsaLioMessage, and hand
 * back the input, false or a fixed string rather than throwing.
 */
package evsalio;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;

public class EvsaLioUtil {
	public static String       UNIX_LINE_SEPARATOR = "\n";
	public static String       WINDOWS_LINE_SEPARATOR = "\r\n";
	
	public static byte         BYTE_LF = (byte)'\n';
	public static byte         BYTE_CR = (byte)'\r';
	
	public static String       MY_LINE_SEPARATOR = System.getProperty("line.separator");
	/**
	 * Computed once at class load, so makeLineSeparatorNative keeps this answer even if
	 * MY_LINE_SEPARATOR is reassigned later; it is true only when the platform separator is
	 * exactly \n.
	 */
	public static boolean      lineSeparatorIsUnix = MY_LINE_SEPARATOR.equals(UNIX_LINE_SEPARATOR);
	
	
	/**
	 * Logs the six socket options on one debug line; if any getter throws, for example on a closed
	 * socket, only the exception is logged.
	 */
	public static void logSocketDetails(String socketName, Socket sock)
	{
		try {
			EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,"EvsaLioUtil.logSocketDetails "+socketName+" socket TCP_NODELAY="+sock.getTcpNoDelay()+
					" socket SO_KEEPALIVE="+sock.getKeepAlive()+" socket SO_TIMEOUT="+sock.getSoTimeout()+
					" socket SO_LINGER="+sock.getSoLinger()+
					" socket SO_RCVBUF="+sock.getReceiveBufferSize()+" socket SO_SNDBUF="+sock.getSendBufferSize());

		}catch(Exception e) {
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
		}
	}

	/**
	 * Decodes three fixed bytes with the platform default charset and checks that string, then
	 * re-encodes it as UTF-8 and decodes those bytes with the default charset again, so the two
	 * sets of logs show whether default and UTF-8 agree on this platform.
	 */
	public static void encodingTest() {
		byte[] bytes = new byte[3];
		bytes[0] = (byte)0x8d;
		bytes[1] = (byte)0x91;
		bytes[1] = (byte)0x91;
		bytes[0] = (byte)0xe5;
		bytes[1] = (byte)0x9b;
		bytes[2] = (byte)0xbd;
		
		String  strBytes = new String(bytes);
		checkEncodingConversion(strBytes);
		
		// Starts empty so that if the UTF-8 encoding fails, the second check runs on an empty
		// string instead of failing.
		byte[] bb = new byte[0];
		try {
			bb = strBytes.getBytes("UTF-8");
		} catch(Exception e) {
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
		}
		String  ss = new String(bb);
		checkEncodingConversion(ss);
	}
	
	/**
	 * One debug line per byte; the prefix is appended directly after the method name with no
	 * separator.
	 */
	public static void printBytes(byte[] bytes, String prefix) {
		for(int byteNo = 0;byteNo < bytes.length; byteNo++) {
		  EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,"EvsaLioUtil.printBytes"+prefix+"["+byteNo+"] = "+"0x"+byteToHex(bytes[byteNo]));
		}
	}
	
	/**
	 * Encodes the string both as UTF-8 and with the platform default charset, decodes the UTF-8
	 * bytes back to show the round trip, then dumps both byte arrays so any difference between the
	 * two encodings is visible byte by byte.
	 */
	public static void checkEncodingConversion(String original) {
		try {
		  EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioUtil.checkEncodingConversion original = "+ original);
		  byte[] utf8Bytes = original.getBytes("UTF8");
		  byte[] defaultBytes = original.getBytes();
		  String roundTrip = new String(utf8Bytes, "UTF8");
		  EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioUtil.checkEncodingConversion roundTrip = "+roundTrip);
	      printBytes(utf8Bytes, "utf8Bytes");
	      printBytes(defaultBytes, "defaultBytes");
		} catch(UnsupportedEncodingException e) {
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY,e);
		}
	}
	
	public static String byteToHex(byte b) {
	    char[] hexDigit = {
	       '0', '1', '2', '3', '4', '5', '6', '7',
	       '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
	    };
	    // Masking after the shift discards sign extension: (byte)0xa7 is -89, -89 >> 4 is -6, and
	    // -6 & 0x0f is 0xa, giving "a7".
	    char[] array = { hexDigit[(b >> 4) & 0x0f], hexDigit[b & 0x0f] };
	    return new String(array);
	}
	
	/**
	 * Always four hex digits, high byte first: char 0x1234 gives hi 0x12 and lo 0x34, so "1234".
	 */
	public static String charToHex(char c) {
	    // Returns hex String representation of char c
	    byte hi = (byte) (c >>> 8);
	    byte lo = (byte) (c & 0xff);
	    return byteToHex(hi) + byteToHex(lo);
	  }

	/**
	 * True when any resolved address of the first name equals any resolved address of the second,
	 * so two names that share one address count as the same host. If either name fails to resolve,
	 * the error is logged and false is returned.
	 */
	public static boolean isSameHost(String hostName1, String hostName2)
	{
		boolean sameHost = false;
		try {
			InetAddress[] host1Addresses;
			host1Addresses = InetAddress.getAllByName(hostName1);
			InetAddress[] host2Addresses;
			host2Addresses = InetAddress.getAllByName(hostName2);
			for (int i = 0; i < host1Addresses.length; i++) { 
			  for (int j = 0; j < host2Addresses.length; j++) {
				  if ( host1Addresses[i].equals(host2Addresses[j]) ) {
					  sameHost = true;
				  }
			  }
			}
		}catch(Exception e) {
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "EvsaLioUtil.isHostLocal hostNames "+hostName1+" "+hostName2);
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);	
		}
		return sameHost;
	}
	
	public static boolean isHostLocal(String hostName)
	{
		
		boolean hostIsLocal = false;
		try {
			String localHostName;
			// Compares against whatever the local host name resolves to, so a name counts as local
			// only if it shares an address with that name.
			localHostName = InetAddress.getLocalHost().getHostName();
			hostIsLocal = isSameHost(hostName, localHostName);
		}catch(Exception e) {
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "EvsaLioUtil.isHostLocal hostName "+hostName);
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);	
		}
		return hostIsLocal;
	}
	
	/**
	 * Replaces each character for which Character.isLetterOrDigit is false with letterOrDigit,
	 * keeping the length: "a-b c" with '_' gives "a_b_c". When nothing changes, the same String
	 * instance is returned; a null str makes the StringBuffer constructor throw, which is logged,
	 * and null is returned.
	 */
	public static String replaceNonAlphaNum(String str, char letterOrDigit)
	{
		try {
			StringBuffer strBuf = new StringBuffer(str);
			boolean replaced = false;
			for(int idx=0;idx < strBuf.length();idx++) {
				if ( ! Character.isLetterOrDigit(strBuf.charAt(idx)) ) {
					replaced = true;
					strBuf.setCharAt(idx, letterOrDigit);
				}
			}
			if ( replaced == false ) {
				return str;
			} else {
			  String newStr = strBuf.toString();
			  EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioUtil.replaceNonAlphaNum string "+str+" replaced with string"+newStr);
			  return(newStr);
			}
		}catch(Exception e) {
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "EvsaLioUtil.replaceNonAlphaNum string "+str+" replacement character "+letterOrDigit);
			return(str);
		}
	}
	
	public static String stripTrailingLineSeparator(String inStr)
	{
		//strip trailing line separator
		try {
		  EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioUtil.stripTrailingLineSeparator ["+inStr+"]");
		  // Checked after logging, since concatenating null into the log text does not throw.
		  if ( inStr == null ) {
			  return(inStr);
		  }
		  // The two-character Windows separator must be tested first, otherwise its \n would match
		  // the Unix test and leave a stray \r. Only one separator is removed: "ab\n\n" becomes
		  // "ab\n".
		  if ( inStr.endsWith(WINDOWS_LINE_SEPARATOR) ) {
			  EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,"EvsaLioUtil.stripTrailingLineSeparator found Windows LS");
			  return inStr.substring(0,inStr.length()-2);
		  } else if ( inStr.endsWith(UNIX_LINE_SEPARATOR) ) {
			  EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,"EvsaLioUtil.stripTrailingLineSeparator found Unix LS");
			  return inStr.substring(0,inStr.length()-1);
		  } else {
			  return inStr;
		  }
		}catch(Exception e) {
		  EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
		  return inStr;
		}
	}
	
	/**
	 * Converts every separator in the text, not only a trailing one, to the platform form; null
	 * passes through unchanged.
	 */
	public static String makeLineSeparatorNative(String stripped)
	{
		if ( stripped == null ) {
			return stripped;
		}
		if (lineSeparatorIsUnix) {
			//remove \r from the \r\n pairs
			return replaceWindowsLineSeparator(stripped);
		} else {
			//change lone \n to \r\n
			return replaceUnixLineSeparator(stripped);
		}
	}
	
	/**
	 * Scans right to left and, within each run of spaces, replaces every other space starting with
	 * the rightmost, so with replaceWith "+" the text "a b" becomes "a+b" and "a   b" becomes "a+
	 * +b". The loop stops before index 0, so the first character is never examined. Returns the
	 * original instance when no space was replaced.
	 */
	static String replaceSpace(String inStr, String replaceWith) {
		int bufLength = 0;
		StringBuffer buf = null;
		try {
		  buf = new StringBuffer(inStr);
		  boolean isModified = false;
		  boolean justHadSpace = false;
		  bufLength = buf.length();
		  for(int idx=bufLength-1;idx>0;idx--) {
			if ( buf.charAt(idx) == ' ' ) {
				if (justHadSpace == true) {
					//do nothing
					justHadSpace = false;
				} else {
				    // Deleting and inserting at idx only shifts characters right of idx, which
				    // were already scanned, so the lower indices still to visit keep their
				    // positions.
				    buf.deleteCharAt(idx);
				    buf.insert(idx,replaceWith);
				    isModified = true;
				    justHadSpace = true;
				}
			} else {
				justHadSpace = false;
			}
		  }
		  if ( isModified == false ) {
			  return inStr;
		  }
		  String replacement = buf.toString();
		  EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioUtil.replaceSpace string <<"+inStr+">> replacement <<"+replacement+">>");
		  return replacement;
		}catch(Exception e) {
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "EvsaLioUtil.replaceSpace inStr "+inStr+" buf "+buf+" bufLength "+bufLength);			
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
		}
		return inStr;
	}
	
	/**
	 * Puts \r before each \n that lacks one, so "a\nb\r\n" becomes "a\r\nb\r\n" and existing pairs
	 * are left alone.
	 */
	private static String replaceUnixLineSeparator(String inStr)
	{
		int bufLength = 0;
		StringBuffer buf = null;
		try {
		  buf = new StringBuffer(inStr);
		  boolean isModified = false;
		  //put \r in front of the \n
		  bufLength = buf.length();
		  // Walking backwards means each insertion only moves characters already visited.
		  for(int idx=bufLength-1;idx>=0;idx--) {
			if ( buf.charAt(idx) == '\n' ) {
				// The idx == 0 test guards the look-behind for a \n at the very start.
				if ( idx == 0 || buf.charAt(idx-1)  != '\r') {
				    buf.insert(idx,'\r');
				    isModified = true;
				}
			}
		  }
		  if ( isModified == false ) {
			  return inStr;
		  }
		  String replacement = buf.toString();
		  EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioUtil.replaceUnixLineSeparator string <<"+inStr+">> replacement <<"+replacement+">>");
		  return replacement;		  
		}catch(Exception e){
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "EvsaLioUtil.replaceUnixLineSeparator inStr "+inStr+" buf "+buf+" bufLength "+bufLength);			
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
		}
		return inStr;
	}
	
	/**
	 * Drops the \r of each \r\n pair, so "a\r\nb\r\n" becomes "a\nb\n"; a \r not followed by \n is
	 * kept. Text with no \r at all returns at once without copying.
	 */
	private static String replaceWindowsLineSeparator(String inStr)
	{
		try {
		  if ( inStr.indexOf('\r') == -1 ) {
			  return inStr;
		  }
		  StringBuffer buf = new StringBuffer(inStr);
		  boolean isModified = false;
		  //remove \r
		  int bufLength = buf.length();
		  // Stops at 1 because each step looks back one character.
		  for(int idx=bufLength-1;idx>0;idx--) {			
			if ( buf.charAt(idx) == '\n' ) {
				if (buf.charAt(idx-1) == '\r') {
				    buf.deleteCharAt(idx-1);				
				    idx--;  // the '\n' has moved to idx-1: skip it
				    isModified = true;
				}
			}
		  }
		  if ( isModified == false ) {
		    return inStr;
		  }
		  String replacement = buf.toString();
		  EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, "EvsaLioUtil.replaceWindowsLineSeparator string <<"+inStr+">> replacement <<"+replacement+">>");
		  return replacement;		  
		}catch(Exception e) {
		  EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
		}
		return inStr;
	}

	/**
	 * Looks for the marker ":WIN:" first, then ":UNIX:", anywhere in the string; with neither, it
	 * logs an error and falls back to this platform's separator.
	 */
	public static String getLineSeparator(String clientHostInfo)
	{
		//client host info contains WIN or UNIX
		//get client line separator
		if (clientHostInfo.indexOf(":WIN:") != -1) {
			EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY,"EvsaLioUtil.getLineSeparator Windows client OS");
			return WINDOWS_LINE_SEPARATOR;
		} else if (clientHostInfo.indexOf(":UNIX:") != -1) {
			EvsaLioMessage.logIt(EvsaLioMessage.INFO_SEVERITY,"EvsaLioUtil.getLineSeparator Unix client OS");
			return UNIX_LINE_SEPARATOR;
		} else {
			EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, "EvsaLioUtil.getLineSeparator unknown client OS");
			return(MY_LINE_SEPARATOR);
		}
	}
	
	/**
	 * Maps only the first character: "1" to OK, "3" to SECURITY FAILURE, and anything else,
	 * including "2", to GENERAL FAILURE. An empty or null response makes the substring call throw,
	 * which is caught and also yields GENERAL FAILURE.
	 */
	public static String parseResponseReturnCode(String responseInfo)
	{
		try {
		   String retCode = responseInfo.substring(0,1);
		   if (retCode.equals("1")) {
			   return "OK";
		   } else if (retCode.equals("2")) {
			  return "GENERAL FAILURE";
		   } else if (retCode.equals("3")) {
		      return "SECURITY FAILURE";
		   } else {
			  //should never get here
		      return "GENERAL FAILURE";
		   }
		}catch(Exception e) {
		  EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
		  return "GENERAL FAILURE";
		}
	}
	
	/**
	 * Everything after the one-character code, so "1abc" gives "abc" and "1" gives "". An empty or
	 * null response returns the literal text GENERAL FAILURE in place of data.
	 */
	public static String parseResponseData(String responseInfo)
	{
		try {
		  return responseInfo.substring(1);
		}catch(Exception e) {
		  EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, e);
		  return "GENERAL FAILURE";
		}
	}
	
	public static void sslTest() {
	    String TARGET_HTTPS_SERVER = "www.verisign.com";
	    int TARGET_HTTPS_PORT = 443;
	}
	
    /**
     * Class.forName loads and initializes the class, so its static initializers run here. The
     * second handler catches Errors such as NoClassDefFoundError or ExceptionInInitializerError,
     * which are not Exceptions; either kind of failure is logged and reported as false.
     */
    public static boolean canProviderClassBeFound(String accessProviderClass)
    {
    	try {
    		Class.forName(accessProviderClass);
    	}catch(Exception e) {
    		EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY,e);
    		EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY,"EvsaLioUtil.canProviderClassBeFound not found "+accessProviderClass);
    		return false;
    	}catch(Throwable t) {
    		EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY,t);
    		EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY,"EvsaLioUtil.canProviderClassBeFound not found "+accessProviderClass);
    		return false;
        }
    	return true;
    }

	/**
	 * Runs only the encoding diagnostics; anything that escapes is printed to standard error.
	 */
	public static void main(String[] args) {
		try {
			encodingTest();
		} catch(Exception e) {
			e.printStackTrace(System.err);
		}
	}

}
