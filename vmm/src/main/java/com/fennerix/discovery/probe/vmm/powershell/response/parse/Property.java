/*
 * Base type for one node of PowerShell object XML. It holds the node's Name and Type attributes
 * plus all its other attributes, and supplies the static tests that choose which subtype
 * represents a node. nodeToObject runs these tests in a fixed order (nullable, map, list,
 * hashtable, enum, primitive) and falls back to PSObject, so the first test that passes decides.
 * The collection tests read the Type attribute string. hasProperties and hasValue look at child
 * Property elements and trimmed text. Subclasses must supply prettyPrint.
 */
package com.fennerix.discovery.probe.vmm.powershell.response.parse;

import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.model.ModelUtil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class Property {
   /**
    * Returns null both when the node has no attribute map, as with text nodes, and when the
    * attribute is absent, so callers cannot tell the two cases apart.
    */
   protected static String getNodeAttributeValue(Node node, String attributeName) { 
      if (node.getAttributes() == null) { return null; }
      Node namedItem = node.getAttributes().getNamedItem(attributeName);

      if (namedItem != null) {
         return namedItem.getNodeValue();
      } else {
         return null;
      }
   }

   protected static String getNodeName(Node node) {
      return getNodeAttributeValue(node, "Name");
   }

   protected static String getNodeType(Node node) {  
      return getNodeAttributeValue(node, "Type"); 
   }

   /**
    * A Property child without a Name attribute does not count, so a node whose only children are
    * unnamed Property elements reports no properties.
    */
   protected static boolean hasProperties(Node node) {
      NodeList childNodes = node.getChildNodes();
      
      // Look for at least one property that has an actual name value
      for (int i = 0; i < childNodes.getLength(); i++) {
         if (ModelUtil.safeEquals(childNodes.item(i).getNodeName(), "Property")) {
            if (getNodeName(childNodes.item(i)) != null) {
               return true;
            }
         }
      }
      
      return false;
   }

   /**
    * getTextContent joins the text of all descendants, and text made only of whitespace counts as
    * no value.
    */
   protected static boolean hasValue(Node node) {
      if (node == null) { return false; }
      String value = (node.getTextContent() != null) ? node.getTextContent().trim() : null;

      if ((value == null) || value.isEmpty()) {
         return false;
      }
      else {
         return true;
      }
   }

   /**
    * For example, "System.Collections.Generic.List`1[System.String]" matches the prefix, and
    * "System.String[]" matches the fallback because it ends in "]" and is not a map. A type that
    * isMapType accepts is never reported as an array.
    */
   protected static boolean isArrayType(Node node) {
      String type = getNodeType(node);

      if (type != null) {
         if (type.startsWith("System.Collections.Generic.List`1[")) {
            return true;
         } else {
            if ((!isMapType(node))
                  && type.trim().endsWith("]")) { // Any other bracketed non-map type is treated as a list
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Only the first Property child is checked: the node counts as an enum exactly when that child
    * is named "value__".
    */
   protected static boolean isEnumType(Node node) {
      if (node == null) { return false; }
      if (isArrayType(node) || isMapType(node)) { return false; } // Arrays and maps are never enums
      NodeList childNodes = node.getChildNodes();

      for (int i = 0; i < childNodes.getLength(); i++) {
         if (ModelUtil.safeEquals(childNodes.item(i).getNodeName(), "Property")) {
           return (ModelUtil.safeEquals(getNodeName(childNodes.item(i)), "value__"));
         }
      }

      return false;
   }

   protected static boolean isHashtableType(Node node) {
      return Objects.equals(getNodeType(node), "System.Collections.Hashtable");
   }

   /**
    * For example, "System.Collections.Generic.Dictionary`2[System.String,System.Int32]" matches by
    * prefix. The fallback needs the type to end in "]]" and contain no "[[" anywhere, so "X[[A]]"
    * fails it while "X[A[B]]" passes.
    */
   protected static boolean isMapType(Node node) {
      String type = getNodeType(node);

      if (type != null) {
         if (type.startsWith("System.Collections.Generic.Dictionary`2[")) {
            return true;
         } else {
            if ((!type.contains("[["))
                  && type.trim().endsWith("]]")) { // Any other type ending in "]]" without "[[" is treated as a map
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Matched by prefix, so any "System.Nullable`1[...]" type counts.
    */
   protected static boolean isNullable(Node node) {
      if (node == null) { return false; }
      String type = getNodeType(node);
      
      if((type != null) && type.startsWith("System.Nullable")) {
         return true;
      }
      
      return false;
   }

   /**
    * String, Boolean and every type starting "System.UInt" count as primitive by name alone, even
    * with empty text. Other types need non-blank text and no named Property children. Nullable
    * nodes are rejected first.
    */
   protected static boolean isPrimitiveType(Node node) {
      if (isNullable(node)) { return false; }
      if (node == null) { return false; }
      String type = getNodeType(node);

      if ((type != null) && type.equals("System.String")) {
         return true;
      } else {
         if ((type != null) && type.equals("System.Boolean")) {
            return true;
         } else {
            if ((type != null) && type.startsWith("System.UInt")) {
               return true;
            } else {
               if ((!hasProperties(node)) && hasValue(node)) {
                  return true;
               } else {
                  return false;
               }
            }
         }
      }
   }

   /**
    * A nullable node yields null instead of an object, so every caller must allow for a null
    * result. Because the tests run in sequence, a Hashtable node is never examined by the enum or
    * primitive tests.
    */
   protected static Property nodeToObject(IPowerShell powerShell, TranslateContext translationContext,
         DocumentBuilder builder, Node node) {
      if (isNullable(node)) { 
         return null; 
      }
      
      if (isMapType(node)) {
         return new PSObjectMap(powerShell, translationContext, builder, node);
      } else if (isArrayType(node)) {
         return new PSObjectArray(powerShell, translationContext, builder, node);
      } else if (isHashtableType(node)) {
         return new PSObjectHashtable(powerShell, translationContext, builder, node);
      } else if (isEnumType(node)) {
         return new PSEnum(powerShell, translationContext, builder, node);
      } else if (isPrimitiveType(node)) {
         return new PSPrimitive(powerShell, translationContext, builder, node);
      } else {
         return new PSObject(powerShell, translationContext, builder, node);
      }
   }

   private String name;
   private String type;
   /**
    * Insertion-ordered, so the remaining attributes keep their document order.
    */
   private Map<String, String> attributes = new LinkedHashMap<String, String>();

   public Property(IPowerShell powerShell, TranslateContext translationContext,
         DocumentBuilder builder, Node node) {
      // A node without an attribute map leaves name and type null and the attribute map empty.
      if (node.getAttributes() != null) {
         type = getNodeType(node);
         name = getNodeName(node);

         // Keep all attributes except Type and Name
         for (int i = 0; i < node.getAttributes().getLength(); i++) {
            Node attributeNode = node.getAttributes().item(i);

            if (!"Type".equals(attributeNode.getNodeName())
                  && !"Name".equals(attributeNode.getNodeName())) {
               attributes.put(attributeNode.getNodeName(), attributeNode.getNodeValue());
            }
         }
      }
   }

   public String getName() { return name; }
   public String getType() { return type; }

   protected abstract void prettyPrint(String offset);
}
