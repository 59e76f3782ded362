/*
 * Parses a PowerShell XML response into XmlObject instances grouped by their Type attribute, and
 * is marked deprecated. It works like ParsedXMLResponse but without a translation context, without
 * a pending check and without a retry. The whole text is encoded to ISO-8859-1 bytes and parsed in
 * a single attempt, with that encoding declared on the InputSource. Only "Object" children of a
 * root "Objects" element are kept. Any exception is logged and leaves the map empty or partly
 * filled.
 */
package com.fennerix.discovery.probe.vmm.powershell.response.xml;

import com.fennerix.discovery.probe.vmm.powershell.response.XMLResponse;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

@Deprecated
public class ParsedResponse {
   /**
    * Shared by every instance and configured once by the static block below.
    */
   private static DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

   // Keep external entities and DTDs out of parsing
   static {
      try {
         builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         builderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException e) {
         Logger.getLogger(ParsedResponse.class).warn("Failed to disable external entities", e);
      }
   }

   /**
    * Keyed by object type, with document order kept within each type. A missing type collects
    * under the null key.
    */
   private Map<String, List<XmlObject>> objectMap = new HashMap<String, List<XmlObject>>();

   public ParsedResponse(XMLResponse response) {
      objectMap = new HashMap<String, List<XmlObject>>();

      try {
         if (response != null) {
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // String.getBytes replaces characters that ISO-8859-1 cannot hold, so such characters
            // reach the parser as '?'.
            ByteArrayInputStream bais = new ByteArrayInputStream(response.getLinesAsString().getBytes("ISO-8859-1"));
            InputSource source = new InputSource(bais);
            source.setEncoding("ISO-8859-1");
            // A parse error here is not retried and goes straight to the catch below.
            Document doc = builder.parse(source);
            Node objects = null;

            // The root must be the document's first child and be named "Objects", otherwise no
            // objects are read.
            if (doc != null
                  && (objects = doc.getFirstChild()) != null
                  && objects.getNodeName().equals("Objects")
                  && objects.getChildNodes() != null) {

               for (int i = 0; i < objects.getChildNodes().getLength(); i++) {
                  Node object = objects.getChildNodes().item(i);

                  if (object.getNodeName().equals("Object")) {
                     // XmlObject throws only for nodes not named "Object", which the check above
                     // already excludes.
                     XmlObject obj = new XmlObject(builder, object);

                     if (obj != null) {
                        List<XmlObject> objects2 = objectMap.get(obj.getType());

                        if (objects2 == null) {
                           objects2 = new ArrayList<XmlObject>();
                           objectMap.put(obj.getType(), objects2);
                        }

                        objects2.add(obj);
                     }
                  }
               }
            }
         }
      } catch (Exception e) {
         Logger.getLogger(getClass()).error("Object parsing failed", e);
      }
   }

   /**
    * Returns a new list of every object. Order across types follows HashMap iteration, not the
    * document.
    */
   public List<XmlObject> getAllObjcets() {
      List<XmlObject> retval = new ArrayList<XmlObject>();

      for (List<XmlObject> subList : objectMap.values()) {
         if (subList != null) {
            retval.addAll(subList);
         }
      }

      return retval;
   }

   /**
    * Returns the internal map itself, not a copy.
    */
   public Map<String, List<XmlObject>> getObjectMap() {
      return objectMap;
   }

   /**
    * An unknown type gets a new empty list, and a known type gets the stored list itself.
    */
   public List<XmlObject> getObjectsOfType(String typeName) {
      List<XmlObject> retval = objectMap.get(typeName);

      if (retval == null) {
         retval = new ArrayList<XmlObject>();
      }

      return retval;
   }
}
