package com.fennerix.discovery.probe.custom.sql;

import com.fennerix.discovery.AbstractProbe;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.cred.CustomSQLCredential;
import com.fennerix.discovery.probe.custom.table.TableCustomCache;

import java.util.HashMap;
import java.util.Map;

public class CacheCustomSQL extends TableCustomCache {

	/**
	 * Credential to which this cache refers.
	 */
	private CustomSQLCredential credential;
	private Map<String, Object> optionDefValues;

	/**
	 * Gets the credential to which this cache refers.
	 * 
	 * @return credential to which this cache refers.
	 */
	public CustomSQLCredential getCredential() {
		return credential;
	}

	public Map<String, Object> getOptionDefValues() {
		return optionDefValues;
	}

	/**
	 * Sets the credential to which this cache refers.
	 * 
	 * @param probe
	 * @param credential
	 */
	public void setCredential(AbstractProbe probe,
			CustomSQLCredential credential) {
		// Login details are cleared on the result of copy() before it is kept, so the cached
		// credential never holds username, password or connect info.
		this.credential = credential.copy();
		this.credential.setUsername(null);
		this.credential.setPassword(null);
		this.credential.setConnectInfo(null);
		// Get optionDefs values that we are interested to store in cache (for
		// targets cases)
		optionDefValues = new HashMap<String, Object>();
		// The option is read from the credential as passed in, not the stripped copy. Only
		// SOFT_REMOVE_IT_SERVICES is kept, keyed by its definition id, for later target runs.
		Option option = probe.getOption(credential,
				OptionDef.SOFT_REMOVE_IT_SERVICES);
		optionDefValues.put(option.getDefinition().getId(), option.getValue());
	}
}
