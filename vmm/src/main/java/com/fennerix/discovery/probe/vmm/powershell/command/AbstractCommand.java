/*
 * Base class for a command sent to a PowerShell session, holding the script text, an XML
 * serialization depth (default 2) and optional progress and attribute handlers. runCommand hands
 * the command to IPowerShell.execute, keeps the response, and only when it is not an ErrorResponse
 * calls the subclass's process and then runs each chained command with this command as parent. The
 * chained list is read after process returns, so process may add follow-up commands to this same
 * command. Equality and hashing use the concrete class and the script text only.
 */
package com.fennerix.discovery.probe.vmm.powershell.command;

import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.probe.vmm.ProbeVMM;
import com.fennerix.discovery.probe.vmm.TranslateContext;
import com.fennerix.discovery.probe.vmm.powershell.IPowerShell;
import com.fennerix.discovery.probe.vmm.powershell.response.AbstractResponse;
import com.fennerix.discovery.probe.vmm.powershell.response.ErrorResponse;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractCommand {
	private String command;
	private List<AbstractCommand> chainedCommands;
	/**
	 * Stays 2 unless a constructor receives a non-null depth.
	 */
	private Integer xmlDepth = 2;
	private AbstractResponse response;
	/**
	 * Value passed to the progress handler when updateProgress is called; it is fixed at
	 * construction.
	 */
	protected transient int doneProgress;
	protected transient ProbeVMM.ProgressHandler progressHandler;
	protected transient ProbeAttributeHandler paHandler;
	

	public AbstractCommand(String command, Integer xmlDepth) {
		this.command = command;
		if (xmlDepth != null) {
			this.xmlDepth = xmlDepth;
		}
	}
	
	public AbstractCommand(String command, Integer xmlDepth, ProbeVMM.ProgressHandler handler, int doneProgress, ProbeAttributeHandler paHandler) {
		this.command = command;
		if (xmlDepth != null) {
			this.xmlDepth = xmlDepth;
		}
		this.progressHandler = handler;
		this.doneProgress = doneProgress;
		this.paHandler = paHandler;
	}
	
	public AbstractCommand(String command, Integer xmlDepth, ProbeVMM.ProgressHandler handler, int doneProgress) {
		this.command = command;
		if (xmlDepth != null) {
			this.xmlDepth = xmlDepth;
		}
		this.progressHandler = handler;
		this.doneProgress = doneProgress;
	}
	
	/**
	 * Does nothing when no handler was supplied, so commands built without one can still call it.
	 */
	public void updateProgress() {
		if (this.progressHandler != null) {
			this.progressHandler.progress(this.doneProgress);
		}
	}
	
	/**
	 * Creates the list on first use; the same command may be added more than once and will then
	 * run more than once.
	 */
	public void addChainedCommand(AbstractCommand command) {
		if (this.chainedCommands == null) {
			this.chainedCommands = new ArrayList<AbstractCommand>();
		}
		this.chainedCommands.add(command);
	}

	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
        if (this.getClass().equals(other.getClass())) {
            AbstractCommand command = (AbstractCommand) other;
            return this.command.equals(command.command);
        }
        return false;
    }

	/**
	 * Returns null, not an empty list, until a chained command has been added.
	 */
	public List<AbstractCommand> getChainedCommands() {
		return this.chainedCommands;
	}

	public String getCommand() {
		return command;
	}

	/**
	 * Joins the simple class name and the script's hash code, for example "EnumLookup" followed by
	 * an integer that may carry a minus sign; two commands with equal scripts and class get the
	 * same id.
	 */
	public String getId() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.getClass().getSimpleName()).append(this.command.hashCode());
		return builder.toString();
	}

	public ProbeVMM.ProgressHandler getProgressHandler() {
		return this.progressHandler;
	}
	
	/**
	 * Returns the PS session variable this command requires, or null if none.
	 */
	public String getPsSessionVar() {
		return null;
	}

	public AbstractResponse getResponse() {
		return this.response;
	}

	public Integer getXmlDepth() {
		return this.xmlDepth;
	}

	@Override
	public int hashCode() {
        // Multiplies the class hash by the script hash, using 1 when there is no script, which
        // keeps it consistent with equals comparing class and script.
        int hash = this.getClass().hashCode();
        int prime = (this.command != null) ? this.command.hashCode() : 1;
        return hash * prime;
	}
	
	/**
	 * Returns true if the command should be executed locally on the probe instead
	 * of being executed by PowerShell.
	 */
	public boolean isLocalCommand() {
		return false;
	}

	public abstract void process(IPowerShell shell, AbstractResponse result, TranslateContext context, AbstractCommand parentCommand);

    public AbstractResponse runCommand(IPowerShell shell, TranslateContext context) {
        return this.runCommand(shell, context, null);
    }
    
    /**
     * Stores the shell's response before processing, so getResponse returns it even for an
     * ErrorResponse, in which case the command returns without processing.
     */
    public AbstractResponse runCommand(IPowerShell shell, TranslateContext context, AbstractCommand parentCommand) {
        this.response = shell.execute(this);
        // On an error response, neither this command nor its chained commands are processed.
        if (!(this.response instanceof ErrorResponse)) {
            this.process(shell, this.response, context, parentCommand);

            if (this.chainedCommands != null) {
                // Chained commands run in insertion order after this command's own processing,
                // each receiving this command as parentCommand; their own chains run recursively
                // before the next sibling starts.
                for (AbstractCommand command : this.chainedCommands) {
                    command.runCommand(shell, context, this);
                }
            }
        }
        return this.response;
    }

    protected void setChainedCommands(List<AbstractCommand> chainedCommands) {
        this.chainedCommands = chainedCommands;
    }

    protected void setCommand(String command) {
        this.command = command;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append(this.getClass().getSimpleName());
        builder.append(": '");
        builder.append(this.command);
        builder.append("'");
        if (this.chainedCommands != null) {
            builder.append(" (Chained: ");
            builder.append(this.chainedCommands);
            builder.append(")");
        }
        return builder.toString();
	}

	/**
	 * Defaults to true; subclasses may override it.
	 */
	public boolean waitForResponse() {
		return true;
	}
	
	/**
	 * The timeout in milliseconds that the PowerShell process needs to complete the command.
	 * A command should override this if it is expected to take an exceptionally longer
	 * time to complete. Returning NULL indicates that the default timeout value should be used.
	 */
	public Long getTimeOutMs() {
		return null;
	}
	
}
