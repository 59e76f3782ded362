/*
 * Puts a PowerShellCache in front of another IPowerShell: execute and getResponse ask the cache
 * first and, on a CacheMissException, ask the wrapped shell and store its answer under the command
 * id. A repeated id is then answered from the cache without running again. close, abort and
 * isAborted pass straight to the wrapped shell.
 */
package com.fennerix.discovery.probe.vmm.powershell;

import com.fennerix.discovery.probe.vmm.powershell.command.AbstractCommand;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;

public class CachingPowerShell implements IPowerShell {

	private final IPowerShell shell;

	private final PowerShellCache cache;

	public CachingPowerShell(IPowerShell shell, PowerShellCache cache) {
		if (shell == null) {
			throw new RuntimeException("PowerShell cannot be null!");
		} else if (cache == null) {
			throw new RuntimeException("PowerShellCache cannot be null!");

		}

		this.shell = shell;
		this.cache = cache;

	}

	public void close() {
		this.shell.close();

	}

	public boolean isAborted() {
		return this.shell != null ? this.shell.isAborted() : true;
	}

	public void abort() {
		if (this.shell != null) {
			this.shell.abort();
		}

	}

	public AbstractResponse execute(AbstractCommand command) {
		try {
			return this.cache.execute(command);

		} catch (CacheMissException e) {
			AbstractResponse response =  this.shell.execute(command);
			// Whatever the shell returned is stored, null included, so a null answer is also
			// served from the cache afterwards.
			this.cache.setResponse(command.getId(), response);
			return response;
		}

	}

	public AbstractResponse getResponse(String id) {
		try {
			return this.cache.getResponse(id);

		} catch (CacheMissException e) {
			AbstractResponse response =  this.shell.getResponse(id);
			this.cache.setResponse(id, response);
			return response;
		}

	}

}
