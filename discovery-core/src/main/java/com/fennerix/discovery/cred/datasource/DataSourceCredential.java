package com.fennerix.discovery.cred.datasource;

import com.fennerix.discovery.cred.Credential;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A named, reusable set of credential field values, which is applied to the credentials that
 * refer to it.
 */
public class DataSourceCredential {

	private final Long id;
	private final String name;
	private final String description;
	private final String credentialTypeId;
	private final List<DataSourceField> fields;

	public DataSourceCredential(Long id, String name, String description, String credentialTypeId,
			List<DataSourceField> fields) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.credentialTypeId = credentialTypeId;
		// Held as an ArrayList, which the XML serialization reads and writes on any JDK.
		this.fields = (fields == null) ? null : new ArrayList<>(fields);
	}

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getCredentialTypeId() {
		return credentialTypeId;
	}

	/**
	 * Returns this credential, with each hidden value (all stars, or a "*...*" marker from
	 * DataSourceUtil.adjustFields) replaced by the value of the same field in the given credential.
	 * A credential of another type gives nothing to reuse.
	 */
	public DataSourceCredential reuse(DataSourceCredential dataSourceCredential) {
		if (dataSourceCredential == null || dataSourceCredential.fields == null || fields == null
				|| !Objects.equals(credentialTypeId, dataSourceCredential.credentialTypeId)) {
			return this;
		}
		List<DataSourceField> reused = new ArrayList<>();
		for (DataSourceField field : fields) {
			DataSourceField previous = null;
			if (field.getValue() instanceof String && isHidden((String) field.getValue())) {
				for (DataSourceField f : dataSourceCredential.fields) {
					if (Objects.equals(f.getId(), field.getId())) {
						previous = f;
						break;
					}
				}
			}
			reused.add(previous != null ? previous : field);
		}
		return new DataSourceCredential(id, name, description, credentialTypeId, reused);
	}

	private static boolean isHidden(String value) {
		return Credential.isNullOrAllStars(value) || (value.startsWith("*") && value.endsWith("*"));
	}

	/**
	 * Checks this credential as a replacement of the given one: the credential type cannot change.
	 */
	public void validate(DataSourceCredential dataSourceCredential) throws DataSourceException {
		if (dataSourceCredential != null && !Objects.equals(credentialTypeId, dataSourceCredential.getCredentialTypeId())) {
			throw new DataSourceException("Data source credential " + id + " cannot change type from '"
					+ dataSourceCredential.getCredentialTypeId() + "' to '" + credentialTypeId + "'");
		}
	}

	/**
	 * Whether every field value can be set on a credential of the given credential's class.
	 */
	public boolean isValidFor(Credential credential) {
		if (credential == null) {
			return false;
		}
		try {
			DataSourceUtil.validateFields(credential.getClass(), fields);
			return true;
		} catch (DataSourceException e) {
			return false;
		}
	}

	/**
	 * Returns a copy of the credential, still linked to its connect info, with the field values
	 * set. The given credential is not changed.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Credential> T apply(T credential) throws DataSourceException {
		T applied = (T) credential.copy();
		applied.setConnectInfo(credential.getConnectInfo());
		if (fields != null) {
			applied.setFields(fields);
		}
		return applied;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "(" + id + ":" + name + ":" + credentialTypeId + ")";
	}
}
