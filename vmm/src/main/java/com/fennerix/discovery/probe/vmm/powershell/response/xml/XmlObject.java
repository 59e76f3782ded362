/*
 * Holds one "Object" element from a PowerShell XML response. It keeps the element's Type, all its
 * attributes and its named child Property elements as XmlProperty values, plus a ManagedElement
 * that a caller may attach later. Properties are keyed by lower-cased name, so every lookup
 * through getProperty and the typed getters ignores case. Each typed getter returns null for a
 * missing property and otherwise leaves the conversion to XmlProperty.
 */
package com.fennerix.discovery.probe.vmm.powershell.response.xml;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.model.ModelUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Deprecated
public class XmlObject {
   private String type;
   /**
    * Unlike Property, this map also keeps the Type attribute alongside the others.
    */
   private Map<String, String> attributes = new HashMap<String, String>();
   /**
    * Keyed by lower-cased property name and kept in document order. A later property whose name
    * differs only in case replaces the earlier value but keeps the earlier position.
    */
   private Map<String, XmlProperty> properties = new LinkedHashMap<String, XmlProperty>();
   /**
    * Stays null until setManagedElement is called, since the constructor never sets it.
    */
   private ManagedElement managedElement;

   public XmlObject(DocumentBuilder builder, Node node) {
      // Fails fast on any node not named "Object", so nested Property nodes cannot be built as
      // objects.
      if (!ModelUtil.safeEquals(node.getNodeName(), "Object")) { throw new IllegalArgumentException("Cannot create " + this.getClass().getSimpleName() + " from node '" + node.getNodeName() + "'"); }

      if (node.getAttributes() != null) {
         Node namedItem = node.getAttributes().getNamedItem("Type");

         if (namedItem != null) {
            type = namedItem.getNodeValue();
         }

         for (int i = 0; i < node.getAttributes().getLength(); i++) {
            Node attributeNode = node.getAttributes().item(i);

            attributes.put(attributeNode.getNodeName(), attributeNode.getNodeValue());
         }
      }

      NodeList childNodes = node.getChildNodes();

      // Children other than Property elements, such as whitespace text, are skipped.
      for (int i = 0; i < childNodes.getLength(); i++) {
         Node child = childNodes.item(i);

         if (ModelUtil.safeEquals(child.getNodeName(), "Property")) {
            try {
               // XmlProperty throws when Name or Type is missing or empty. That element is logged
               // and skipped, so the remaining properties still load.
               XmlProperty property = new XmlProperty(builder, child);
               properties.put(property.getName().toLowerCase(), property);
            } catch (IllegalArgumentException e) {
               Logger.getLogger(getClass()).warn("Failed to parse property", e);
            }
         }
      }
   }

   public ManagedElement getManagedElement() {
      return managedElement;
   }

   /**
    * A null name returns null rather than throwing. Other names are lower-cased to match the keys.
    */
   public XmlProperty getProperty(String name) {
      if (name == null) { return null; }
      return properties.get(name.toLowerCase());
   }

   /**
    * Returns a copy of the keys, so callers get lower-cased names and changing the set does not
    * touch this object.
    */
   public Set<String> getPropertyNames() {
      HashSet<String> retval = new HashSet<String>();
      retval.addAll(properties.keySet());
      return retval;
   }

   public String getPropertyType(String name) {
      XmlProperty property = getProperty(name);

      if (property != null) {
         return property.getType();
      }

      return null;
   }

   public Boolean getPropertyValueAsBoolean(String name) {
      XmlProperty property = getProperty(name);

      if (property != null) {
         return property.getValueAsBoolean();
      }

      return null;
   }

   public Long getPropertyValueAsLong(String name) {
      XmlProperty property = getProperty(name);

      if (property != null) {
         return property.getValueAsLong();
      }

      return null;
   }

   public String getPropertyValueAsString(String name) {
      XmlProperty property = getProperty(name);

      if (property != null) {
         return property.getValueAsString();
      }

      return null;
   }

   public List<String> getPropertyValueAsStringList(String name) {
      XmlProperty property = getProperty(name);

      if (property != null) {
         return property.getValueAsStringList();
      }

      return null;
   }

   /**
    * Null when the element had no Type attribute.
    */
   public String getType() { return type; }

   public void setManagedElement(ManagedElement managedElement) {
      this.managedElement = managedElement;
   }

   @Override
   public String toString() {
      // Prints the type and attributes, then one indented line per property in document order.
      String retval = "Obj: (" + type + ") " + attributes;

      if ((properties != null) && !properties.isEmpty()) {
         retval += "\n";

         for (XmlProperty prop : properties.values()) {
            retval += "  " + prop.toString() + "\n";
         }
      }

      return retval;
   }
}
