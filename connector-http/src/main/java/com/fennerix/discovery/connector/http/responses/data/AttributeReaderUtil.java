package com.fennerix.discovery.connector.http.responses.data;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.ClassUtils;

/**
 * Utility class for reading the attributes from a REST response.
 * 
 * This class does reflective reads on the response POJOs to extract any component or
 * customs attributes that might be returned in the response. These attributes will come in
 * annotated with the @Expose annotation and may hold multiple values.
 * 
 */
public class AttributeReaderUtil {
    
    private static final Logger log = LoggerFactory.getLogger(AttributeReaderUtil.class);

    /**
     * Retrieves the map of attributes from the provided REST response POJO.
     * 
     * @param object The POJO to have its attributes read from.
     * @return The map of attributes from the provided POJO.
     * @throws ReflectiveOperationException If a reflective error occurs while reading a field from
     *         the POJO that cannot be handled gracefully.
     */
    public static Map<String, Object> getAttibutes(Object object) throws ReflectiveOperationException {
        // Each call starts with a fresh visited set. A ReflectiveOperationException reaches the
        // caller. Any other exception is logged and gives null, so callers must handle a null map.
        try {
            return getAttibutes(object, new HashSet<>());
        } catch (ReflectiveOperationException ex) {
            throw ex;
        } catch (Exception ex) {
            log.warn("Failed to parse the attributes from: " + object.getClass().getSimpleName(), ex);
            return null;
        }
    }
    
    /**
     * The visited set is a HashSet, so objects that are equal by equals count as already seen.
     * This also stops endless recursion on cyclic references.
     */
    private static Map<String, Object> getAttibutes(Object object, Set<Object> iterated)
            throws ReflectiveOperationException {
        Map<String, Object> attributes = new HashMap<>();

        if (iterated.contains(object)) {
            return Collections.emptyMap();
        } else {
            iterated.add(object);
            Iterable<Field> objectFields = new ArrayList<>();

            // For a list, each element's attributes are merged in. The list's own fields are not
            // read.
            if (object instanceof List) {
                List<?> values = (List<?>) object;
                for (Object val : values) {
                    attributes = putAll(attributes, getAttibutes(val, iterated));
                }

            } else {
                // Only fields declared directly on the class are read. Inherited fields are
                // skipped.
                objectFields = gatherFields(object.getClass());
            }

            for (Field field : objectFields) {

                String key = field.getName();
                Class<?> type = field.getType();
                Object val;
                // Allows private fields to be read. Access is reset right after the read.
                field.setAccessible(true);
                val = field.get(object);
                field.setAccessible(false);
    
                // Checks if field is annotated
                if (field.isAnnotationPresent(Expose.class) && val != null) {
    
                    // Checks if using custom tags
                    Expose exposedField = field.getAnnotation(Expose.class);
                    key = exposedField.tagName().isEmpty() ? key : exposedField.tagName();
    
                    // Strings and primitives or wrappers are added directly. Null values and blank
                    // strings are skipped. Zero and false are kept.
                    if (type == String.class || ClassUtils.isPrimitiveOrWrapper(type)) {
                        if (isNotNullOrEmpty(val)) {
                            attributes = putAll(attributes, Collections.singletonMap(key, val));
                        }
                    } else if (val instanceof List && !((List<?>) val).isEmpty()) {
    
                        // Recursive search for each valid value
                        // List is used for 'collect' props ie a list of 'nics' or 'storage groups'
                        List<?> elements = (List<?>) val;
                        for (Object element : elements) {
                            // Scalar elements all go under the field's key and merge into a list.
                            // Other elements are searched recursively and contribute their own
                            // keys.
                            if (element.getClass() == String.class
                                    || ClassUtils.isPrimitiveOrWrapper(element.getClass())) {
                                attributes = putAll(attributes, Collections.singletonMap(key, element));
                            } else {
                                attributes = putAll(attributes, getAttibutes(element, iterated));
                            }
                        }
                    } else if (val instanceof Map && !((Map<?, ?>) val).isEmpty()) {
    
                        // Recursive search for each valid value
                        // Map for nodes with multiple ids and their values
                        Map<?, ?> elements = (Map<?, ?>) val;
                        for (Object elementKey : elements.keySet()) {
                            // Only entries with scalar keys are taken, under the key's string
                            // form. A direct put is used here, so a repeated key replaces the
                            // earlier value instead of merging.
                            if (elementKey.getClass() == String.class
                                    || ClassUtils.isPrimitiveOrWrapper(elementKey.getClass())) {
                                Object elementVal = elements.get(elementKey);
                                if (elementVal != null) {
                                    attributes.put(elementKey.toString(), elementVal);
                                }
                            }
                        }
                    } else {
    
                        // Recursive search if annotated and has a subobject
                        if (key != null) {
                            // The attributes of a nested object are flattened into the same map.
                            // The field's own key is not used for them.
                            attributes = putAll(attributes, getAttibutes(val, iterated));
                        }
                    }
                }
            }
        }

        return attributes;
    }

    /**
     * Merges without losing values, and null values are skipped. For example, with "ip"->"a",
     * adding "b" gives ["a","b"], adding "a" again changes nothing, and adding "c" gives
     * ["a","b","c"]. An existing List value is appended to in place.
     */
    private static Map<String, Object> putAll(Map<String, Object> input, Map<String, Object> map) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() != null) {
                Object inputVal = input.get(entry.getKey());
                if (inputVal == null) {
                    input.put(entry.getKey(), entry.getValue());
                } else if (inputVal instanceof List) {
                    if (!((List<?>) inputVal).contains(entry.getValue())) {
                        ((List<Object>) inputVal).add(entry.getValue());
                    }
                } else if (!Objects.equals(inputVal, entry.getValue())) {
                    input.remove(entry.getKey());
                    // Stored as a mutable ArrayList so that later distinct values can be appended
                    // to it.
                    input.put(entry.getKey(), new ArrayList<>(Arrays.asList(inputVal, entry.getValue())));
                }
            }
        }
        return input;
    }
    
    // Collects the fields declared directly in the class into a list
    private static Iterable<Field> gatherFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        fields.addAll(Arrays.asList(type.getDeclaredFields()));
        return fields;
    }
    
    /**
     * Only null and whitespace-only strings count as empty. Any other object counts as present.
     */
    private static boolean isNotNullOrEmpty(Object val) {
        if (val == null) {
            return false;
        } else {
            if (val instanceof String) {
                if (((String) val).trim().isEmpty()) {
                    return false;
                }
            }
            
            return true;
        }
    }
}
