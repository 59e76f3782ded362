package com.fennerix.discovery.probe.shell;

/**
 * ShellCache answers only from preset data and throws CacheMissException for anything not preset.
 * StoringShellCache fills such a cache from a live shell behind this same interface.
 */
public interface Shell {
    /**
     * @param commandName
     * @return full path name to the command, if it exists, else null
     */
    String hasCommand(String commandName);
    
    /**
     * If return value is non-null, command is known to exist, AND an example 
     * usage of the command did succeed. You should consider using the "help" 
     * argument if you just need to know that the binary exists. The return
     * value is the full path to the command binary.
     * @param command
     * @param arg Whitespace separated
     */
    String hasCommandAndArguments(String command, String arg);
    
    /**
     * @param fileName
     * @return true iff fileName can be found by stating fileName
     */
    boolean hasFile(String fileName);
    
    /**
     * Execute a command
     */
    CommandResult exec(String command);
    
    /**
     * Closes and cleans up the underlyling channels and streams
     */
    void close();
    
    /**
     * Factory support.
     * 
     * @return the exception tossed at any point in the shell's life, which the
     * factory should raise immediately (if set)
     */
    Exception getFatalException();
    
    /**
     * ShellCache always reports false here. StoringShellCache passes both calls through to its
     * backing shell.
     */
    boolean isAborted();
    void setAborted(boolean aborted);
    
    boolean isConnected();
}
