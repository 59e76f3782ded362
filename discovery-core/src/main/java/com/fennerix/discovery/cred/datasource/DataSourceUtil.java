/*
 * Static helpers that map data-source field values onto credential classes by reflection. Field
 * and method lookups walk a credential class and its Credential superclasses, and the results are
 * cached per class in two concurrent maps shared by all callers. validateFields builds a throwaway
 * credential, resolves each supplied id through @FieldInfo annotations on methods or fields,
 * converts the value with unwrapToValueType and sets it reflectively, so a bad value surfaces as a
 * DataSourceException. unwrapToValueType turns strings into keys, certificates, booleans or enums,
 * and swaps a masked placeholder for a cached value when one is given.
 */
package com.fennerix.discovery.cred.datasource;

import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.annotations.FieldInfo;
import com.fennerix.security.PEMUtil;
import com.fennerix.validation.password.ObfuscatedValue;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

public class DataSourceUtil {

	/**
	 * Per-class cache of field name to Field, filled lazily by getAllFields; nothing in this class
	 * removes entries.
	 */
	private static Map<Class<? extends Credential>, Map<String, Field>> credClassFields = new ConcurrentHashMap<>();
	/**
	 * Keyed by method name only, so overloads of one name collapse to a single entry.
	 */
	private static Map<Class<? extends Credential>, Map<String, Method>> credClassMethods = new ConcurrentHashMap<>();
	
	/**
	 * The check and the put are not atomic, so two threads may both build the map; the later put
	 * wins, and both maps hold the same entries. The returned map is the cached instance, so
	 * callers must not modify it.
	 */
	public static Map<String, Field> getAllFields(Class<? extends Credential> clazz){
		Map<String, Field> fields = credClassFields.get(clazz);
		if(fields == null) {
			fields = getAllFields(new HashMap<String, Field>(), clazz);
			credClassFields.put(clazz, fields);
		}
		return fields;
	}

	
	/**
	 * Validate the supplied values against the credential
	 * @param type the type of credential
	 * @param fields the supplied field values
	 * @throws DataSourceException if a value cannot be set on the credential
	 */
	public static void validateFields( Class<? extends Credential> type, List<DataSourceField> fields) throws DataSourceException {
		// Null or empty input returns without building a credential.
		if(fields != null && !fields.isEmpty()) {
			try {
				// Requires a public no-argument constructor; if there is none, the outer catch
				// wraps the failure.
				Constructor<? extends Credential> constructor = type.getConstructor();
				Credential cred = constructor.newInstance();
				// Keys are @FieldInfo ids, not Java field names.
				Map<String, DataSourceFieldInfo> fieldMap = getFieldInfoAnnotatedFields(type);
				for(DataSourceField field : fields) {
					DataSourceFieldInfo info = fieldMap.get(field.getId());
					// This is not a DataSourceException, so the outer catch wraps it under the
					// generic "Failed to validate" message.
					if(info == null) 
						throw new IllegalArgumentException("Field " + field.getId() + " does not exist for credential " + type.getSimpleName());
					
					//Try to set it
					try { 
						// No cache is passed, so masked placeholders are not replaced here; the
						// whole list is passed so that a KeyPair conversion can find the
						// passphrase field.
						Object value = unwrapToValueType(info.valueType, fields, null, field);
						Field f = null;
						// A non-blank fieldName overrides the id as the Java field name; for
						// example, id "user" with fieldName "username" sets the field username.
						if(!info.fieldName.isBlank()) {
							f = getField(type, info.fieldName);
						} else {
							f = getField(type, info.id);
						}
						// Lets set reach private or protected fields.
						f.setAccessible(true);
						f.set(cred, value);
					} catch ( Exception e ) {
						// Covers conversion failures as well as a type mismatch in set, such as a
						// String value for an int field.
						throw new DataSourceException("Failed to set field value for '" + field.getId() + "': " + e.getMessage(), e);
					}
				}
			} catch ( Exception e ) {
				// Rethrows a per-field exception unchanged so that its field-specific message is
				// not wrapped a second time.
				if(e instanceof DataSourceException) throw (DataSourceException)e;
				throw new DataSourceException("Failed to validate field values for '" + type.getSimpleName() + "'", e);
			}
		}
	}


