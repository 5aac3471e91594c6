/*
 * Provides helpers for two kinds of XML tree: XMLElement trees walked by dot-separated paths, and
 * W3C DOM documents parsed from a stream or a string. A path such as
 * "Response.Session.SessionValues" is split into tokens. The first token must equal the starting
 * element's name, and each later token descends to the first child with that name. getAttributeMap
 * builds on getXMLElement to reach the session values and turns each child into a map entry keyed
 * by its Name attribute. The DOM helpers match direct children by node name, and both loadDocument
 * overloads share one parse method that makes a fresh factory on each call.
 */
package com.sg.welleza.common.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {
    
    /**
     * Returns an empty map when the path does not resolve from this element. Each child of
     * SessionValues is keyed by its Name attribute, and its value is the content of its last
     * child. If two entries share a Name, the later one overwrites the earlier.
     */
    public static Map getAttributeMap(XMLElement element) {
        
        XMLElement
            sessionValuesElement = getXMLElement(element, "Response.Session.SessionValues");
        if (sessionValuesElement == null) {
            return new HashMap();
        }

        Enumeration
            enumeration = sessionValuesElement.enumerateChildren();
        
        Map
            map = new HashMap();
        
        String 
            mapValue = null;
        while (enumeration.hasMoreElements()) {
            XMLElement
                sessionXElement = (XMLElement)enumeration.nextElement();
            
            String 
                mapKey = sessionXElement.getStringAttribute("Name");
            // The value is reset so that an entry with no children maps to null instead of keeping
            // the previous entry's value.
            mapValue = null;
            
            Enumeration
                attrEnum = sessionXElement.enumerateChildren();
            
            while(attrEnum.hasMoreElements()) {
                XMLElement
                    attrXElement = (XMLElement)attrEnum.nextElement();
                
                mapValue = attrXElement.getContent();
            }
                  
            map.put(mapKey, mapValue);
        }
        return map;
    }
    
    /**
     * Unlike the element overload, this one appends "@" plus each child's type attribute to the
     * key. A Name "a" with children typed "x" then "y" becomes "a@x@y", and its value is the
     * content of the "y" child. The enumeration is used up by this call.
     */
    public static Map getAttributeMap(Enumeration enumeration) {
        
        Map
            map = new HashMap();
        
        String 
            mapValue = null;
        while (enumeration.hasMoreElements()) {
            XMLElement
                sessionXElement = (XMLElement)enumeration.nextElement();
            
            String 
                mapKey = sessionXElement.getStringAttribute("Name");
            mapValue = null;
            
            Enumeration
                attrEnum = sessionXElement.enumerateChildren();
            
            while(attrEnum.hasMoreElements()) {
                XMLElement
                    attrXElement = (XMLElement)attrEnum.nextElement();
                
                mapKey += "@"+attrXElement.getStringAttribute("type");
                mapValue = attrXElement.getContent();
            }
                  
            map.put(mapKey, mapValue);
        }
        return map;
    }    

    /**
     * Returns null when there is no matching child, and also when the match has no direct text
     * node.
     */
    public static String getChildElementValue(Element parent, String name) {
        Element element = getFirstChildElement(parent, name);
        if (element != null) {
            return getNodeValue(element);
        }
        else {
            return null;
        }
    }

    /**
     * Only direct children are checked, and getNodeName includes any namespace prefix, so
     * "ns:item" does not match "item". The list keeps document order and is empty when nothing
     * matches.
     */
    public static List getChildElements(Element parent, String name) {
        List list = new ArrayList();
        if (!parent.hasChildNodes()) {
            return list;
        }

        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                String localname = e.getNodeName();
                if (localname.equals(name)) {
                    list.add(e);
                }
            }
        }

        return list;
    }

    public static String getDocumentEncoding(Document doc) {
        // find xml declaration
        // return its encoding
        // e.g. <?xml version="1.0" encoding="UTF-8"?>
        String declared = doc.getXmlEncoding();
        // The declared encoding is preferred; the scan below and the UTF-8 default apply only when
        // the document reports none.
        if (declared != null) {
            return declared;
        }
        NodeList nl = doc.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE && n.getAttributes() != null) {
                NamedNodeMap nnm = n.getAttributes();
                for (int j = 0; j < nnm.getLength(); j++) {
                    Node att = nnm.item(j);
                    if (att.getNodeName().equals("encoding")) {
                        return att.getNodeValue();
                    }
                }
            }
        }
        return "UTF-8";
    }

    /**
     * Returns the first matching direct child in document order, or null.
     */
    public static Element getFirstChildElement(Element parent, String name) {
        if (!parent.hasChildNodes()) {
            return null;
        }

        NodeList nl = parent.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                Element e = (Element) n;
                String localname = e.getNodeName();
                if (localname.equals(name)) {
                    return e;
                }
            }
        }

        return null;
    }

    /**
     * Counts dots, which is the number of steps below the root: "A.B.C" gives 2.
     */
    public static int getNodePathLen(String path) {
        
        int
            dotCount = 0;
        
        for(int inx = 0 ; inx < path.length() ; inx++) {
            if (path.charAt(inx) == '.') {
                dotCount++;
            }
        }
        
        return dotCount;
    }
    
    /**
     * The content is read only when dotCount reaches 1, which happens at the last token. For
     * "Response.Status", dotCount is 1: "Response" must match the root, then the Status child is
     * found and its content returned. A one-token path never enters the loop and yields null.
     */
    public static String getNodeValue(XMLElement argElement,  String path) {
        StringTokenizer 
            st = new StringTokenizer(path, ".");
        
        int
            dotCount = getNodePathLen(path);
            
        // An empty path has no first token, so nextToken throws NoSuchElementException.
        if (!argElement.getName().equals(st.nextToken())) {
            return null;
        }
        XMLElement
            xElement = null;
        String
            value = null;
        String
            tmp = null;
        
        xElement = argElement;
        
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            
            Enumeration enumeration = xElement.enumerateChildren();
            while (enumeration.hasMoreElements()) {
                xElement = (XMLElement) enumeration.nextElement();
                tmp = xElement.getName();
                if (tok.equals(tmp)) {
                    break;
                }
            }
            // If no child matched, tmp holds the last name visited, so the check fails and the
            // lookup returns null.
            if (!tok.equals(tmp)) {
                return null;
            }
            if (dotCount==1) {
                value = xElement.getContent();
            } else {
                dotCount--;
            }
        }
        return value;
    }

    /**
     * Only the first direct TEXT_NODE is returned. CDATA sections are a different node type, and
     * text after a child element is not joined in.
     */
    public static String getNodeValue(Element parent) {
        NodeList nl = parent.getChildNodes();
        if (nl == null || nl.getLength() < 0) {
            return null;
        }

        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n.getNodeType() == Node.TEXT_NODE) {
                return n.getNodeValue();
            }
        }
        return null;
    }
    
    /**
     * Uses the same walk as getNodeValue but returns the element itself. For
     * "Response.Session.SessionValues", dotCount starts at 2, the Session step lowers it to 1, and
     * the SessionValues step returns that child. A one-token path that matches returns argElement
     * unchanged.
     */
    public static XMLElement getXMLElement(XMLElement argElement, String path) {
        StringTokenizer 
            st = new StringTokenizer(path, ".");
        
        int
            dotCount = getNodePathLen(path);
        
        if (!argElement.getName().equals(st.nextToken())) {
            return null;
        }
        XMLElement
            sessionElement = argElement;
        String
            tmp = null;
        
        
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            
            Enumeration enumeration = sessionElement.enumerateChildren();
            while (enumeration.hasMoreElements()) {
                sessionElement = (XMLElement) enumeration.nextElement();
                tmp = sessionElement.getName();
                if (tok.equals(tmp)) {
                    break;
                }
            }
            if (!tok.equals(tmp)) {
                return null;
            }
            if (dotCount==1) {
                return sessionElement;
            } else {
                dotCount--;
            }
        }
        
        return sessionElement;
    }

    public static Document loadDocument(InputStream ins) throws IOException, ParserConfigurationException, SAXException {
        return parse(new InputSource(ins));
    }

    private static Document parse(InputSource src) throws IOException, ParserConfigurationException, SAXException {
        // The factory keeps its default settings apart from the features below. It is not
        // namespace aware, so node names keep their prefixes, which the name matching above relies
        // on.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // If the first feature is rejected, the catch also skips the second one, and parsing
        // continues with the parser's own defaults.
        try {
            // do not resolve external entities where the parser allows it
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        return db.parse(src);
    }

    /**
     * Because the reader supplies characters that are already decoded, an encoding named in the
     * text's declaration does not change how it is read.
     */
    public static Document loadDocument(String text) throws IOException, ParserConfigurationException, SAXException {
        return parse(new InputSource(new StringReader(text)));
    }
}
