/*
 * Builds the command that runs Get-SCVMMServer against localhost; its process step takes no action
 * on the response.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.discovery.probe.vmm.ProbeVMM;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;

public class Get_SCVMMServer extends AbstractXmlOutputCommand {

	public  Get_SCVMMServer(ProbeVMM.ProgressHandler progressHandler, int pingTimeout){
		super("Get-SCVMMServer -computername localhost",
			  progressHandler,
			  pingTimeout);			
	}
	
	@Override
	public void process(IPowerShell powerShell, AbstractResponse response, TranslateContext context, AbstractCommand command) {
	}
}