	/**
	 * Get the field by name
	 * @param type the type of credential
	 * @param name the name of the field in the credential
	 * @return Field or null
	 */
	public static Field getField(Class<? extends Credential> type, final String name) {
		// Matches the Java field name only, across the cached hierarchy map; returns null when no
		// class up to Credential declares it.
		return getAllFields(type).get(name);
	}
	
	
	/**
	 * Methods are scanned first and fields second, so when a method and a field share an id, the
	 * field's descriptor replaces the method's. The map is rebuilt on every call and is not
	 * cached.
	 */
	public static Map<String, DataSourceFieldInfo> getFieldInfoAnnotatedFields( Class<? extends Credential> clazz){
		Map<String, DataSourceFieldInfo> fields = new HashMap<>();
		for(Method m : getAllMethods(clazz).values()) {
			FieldInfo info = m.getAnnotation(FieldInfo.class);
			if(info != null) {
				fields.put(info.id(), new DataSourceFieldInfo(m));
			}
		}
		for(Field field : getAllFields(clazz).values()) {
			FieldInfo anno = field.getAnnotation(FieldInfo.class);
			if(anno != null) {
				fields.put(anno.id(), new DataSourceFieldInfo(field));
			}
		}
		return fields;
	}
	
	
	/**
	 * Visits the given class first and then its superclasses, stopping at the first superclass
	 * that is not a Credential; static and private fields are included because getDeclaredFields
	 * returns all declared fields.
	 */
	private static Map<String, Field> getAllFields(Map<String, Field> list, Class<? extends Credential> customClass) {
		
		
		//Get all declared fields from the class
		
		for (Field field : customClass.getDeclaredFields()) {
			//Keep the subclass field when a superclass declares the same name
			if(!list.containsKey(field.getName())) list.put(field.getName(), field);
		}
		

		// Recurse up the hierarchy if needed
		if (Credential.class.isAssignableFrom(customClass.getSuperclass())) {
			// The raw cast is needed because getSuperclass returns Class<? super T>; the
			// isAssignableFrom check above makes it hold at runtime.
			getAllFields(list, (Class) customClass.getSuperclass());
		}
		return list;
	}
	
	
	
	/**
	 * Same lazy, non-atomic caching as getAllFields, but for methods keyed by name.
	 */
	public static Map<String, Method> getAllMethods(Class<? extends Credential> clazz){
		Map<String, Method> methods = credClassMethods.get(clazz);
		if(methods == null) {
			methods = getAllMethods(new HashMap<>(), clazz);
			credClassMethods.put(clazz, methods);
		}
		return methods;
	}
	
	
	private static Map<String, Method> getAllMethods(Map<String, Method> map, Class<? extends Credential> clazz){
		for(Method method : clazz.getDeclaredMethods()) {
			// Only the first method seen for a name is kept, so a subclass declaration hides a
			// superclass one, and among overloads in one class the first in getDeclaredMethods
			// order wins.
			if(!map.containsKey(method.getName())) map.put(method.getName(), method);
		}
		
		// Recurse up the hierarchy if needed
		if (Credential.class.isAssignableFrom(clazz.getSuperclass())) {
			getAllMethods(map, (Class) clazz.getSuperclass());
		}
		return map;
	}
	
	
	
	
	
	/**
	 * Sanitize the values in the fields
	 * @param fields the fields to sanitize
	 * @return a copy with key and certificate values hidden
	 */
	public static Map<DataSourceField,Integer> adjustFields( Map<DataSourceField,Integer> fields ){
		// The input map is left unchanged. A KeyPair becomes "*hidden:" plus the private key's
		// hashCode in hex and "*"; for example, hashCode 255 gives "*hidden:ff*". A PrivateKey or
		// Certificate becomes "*ff*". Any other value, and a KeyPair without a private key, passes
		// through as is, and each entry keeps its Integer.
		Map<DataSourceField,Integer> adjusted = new HashMap<>();
		for(Map.Entry<DataSourceField,Integer> entry : fields.entrySet()) {
			DataSourceField field = entry.getKey();
			Integer casePos = entry.getValue();
			Object value = field.getValue();
			if(value instanceof KeyPair) {
				KeyPair pair = (KeyPair) value;
				if(pair != null) {
					if(pair.getPrivate() != null)value = "*hidden:" + Integer.toHexString(pair.getPrivate().hashCode()) + "*";
				}
			} else if (field.getValue() instanceof PrivateKey) {
				value = "*" + Integer.toHexString(field.getValue().hashCode()) + "*";
			} else if (field.getValue() instanceof Certificate) {
				value = "*" + Integer.toHexString(field.getValue().hashCode()) + "*";
			}
			adjusted.put(new DataSourceField(field.getId(), value), casePos);
		}
		return adjusted;
	}
	
	
	
	
	/**
	 * Linear search by id; unlike getField(Class, String), it throws instead of returning null
	 * when nothing matches.
	 */
	private static DataSourceField getField(List<DataSourceField> fields, String id) throws DataSourceException {
		return fields.stream().filter(f -> Objects.equals(f.getId(), id)).findFirst().orElseThrow(()-> new DataSourceException("Field with ID " + id + " not found"));
	}
	
	
	

	
	/**
	 * A null key gives null. A key that starts and ends with "*", such as the "*hidden:ff*" that
	 * adjustFields produces, yields a KeyPair with both halves null so that callers can fall back
	 * to a cached value. Otherwise the PEM text is parsed, with a null passphrase treated as
	 * empty.
	 */
	public static KeyPair stringsToKeyPair( String key, String passphrase) throws DataSourceException {
		if(key != null) {
			if(key.startsWith("*") && key.endsWith("*")) {
				//Hidden field, yield an empty key pair
				return new KeyPair(null, null);
			}
			try {
				return PEMUtil.parseKeyPair(key, passphrase != null ? passphrase : "");
			} catch (IOException e) {
				throw new DataSourceException("Failed to process private key", e);
			}
		}
		return null;
	}
	
