package com.fennerix.discovery.probe.vmm.powershell.command;

/**
 * Indicator that command should be non-interruptible by PowerShell host
 *
 */
public interface NonAbortableCommand {

}
