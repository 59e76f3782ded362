/*
 * Runs docker info to find the engine ID, then scans the docker process lines for daemon TCP
 * endpoints. Both results rest on the main computer system: without it the method returns before
 * the process list is read, so nothing is stored or registered.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;
import com.fennerix.logging.LoggerFactory;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Records the engine ID on the main system and registers each daemon TCP endpoint found in the
 * process list.
 */
public class DockerTranslator extends AbstractTranslator
{
    private CommandLine dockerInfoCmd = addCommandLine("docker","info");
    /**
     * The pipe to grep keeps only process lines containing "docker"; the dockerd pattern narrows
     * them further.
     */
    private CommandLine dockerPS = addCommandLine("ps","ax | grep docker");
    
    private static Pattern pID = Pattern.compile("^ID: (.*)$", Pattern.CASE_INSENSITIVE);
    private static Pattern dockerIPPort = Pattern.compile(".*dockerd.*-H tcp://(\\S+):([0-9]+).*", Pattern.CASE_INSENSITIVE);
    
    @Override
    public void doRun(Shell shell, TranslateContext context)
    {
        List<String> lines = exec(shell, this.dockerInfoCmd);
        
        ComputerSystem system = TranslatorUtil.getMainComputerSystem(context);
        if(system==null)
        {
            return;
        }
        
        String id = null;
        for(String line : lines)
        {
            // Trimmed so indented "ID: " lines match; the last match wins.
            line = line.trim();
            if(line.startsWith("ID: "))
            {
                Matcher m = pID.matcher(line);
                if(m.matches())
                {
                    id = m.group(1);
                }
            }
        }
        
        if(id!=null)
        {
            system.setCustomAttribute("dockerEngineId",id);
        }
        
        lines = exec(shell, this.dockerPS);
        // At most one endpoint is registered per process line.
        for(String line : lines)
        {
            Matcher m = dockerIPPort.matcher(line);
            if(m.matches())
            {
                context.addDockerDaemon(m.group(1)+":"+m.group(2));
                LoggerFactory.getLogger(getClass()).debug("Docker daemon listening on: "+m.group(1)+":"+m.group(2));
            }
        }
    }
}
