/*
 * Reads network settings from the Cognos configuration API and walks its dom4j element tree to
 * find the protocol set for a given host and port. One static configuration object is shared by
 * every method and is initialised lazily through init, which getEvsaLioProtocol and listParameters
 * call first. Lookups go through getChildElementWithNameAttribute, which picks a child by its name
 * attribute and steps inside "parameter" wrappers, and getChildValue, which turns the element
 * found into text via getParameterValue. The list methods only write debug log lines describing
 * elements, attributes and parameter names.
 */
package evsalio;

import com.cognos.cclcfgapi.CCLConfigurationException;
import com.cognos.cclcfgapi.CCLConfigurationFactory;
import com.cognos.cclcfgapi.ICCLConfiguration;

import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 *  Cognos EIM configuration utilities
 *
 */

public class EvsaLioConfig 
{

    // cfg.init is only called once
    private static ICCLConfiguration cfg = CCLConfigurationFactory.getInstance();
    /**
     * Set only after cfg.init succeeds, so a failed init is tried again on the next call.
     */
    private static boolean isInitialised = false;

    /**
     * Failures are logged and not rethrown; callers go on to query cfg either way.
     */
    private static void init() 
    {
        try {
            if (isInitialised) {
                return;
            }
            cfg.init();
            isInitialised = true;
        } catch (Exception e) {
            EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("EvsaLioConfig.init ").append(e).toString());
        }
        return;
    }
    
    public static String getEvsaLioProtocol(String host, int port)
    {
        String protocol = null;
        init();
        try {
            boolean decrypt = true;
            // Only logged; the returned protocol does not depend on it.
            String DSSOAPServerURI = cfg.getValue("DSSOAPServerURI", decrypt);
            EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append("EvsaLioConfig.getEvsaLioProtocol DSSOAPServerURI ").append(DSSOAPServerURI).toString());
            Element CDS = cfg.getValueElement("CDS", decrypt);
            EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append("EvsaLioConfig.getEvsaLioProtocol CDS Name = ").append(CDS.getName()).append(" name attribute = ").append(CDS.attributeValue("name")).toString());
            // Descends CDS, CDSNet, CDSNetClient and DS_NET_CONNECTION, each matched by its name
            // attribute; a missing level leaves the rest null and the method returns null.
            Element CDSNet = getChildElementWithNameAttribute(CDS, "CDSNet");
            Element CDSNetClient = null;
            if (CDSNet != null) CDSNetClient = getChildElementWithNameAttribute(CDSNet, "CDSNetClient");
            Element DS_NET_CONNECTION = null;
            if (CDSNetClient != null) DS_NET_CONNECTION = getChildElementWithNameAttribute(CDSNetClient, "DS_NET_CONNECTION");
            if (DS_NET_CONNECTION != null) {
                EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append("EvsaLioConfig.getEvsaLioProtocol DS_NET_CONNECTION XPath = ").append(DS_NET_CONNECTION.getUniquePath()).toString());
                // Each child is one configured connection. Only those whose class attribute is
                // DS_NET_SERVERCONNECTION get a host, taken from their name attribute, so entries
                // of any other class never match.
                Iterator it = DS_NET_CONNECTION.elementIterator();
                while (it.hasNext()) {
                    Element next = (Element) it.next();
                    String nextClass = next.attributeValue("class");
                    String cfgHost = null;
                    if (nextClass.equals("DS_NET_SERVERCONNECTION")) {
                        cfgHost = next.attributeValue("name");
                    }
                    String cfgPort = getChildValue(next, "DS_NET_PORT");
                    EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,new StringBuffer().append("EvsaLioConfig.getEvsaLioProtocol cfgPort = ").append(cfgPort).toString());
                    if (cfgPort == null) continue;  // a connection without a port matches no port
                    int cfgPortInt =  Integer.parseInt(cfgPort);
                    // Example: host "srv1" and port 9000 match a DS_NET_SERVERCONNECTION named
                    // "srv1" whose DS_NET_PORT value is "9000"; the first match wins and ends the
                    // loop.
                    if (cfgHost != null && host.equals(cfgHost) && cfgPortInt == port) {
                        // May be null when the matched connection has no DS_NET_PROTOCOL child,
                        // and that null is returned.
                        protocol = getChildValue(next, "DS_NET_PROTOCOL");
                        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append("EvsaLioConfig.getEvsaLioProtocol protocol = ").append(protocol).toString());
                        if (protocol != null) {
                            if (protocol.equals("SOAP")) {
                            } else if (protocol.equals("Secure SOAP")) {
                            }
                        }
                        break;
                    }
                }
            }
        } catch (CCLConfigurationException e) {
            // Only configuration errors are caught here; the protocol stays as it was, normally
            // null.
            EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY,new StringBuffer().append("EvsaLioConfig.getEvsaLioProtocol cnfg error ").append(e).toString());
        }
        // Null when nothing matched, a level of the tree was missing, or a configuration error
        // occurred.
        return protocol;
    }

    /**
     * Debug aid: logs each direct child element together with its runtime class.
     */
    public static void listChildren(Element element) 
    {
        Iterator it = element.elementIterator();
        while(it.hasNext()) {
            Object next = it.next();
            EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append("EvsaLioConfig.listChildren next = ").append(next).append(" ").append(next.getClass()).toString());
        }
        return;
    }

    /**
     * Initialises the configuration, then logs the component version before and after listing
     * every parameter name.
     */
    public static void listParameters() {
        init();
        try {
            EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,new StringBuffer().append("EvsaLioConfig.listParameters version = ").append(cfg.getComponentVersion("CNFG")).toString());
            Iterator it = cfg.getParameterNames().iterator();
            while(it.hasNext()) {
                Object next = it.next();
                EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append("EvsaLioConfig.listParameters next = ").append(next).append(" ").append(next.getClass()).toString());
            }
            EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,new StringBuffer().append("EvsaLioConfig.listParameters version = ").append(cfg.getComponentVersion("CNFG")).toString());
        } catch (Exception e) {
            EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("EvsaLioConfig.init ").append(e).toString());
        }
        return;
    }
    
    /**
     * Logs an element's name, its attribute count and each attribute's name and value.
     */
    public static void listAttributes(Element element) {
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append("EvsaLioConfig.listAttributes  element name = ").append(element.getName()).append(" attributeCount = ").append(element.attributeCount()).toString());
        Iterator it = element.attributes().iterator();
        while (it.hasNext()) {
            Object next = it.next();
            Attribute at = (Attribute) next;
            EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append("EvsaLioConfig.listAttributes ").append(at.getName()).append(" = ").append(at.getValue()).toString());
        }
    }

    /**
     * Null when no direct child carries the name attribute; otherwise the text chosen by
     * getParameterValue.
     */
    public static String getChildValue(Element parent, String nameAttrValue) 
    {
        String text = null;
        Element child = getChildElementWithNameAttribute(parent, nameAttrValue);
        if (child != null) {
            return getParameterValue(child);
        }
        return text;
    }
    
    public static String getParameterValue(Element element) 
    {
        // Cognos configuration is an enhanced heirarchical system of name, value pairs
        String text = null;
        // Starts from the element's own text, which stays the result when it has no child
        // elements.
        text = element.getText();
        EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append("EvsaLioConfig.getParmeterValue ").append(text).toString());
        // With child elements, the first child whose text is non-null replaces it; for example
        // children holding "A" then "B" yield "A".
        Iterator it = element.elementIterator();
        while (it.hasNext()) {
            Element textElement = (Element)it.next();
            text = textElement.getText();
            EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY,new StringBuffer().append("EvsaLioConfig.getParmeterValue ").append(text).toString());
            if (text != null) break;  // take first value in list which should be the only one
        }
        return text;
    }
    
    public static Element getChildElementWithNameAttribute(Element parent, String name) 
    {
        return getChildElementWithAttribute(parent, "name", name);
    }
    
    /**
     * Searches direct children only and returns the first whose given attribute equals name, or
     * null when none does.
     */
    public static Element getChildElementWithAttribute(Element parent, String attribute, String name) 
    {
        Element child = null;
        Iterator it = null;
        String parentName = parent.getName();
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("EvsaLioConfig.getChildElementWithAttribute  parent name ").append(parentName).toString());
        it = parent.elementIterator();
        while (it.hasNext()) {
            Element next = (Element) it.next();
            String attrValue = next.attributeValue(attribute);
            if (attrValue != null && attrValue.equals(name)) {
                String nextName = next.getName();
                EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append("EvsaLioConfig.getChildElementWithAttribute GOT IT nextName ").append(nextName).append(" ").append(attribute).append(" = ").append(name).toString());
                // A matching "parameter" element acts as a wrapper: its first child element is
                // returned instead, or null if it has none.
                if (nextName != null && nextName.equals("parameter")) {
                    Iterator iter = next.elementIterator();
                    if (iter.hasNext()) child = (Element) iter.next();
                } else {
                    child = next;
                }
                String childName = child == null ? null : child.getName();
                EvsaLioMessage.logIt(EvsaLioMessage.DEBUG_SEVERITY, new StringBuffer().append("EvsaLioConfig.getChildElementWithAttribute GOT IT returning ").append(childName).toString());
                return child;
            }
        }
        EvsaLioMessage.logIt(EvsaLioMessage.ERROR_SEVERITY, new StringBuffer().append("EvsaLioConfig.getChildElementWithAttribute NOT FOUND ").append(attribute).append(" = ").append(name).toString());
        // Still null here, since any match has already returned.
        return child;
    }
}
