package com.fennerix.discovery.probe.shell;

import java.util.HashMap;
import java.util.Map;

/**
 * Implements {@link Shell} by presetting values. Setting methods per Shell method.
 * Then "run" the probe, and it will get the same inputs you preplanned. Useful to
 * test {@link Translator} implementations.
 */
public class ShellCache implements Shell {
    /**
     * Keys are the exact strings callers pass, with no trimming or normalising.
     */
    private Map<String, String> commands = new HashMap<>();
    /**
     * Boxed Boolean, so a missing entry (null) is distinct from a stored false.
     */
    private Map<String, Boolean> files = new HashMap<>();
    private Map<String, CommandResult> execs = new HashMap<>();
    
    @Deprecated
    private Map<String, String> lookupCache;

    @Override
    public String hasCommand(String cmd) {
        // containsKey instead of a null check, because a stored null path is a valid answer
        // meaning the command does not exist.
        if (!commands.containsKey(cmd)) {
            throw new CacheMissException("No cache data for '" + cmd + "'");
        }
        
        return commands.get(cmd);
    }
    
    @Override
    public String hasCommandAndArguments(String commandName, String arguments) {
        // Check if commandName exists
        String commandPath = hasCommand(commandName);
        
        // Check if actual usage succeeds
        if (arguments != null && !arguments.isEmpty()) {
            // The command is run only when arguments are given and the path is known. The exec key
            // is "path args" with the path hasCommand gives: for example, ("fdisk", "-l") with the
            // path "/sbin/fdisk" looks up exec("/sbin/fdisk -l"), which must also be preset or
            // CacheMissException is thrown.
            if (commandPath != null) {
                String execArgs = commandPath + ((arguments != null) ? " " + arguments : "");
                CommandResult result = exec(execArgs);
                // A null result or a non-zero or unknown exit code turns the found path into null.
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
        Boolean b = files.get(fileName);
        
        if (b == null) {
            throw new CacheMissException("No cache data for '" + fileName + "'");
        }
        
        return b;
    }

    @Override
    public CommandResult exec(String command) throws CacheMissException {
        CommandResult result = execs.get(command);
        
        // A preset null result cannot be told apart from a miss, so it throws as well.
        if (result == null) {
            throw new CacheMissException("No cache data for '" + command + "'");
        }
        
        return result;
    }

    @Override
    public void close() {
    }
    
    /**
     * Put a result in the cache. If you call this with a cmdName that already
     * exists in the cache, it is simply overwritten.
     * @param cmdName
     * @param cmdPathName
     */
    public void addCommand(String cmdName, String cmdPathName) {
        commands.put(cmdName, cmdPathName);
    }
    
    /**
     * Put a result in the cache. If you call this with a fileName that already
     * exists in the cache, it is simply overwritten.
     * @param fileName
     * @param exists
     */
    public void addFileStatus(String fileName, boolean exists) {
        files.put(fileName, exists);
    }
    
    /**
     * Put a result in the cache. If you call this with a command that already
     * exists in the cache, it is simply overwritten. WARNING. You must make
     * the command string exact. For example, if your test logic calls:
     * exec("grep fred /tmp/blah") and the cache contains "grep fred /tmp/blah x"
     * it will not match, nor will "grep /tmp/blah fred".
     * 
     * 
     * @param command
     * @param result
     */
    public void addExecResult(String command, CommandResult result) {
        execs.put(command, result);
    }

    /**
     * Fixed answers: never fatal, never aborted, always connected. setAborted has no effect.
     */
    @Override
    public Exception getFatalException() {
        return null;
    }

    @Override
    public boolean isAborted() {
        return false;
    }

    @Override
    public void setAborted(boolean aborted) {
    }

    @Override
    public boolean isConnected() {
        return true;
    }
}
