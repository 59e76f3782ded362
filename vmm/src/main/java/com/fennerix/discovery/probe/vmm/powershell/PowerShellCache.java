/*
 * Keeps command responses in a map keyed by command id and implements IPowerShell only as a
 * lookup. execute and getResponse return the stored response, or throw CacheMissException when the
 * id was never stored, and setResponse fills the map. All map access is synchronized on the map
 * itself. close and abort do nothing, and isAborted is always false.
 */
package com.fennerix.discovery.probe.vmm.powershell;

import com.fennerix.discovery.probe.vmm.powershell.command.AbstractCommand;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;

import java.util.HashMap;
import java.util.Map;

public class PowerShellCache implements IPowerShell {

	private int cacheVersion = 1;
	
	private Map<String, AbstractResponse> commandResponseMap = new HashMap<String, AbstractResponse>();

	@Override
	public void close() {
		// ignore, do nothing

	}

	@Override
	public void abort() {
		// ignore, do nothing
	}
	
	@Override
	public boolean isAborted() {
		return false;
	}

	@Override
	public AbstractResponse execute(AbstractCommand command)
			throws CacheMissException {

		synchronized (this.commandResponseMap) {
			// containsKey is used rather than a null check, so an id stored with a null response
			// counts as a hit and returns null.
			if (!this.commandResponseMap.containsKey(command.getId())) {
				throw new CacheMissException("No cache for command with id '"
						+ command.getId() + "'");
			}

			// command response was cached locally before -> return result
			return this.commandResponseMap.get(command.getId());
		}
	}

	public int getCacheVersion() {
		return this.cacheVersion;
	}
	
	@Override
	public AbstractResponse getResponse(String id) throws CacheMissException {
		synchronized (this.commandResponseMap) {
			if (!this.commandResponseMap.containsKey(id)) {
				throw new CacheMissException("No cache for command with id '"
						+ id + "'");
			}

			// command response was cached locally before -> return result
			return this.commandResponseMap.get(id);
		}
	}

	public void setResponse(String id, AbstractResponse response) {
		synchronized (this.commandResponseMap) {
			// cache command result for later use
			this.commandResponseMap.put(id, response);
		}
	}	
}