	/**
	 * Accepts only a Certificate; any other parsed type is rejected with its simple class name in
	 * the message.
	 */
	public static Certificate stringToCertificate( String certificate ) throws DataSourceException {
		Object obj;
		try {
			obj = PEMUtil.read(new StringReader(certificate));
		} catch (CertificateException e) {
			throw new DataSourceException("Invalid certificate", e);
		} catch (IOException e) {
			throw new DataSourceException("Failed to parse certificate", e);
		}
		if(obj instanceof Certificate) {
			return (Certificate)obj;
		} else {
			throw new DataSourceException("Expected certificate, got type: " + obj.getClass().getSimpleName());
		}
	}
	
	/**
	 * Accepts either a bare private key or a key pair in the PEM text and returns the private
	 * part; null input gives null.
	 */
	public static PrivateKey stringToPrivateKey( String key ) throws DataSourceException {
		if(key != null) {
			Object obj;
			try {
				obj = PEMUtil.read(new StringReader(key));
			} catch (CertificateException e) {
				throw new DataSourceException("Invalid private key", e);
			} catch (IOException e) {
				throw new DataSourceException("Failed to parse private key", e);
			}
			if(obj instanceof PrivateKey) {
				return (PrivateKey)obj;
			} else if(obj instanceof KeyPair) {
				return ((KeyPair)obj).getPrivate();
			} else {
				throw new DataSourceException("Expected private key, got type: " + obj.getClass().getSimpleName());
			}
		} else {
			return null;
		}
	}
		
	
	/**
	 * Only String values are converted; any other value, or a String for a type not handled below,
	 * is returned unchanged. For String, PrivateKey and Certificate targets, a masked value
	 * becomes the cached instance's value for the same id. Without a cache entry it stays the
	 * masked string, and a KeyPair target gets an empty pair.
	 */
	public static Object unwrapToValueType(Class<?> valueType, 
			List<DataSourceField> fields, 
			Map<String, DataSourceFieldInstance> cachedFields,
			DataSourceField field ) throws DataSourceException {
		Object value = field.getValue();
		
		if(value instanceof String) {
			if(valueType.equals(String.class)) {
				ObfuscatedValue v = new ObfuscatedValue((String)value);
				if(v.isAllStars()) {
					DataSourceFieldInstance instance = cachedFields != null ? cachedFields.get(field.getId()) : null;
					if(instance != null) value = (String)instance.getValue();
				}
			} else if(valueType.equals(KeyPair.class)) {
				//The passphrase
				DataSourceField pass = getField(fields, "passphrase");
				if(pass == null) throw new DataSourceException("Field passphrase not found when converting to KeyPair");
				String passphrase = (String)pass.getValue();
				// A masked passphrase is replaced by the cached one so that the stored passphrase
				// is used to parse the key.
				if(new ObfuscatedValue(passphrase).isAllStars()) {
					DataSourceFieldInstance instance = cachedFields != null ? cachedFields.get(pass.getId()) : null;
					if(instance != null)passphrase = (String)instance.getValue(); 
				}
				KeyPair keyPair = stringsToKeyPair((String)value, passphrase);
				// && binds tighter than ||, so this reads as a null pair, or a pair with both
				// halves null, as produced for a masked key; either case falls back to the cached
				// KeyPair.
				if(keyPair == null || keyPair.getPrivate() == null && keyPair.getPublic() == null) {
					DataSourceFieldInstance instance = cachedFields != null ? cachedFields.get(field.getId()) : null;
					if(instance != null) keyPair = (KeyPair)instance.getValue();
				}
				value = keyPair;
			} else if(valueType.equals(PrivateKey.class)) {
				ObfuscatedValue v = new ObfuscatedValue((String)value);
				if(v.isAllStars()) {
					DataSourceFieldInstance instance = cachedFields != null ? cachedFields.get(field.getId()) : null;
					if(instance != null) value = (PrivateKey)instance.getValue();
				} else {
					value = stringToPrivateKey((String)value); 
				}
			} else if(valueType.equals(Certificate.class)) {
				ObfuscatedValue v = new ObfuscatedValue((String)value);
				if(v.isAllStars()) {
					DataSourceFieldInstance instance = cachedFields != null ? cachedFields.get(field.getId()) : null;
					if(instance != null) value = (Certificate)instance.getValue();
				} else {
					value = stringToCertificate((String)value);
				}
			} else if(valueType.equals(Boolean.class)) {
				// Any string other than "true" in any case gives false, so this branch never
				// throws.
				value = Boolean.valueOf((String)value);
			} else if(Enum.class.isAssignableFrom(valueType)) {
				// The raw Class lets Enum.valueOf take a type known only at runtime; the name must
				// match a constant exactly, case included.
				Class enumType = valueType;
				try {
					value = Enum.valueOf(enumType, (String)value);
				} catch ( Exception e ) {
					throw new DataSourceException("Failed to parse '" + value + "' as enum of type " + enumType, e);
				}
			}
		}
		return value;
	}
}
