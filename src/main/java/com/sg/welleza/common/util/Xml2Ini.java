/*
 * Turns a policy XML string of fixed shape into INI-style text by walking the DOM by position
 * rather than by element name. The root's attributes form an [Info] section, the root children at
 * positions 3 and 5 become [Algorithm] and [Client], and each child of position 7 becomes its own
 * [Resource] section. Any parse or navigation failure yields null, and main only reads a local
 * file and prints the result.
 */
package com.sg.welleza.common.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Xml2Ini {
    
    public static String getIni(String xml) {
        StringBuffer 
            sbuff = new StringBuffer();
        
        try {
            DocumentBuilderFactory 
                factory = DocumentBuilderFactory.newInstance();
            // If the parser rejects either feature, the exception is ignored and parsing continues
            // with its defaults.
            try {
                // do not resolve external entities where the parser allows it
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException ignored) {
            }
            DocumentBuilder 
                builder = factory.newDocumentBuilder();
            
            StringReader 
                reader = new StringReader(xml); 
            Document 
                document = builder.parse(new InputSource(reader));
            reader.close(); 
            
            // item(0) of the document is taken as the root, so nothing such as a comment may come
            // before the root element.
            Node 
                rootNode = document.getChildNodes().item(0);
            
            // [Info] is filled from the root element's own attributes, one key="value" line each.
            sbuff.append("[Info]\n");
            printNodeAttribute(sbuff, rootNode);
            
            Node
                infoNode = rootNode.getChildNodes().item(1);
        
            sbuff.append("[Algorithm]\n");
            // Odd indices assume whitespace text between elements: for <Policy>, newline, <Info/>,
            // newline, <Algorithm> the root's children are text(0), Info(1), text(2),
            // Algorithm(3), so 3, 5 and 7 are the second, third and fourth elements, and every
            // loop below starts at 1 and steps by 2 for the same reason.
            NodeList algList = rootNode.getChildNodes().item(3)
                .getChildNodes();
            for (int inx = 1 ; inx < algList.getLength() ; inx+=2) {
                Node algorithNode = algList.item(inx);
                sbuff.append(algorithNode.getNodeName()+"=");
                
                // The algorithm element's own tag is the key and the name attribute of its first
                // child element is the value, so a missing attribute writes the text null.
                Node algorithNode_ALG = 
                    algorithNode.getChildNodes().item(1);
                sbuff.append(printNodeAttribute(algorithNode_ALG, "name")+"\n");
            }            
            
            sbuff.append("[Client]\n");
            Node clientNode = rootNode.getChildNodes().item(5);
            for (int inx = 1 ; inx < clientNode.getChildNodes().getLength()
                    ; inx+=2) {
                String clientAttrName = clientNode.getChildNodes().item(inx).getNodeName(); 
                // Each client child contributes its tag name and the value of its first child
                // node, which must be a text node.
                String clientAttrValue = clientNode.getChildNodes().item(inx)
                    .getChildNodes().item(0).getNodeValue();
                sbuff.append(clientAttrName+"="+clientAttrValue+"\n");
            }
    
            NodeList rscList = rootNode.getChildNodes().item(7)
                .getChildNodes();
            for (int inx = 1 ; inx < rscList.getLength() ; inx+=2) {
                // A header is written per resource element, so repeated [Resource] sections appear
                // in document order.
                sbuff.append("[Resource]\n");
                Node rscNode = rscList.item(inx);
                
                for (int rscAttrInx = 1 ; rscAttrInx < rscNode.getChildNodes()
                        .getLength() ; rscAttrInx+=2) {
                    String rscAttrNodeName = rscNode.getChildNodes()
                        .item(rscAttrInx).getNodeName();
                    // Action children are written as all their attributes, one key="value" line
                    // each, instead of a single value.
                    if (rscAttrNodeName.equals("Action")) {
                        Node actionNode = rscNode.getChildNodes().item(rscAttrInx);
                        printNodeAttribute(sbuff, actionNode);
                    } else {
                        Node rscAttrNode = rscNode.getChildNodes().item(rscAttrInx);
                        
                        String rscAttrNodeType = printNodeAttribute(rscAttrNode, "type");
                        // Only the pattern and page types emit a key; for any other type just the
                        // text value is written.
                        if ("pattern".equals(rscAttrNodeType)) {
                            sbuff.append(rscAttrNodeType+"=");
                        } else if ("page".equals(rscAttrNodeType)) {
                            sbuff.append(rscAttrNodeType+"=");
                        }
                        
                        // The text value is added only when the child's first node is a text node.
                        if (rscNode.getChildNodes().item(rscAttrInx)
                                .getChildNodes().item(0).getNodeType() == Node.TEXT_NODE) {
                            String rscAttrNodeVal = rscNode.getChildNodes()
                                .item(rscAttrInx).getChildNodes().item(0).getNodeValue();
                            
                            sbuff.append(rscAttrNodeVal+"\n");
                        }
                        
                    }
                }
            }
        } catch (ParserConfigurationException pce) {
            System.out.println(
                    "The underlying parser does not support the requested features.");
            // Each failure path empties the buffer and returns null, so callers never receive
            // partial INI text.
            sbuff.setLength(0);
            return null;
        } catch (FactoryConfigurationError fce) {
            System.out.println("Error occurred obtaining Document Builder Factory.");
            sbuff.setLength(0);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            sbuff.setLength(0);
            return null;
        }
        
        String returnXml = sbuff.toString();
        sbuff.setLength(0);
        
        return returnXml;
    }
    
    public static void main(String[] args) {
        try {
            BufferedReader re
                = new BufferedReader(new FileReader("./src/com/sg/ews/common/util/policy.xml"));
            String oneLine = null;
            StringBuffer xml = new StringBuffer();
            while ((oneLine = re.readLine()) != null) {
                xml.append(oneLine+"\n");
            }
            
            System.out.println(Xml2Ini.getIni(xml.toString()));
        } catch (Exception e) {
            System.out.println(e);
        }
    }
    
    /**
     * Returns the value of the first attribute named argAttrName, or null when none matches.
     */
    private static String printNodeAttribute(Node argNode, String argAttrName) {
        
        NamedNodeMap attrMap = argNode.getAttributes();
        
        for (int i=0; i<attrMap.getLength(); i++ ) {
            Node buff = attrMap.item(i);
            if (buff.getNodeName().equals(argAttrName)) {
                return buff.getNodeValue();
            }
        }
        
        return null;
    }
    
    /**
     * Appends every attribute of argNode as name="value" plus a newline, in the order the DOM's
     * attribute map yields them.
     */
    private static void printNodeAttribute(StringBuffer buff,
            Node argNode) {
        
        NamedNodeMap attrMap = argNode.getAttributes();
        
        for (int i=0; i<attrMap.getLength(); i++ ) {
            Node buff2 = attrMap.item(i);
            buff.append(buff2.getNodeName()+"=\""
                    +buff2.getNodeValue()+"\"\n");
        }
    }

}
