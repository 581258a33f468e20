/*
 * Stand-in for the maker's log configuration library (not to be had): reads a log4j.xml, reports
 * and changes the File of the named file appender and the root logger's level, and writes the
 * file back for DOMConfigurator.
 */
package com.branerix.erpln.log;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Log4jConfigurationManager
{
    private String mAppenderName;
    private String mPath;
    private Document mDocument;
    private Element mRoot;

    public Log4jConfigurationManager(String appenderName, String path) throws Exception
    {
        mAppenderName = appenderName;
        mPath = path;
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // log4j.dtd is not read: its defaults would be written back as attributes
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        mDocument = builder.parse(new File(path));
        mRoot = (Element) mDocument.getElementsByTagName("root").item(0);
    }

    /**
     * @return the File of the appender, "" when it writes no log file, null when there is none
     */
    public String getLogFileLocation()
    {
        Element file = getFileParam();
        return file == null ? null : file.getAttribute("value");
    }

    /**
     * An empty location means no log file: the root logger then no longer refers to the appender.
     */
    public void setLogFileLocation(String location)
    {
        getFileParam().setAttribute("value", location);
        Element reference = find(mRoot, "appender-ref", "ref", mAppenderName);
        if (location.isEmpty() && reference != null)
        {
            mRoot.removeChild(reference);
        }
        else if (!location.isEmpty() && reference == null)
        {
            reference = mDocument.createElement("appender-ref");
            reference.setAttribute("ref", mAppenderName);
            mRoot.appendChild(reference);
        }
    }

    public String getRootLogLevel()
    {
        return getLevel().getAttribute("value");
    }

    public void setRootLogLevel(String level)
    {
        getLevel().setAttribute("value", level);
    }

    public void saveLog4jConfiguration() throws Exception
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "log4j.dtd");
        transformer.transform(new DOMSource(mDocument), new StreamResult(new File(mPath)));
    }

    private Element getLevel()
    {
        return (Element) mRoot.getElementsByTagName("level").item(0);
    }

    private Element getFileParam()
    {
        Element appender = find(mDocument.getDocumentElement(), "appender", "name", mAppenderName);
        return appender == null ? null : find(appender, "param", "name", "File");
    }

    private static Element find(Element parent, String tag, String attribute, String value)
    {
        NodeList elements = parent.getElementsByTagName(tag);
        for (int i = 0; i < elements.getLength(); i++)
        {
            if (value.equals(((Element) elements.item(i)).getAttribute(attribute)))
            {
                return (Element) elements.item(i);
            }
        }
        return null;
    }
}
