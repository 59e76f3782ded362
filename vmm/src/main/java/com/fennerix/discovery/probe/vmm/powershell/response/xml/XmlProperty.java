/*
 * Reads one "Property" element into a name, a type and a value. The value is a list of the trimmed
 * texts of child Property elements when the Type names a generic List or ends in "[]"; otherwise
 * it is the element's own trimmed text. The constructor throws IllegalArgumentException when Name
 * or Type is missing or empty, and XmlObject catches this to skip the element. The getters convert
 * the stored value on demand, returning null instead of throwing when the value has the wrong
 * shape or cannot be parsed.
 */
package com.fennerix.discovery.probe.vmm.powershell.response.xml;

import com.fennerix.model.ModelUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@Deprecated
public class XmlProperty {
   private String name;
   private String type;
   /**
    * Holds either a trimmed String or an ArrayList of trimmed, non-empty Strings.
    */
   private Object value;
   /**
    * Fixed at construction from the Type attribute, and decides which getters can return a value.
    */
   private boolean isListProperty;

   public XmlProperty(DocumentBuilder builder, Node node)
         throws IllegalArgumentException {
      if (node.getAttributes() != null) {
         Node namedItem = node.getAttributes().getNamedItem("Name");
         name = (namedItem != null) ? namedItem.getNodeValue() : null;

         namedItem = node.getAttributes().getNamedItem("Type");
         type = (namedItem != null) ? namedItem.getNodeValue() : null;
      }

      // The name is checked before the type, so a node lacking both is reported as having no name.
      if ((name != null) && !name.isEmpty()) {
         if ((type != null) && !type.isEmpty()) {
            isListProperty = isListProperty(node);
            NodeList childNodes = node.getChildNodes();

            if (isListProperty) {
               value = new ArrayList<Object>();

               for (int i = 0; i < childNodes.getLength(); i++) {
                  Node child = childNodes.item(i);

                  if (ModelUtil.safeEquals(child.getNodeName(), "Property")) {
                     // Blank entries are dropped, so the list can be shorter than the number of
                     // child Property elements.
                     String listValue = (child.getTextContent() != null) ? child.getTextContent().trim() : null;

                     if ((listValue != null) && !listValue.isEmpty()) {
                        ((ArrayList<Object>) value).add(listValue);
                     }
                  }
               }
            } else {
               // getTextContent joins the text of all descendants, so nested element text becomes
               // part of the value. An element holding only whitespace gives "".
               value = (node.getTextContent() != null) ? node.getTextContent().trim() : null;
            }
         } else {
            throw new IllegalArgumentException("Node '" + name + "' has no type: " + node);
         }
      } else {
         throw new IllegalArgumentException("Node has no name: " + node);
      }
   }

   public String getName() { return name; }
   public String getType() { return type; }
   public Object getValue() { return value; }

   /**
    * Boolean.parseBoolean gives true only for "true" in any case, so every other string, including
    * "", gives false. A list value gives null.
    */
   public Boolean getValueAsBoolean() {
      try {
         if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
         } else {
            return null;
         }
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * For example, the text " 42 " was trimmed at construction and parses to 42, while "4.2" or a
    * list value gives null.
    */
   public Long getValueAsLong() {
      try {
         if (value instanceof Number) {
            return ((Number) value).longValue();
         } else if (value instanceof String) {
            return Long.parseLong((String) value);
         } else {
            return null;
         }
      } catch (Exception e) {
         return null;
      }
   }

   public String getValueAsString() {
      if (value != null) { return value.toString(); }
      return null;
   }

   /**
    * Entries that do not parse as long are dropped silently, so ["1","x","3"] gives [1, 3]. A
    * scalar value gives null.
    */
   public List<Long> getValueAsLongList() {
      if (value instanceof List<?>) {
         List<Long> retval = new ArrayList<Long>();

         for (Object obj : (List<?>) value) {
            try {
               retval.add(Long.parseLong(obj.toString()));
            } catch (Exception e) {
            }
         }

         return retval;
      } else {
         return null;
      }
   }

   /**
    * Returns a new list for a list value and null for a scalar value.
    */
   public List<String> getValueAsStringList() {
      if (value instanceof List<?>) {
         List<String> retval = new ArrayList<String>();

         for (Object obj : (List<?>) value) {
            retval.add(obj.toString());
         }

         return retval;
      } else {
         return null;
      }
   }

   public boolean isListProperty() {
      return isListProperty;
   }

   /**
    * For example, "System.Collections.Generic.List`1[System.String]" and "System.String[]" are
    * lists, but "System.Collections.Hashtable" is not. Only the suffix "[]" is accepted here,
    * where Property.isArrayType accepts any trailing "]". The constructor calls this only after it
    * has confirmed that the attribute map and Type are present.
    */
   private boolean isListProperty(Node node) {
      Node valueNode = node.getAttributes().getNamedItem("Type");

      if (valueNode != null && valueNode.getNodeValue() != null) {
         String valueString = valueNode.getNodeValue();

         if (valueString.startsWith("System.Collections.Generic.List")) {
            return true;
         } else {
            // Any array type is treated as a list as well
            if (valueString.endsWith("[]")) {
               return true;
            }
         }
      }

      return false;
   }

   @Override
   public String toString() {
      return "Prop: (" + type + ") " + name + " = " + value;
   }
}
