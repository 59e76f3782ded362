package com.fennerix.discovery.probe.shell;

/**
 * Like {@link ShellCache}, but backed by a real {@link Shell}. Cache misses are
 * answered by the backing shell and the results are stored in the
 * {@link ShellCache}.
 */
public class StoringShellCache implements Shell {

    /**
     * backing answers only cache misses. cache keeps every answer, including null paths.
     */
    private Shell backing;
    private ShellCache cache;

    public StoringShellCache(Shell backing, ShellCache cache) {
        this.backing = backing;
        this.cache = cache;
    }
    
    public ShellCache getCache() {
        return cache;
    }
    
    /**
     * With populateCache set, backing is always asked and its answer overwrites any cached entry.
     * Otherwise this is the usual cache-first lookup.
     */
    public String hasCommand(String cmd, boolean populateCache) {
        if (!populateCache) {
            return hasCommand(cmd);
        }
        
        // Hit real shell
        String realCmd = backing.hasCommand(cmd);
        
        // Notice the race condition here, where multiple threads call this
        // for the same command, last caller wins
        cache.addCommand(cmd, realCmd);
        
        return realCmd;
    }

    @Override
    public String hasCommand(String cmd) {
        // Try cache first
        String localCmd = null;
        
        try {
            // A cached null path is a hit, so a command already known to be missing is not asked
            // of backing again.
            localCmd = cache.hasCommand(cmd);
        } catch (CacheMissException cme) {
            // Hit real shell
            String realCmd = backing.hasCommand(cmd);
            
            // Notice the race condition here, where multiple threads call this
            // for the same command, last caller wins
            cache.addCommand(cmd, realCmd);
            
            return realCmd;
        }

        return localCmd;
    }
    
    @Override
    public String hasCommandAndArguments(String commandName, String arguments) {
        // Check if commandName exists
        String commandPath = hasCommand(commandName);
        
        // Check if actual usage succeeds
        if (arguments != null && !arguments.isEmpty()) {
            if (commandPath != null) {
                String exec = commandPath + ((arguments != null) ? " " + arguments : "");
                // Goes through exec below, so this check is also cached, under the key "path
                // args".
                CommandResult result = exec(exec);
                if (result != null && result.isExitCodeZero()) {
                    return commandPath;
                } else {
                    return null;
                }
            }
        }
        
        return commandPath;
    }

    @Override
    public boolean hasFile(String fileName) {
        // Try cache first
        boolean hasFile;
        
        try {
            // Only a miss reaches backing. A cached false is returned as is.
            hasFile = cache.hasFile(fileName);
        } catch (CacheMissException cme) {
            // Hit real shell
            hasFile = backing.hasFile(fileName);
            
            // Notice the race condition here, where multiple threads call this
            // for the same file, last caller wins
            cache.addFileStatus(fileName, hasFile);
        }

        return hasFile;
    }

    @Override
    public CommandResult exec(String command) {
        // Try cache first
        CommandResult cmdResult;
        
        try {
            // A null result from backing is stored, but ShellCache treats null as a miss, so that
            // command goes to backing again next time.
            cmdResult = cache.exec(command);
        } catch (CacheMissException cme) {
            // Hit real shell
            cmdResult = backing.exec(command);
            
            // Notice the race condition here, where multiple threads call this
            // for the same command, last caller wins
            cache.addExecResult(command, cmdResult);
            
            return cmdResult;
        }

        return cmdResult;
    }

    /**
     * Mainly for releasing network/thread resources (backing), <code>cache</code>'s
     * content remains intact for subsequent stages of processing.
     */
    @Override
    public void close() {
        backing.close();
    }

    @Override
    public Exception getFatalException() {
        // Fatal, abort and connection state always come from backing, never from the cache.
        return backing.getFatalException();
    }

    @Override
    public boolean isAborted() {
        return backing.isAborted();
    }

    @Override
    public boolean isConnected() {
        return backing.isConnected();
    }

    @Override
    public void setAborted(boolean aborted) {
        backing.setAborted(aborted);
    }
}
