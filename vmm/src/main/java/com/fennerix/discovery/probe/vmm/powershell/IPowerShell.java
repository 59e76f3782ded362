/*
 * Common contract for a shell that runs commands, returns their responses by command id and
 * carries an abort flag.
 */
package com.fennerix.discovery.probe.vmm.powershell;

import com.fennerix.discovery.probe.vmm.powershell.command.AbstractCommand;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;

public interface IPowerShell {

	public void close();

	public abstract AbstractResponse execute(AbstractCommand command);

	public abstract AbstractResponse getResponse(String id);

	public abstract void abort();

	public abstract boolean isAborted();

}
