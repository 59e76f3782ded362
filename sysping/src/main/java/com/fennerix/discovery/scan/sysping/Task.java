/*
 * Pings one target by running the operating system's ping command once and maps its exit code to a
 * Result. The arguments are chosen once, when the class loads, from the osgi.os property; call
 * copies them, appends the target address and starts the process.
 */
package com.fennerix.discovery.scan.sysping;

import com.fennerix.discovery.Target;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class Task implements Callable<Result> {
    private static Logger log = Logger.getLogger(Task.class);
    private Target target;
    
    private static final int timeout = 1; // in seconds
    /**
     * Windows ping takes its wait in milliseconds, so the one-second timeout becomes -w 1000,
     * while the Linux form passes -W 1.
     */
    private static final List<String> windowsArgs = Arrays.asList("ping", "-n", "1", "-w", Integer.toString(timeout * 1000));
    private static final List<String> linuxArgs = Arrays.asList("ping", "-c", "1", "-W", Integer.toString(timeout));
    private static List<String> baseArgs = null;
    
    static {
        // pick the ping arguments for the OS
        final String osName = System.getProperty("osgi.os");
        if (osName != null) {
            if (osName.equalsIgnoreCase("win32")) {
                baseArgs = windowsArgs;
            } else if (osName.equalsIgnoreCase("linux")) {
                baseArgs = linuxArgs;
            } else if (osName.equalsIgnoreCase("macosx")) {
                baseArgs = linuxArgs;
            } else {
                log.warn("Unknown OS: " + osName);
            }
        }
        if (baseArgs != null) {
            log.debug("OS: " + osName);
        }
    }
    
    public Task(Target target) {
        this.target = target;
    }
    
    @Override
    public Result call() throws Exception {
        // append the address of the target
        List<String> cmd = new ArrayList<String>(baseArgs);
        // A new list is built on each call, so the shared static argument list is never modified.
        cmd.add(target.getAddress());
        
        try {
            // send the ping
            Process p = new ProcessBuilder(cmd).start();
            // If ping has not finished within 30 seconds, exitValue below throws, the catch logs
            // it, and the target is reported as not answering.
            p.waitFor(30, TimeUnit.SECONDS);        
            // return success
            if (p.exitValue() == 0) {
                return new Result(target, true);
            }
        } catch (Exception e) {
            log.warn("Process execption " + target, e);
        }
        
        // the ping failed
        return new Result(target, false);
    }
}
