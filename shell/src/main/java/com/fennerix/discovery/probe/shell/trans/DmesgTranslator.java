/*
 * Reads kernel messages filtered for "isolation" and stores the kernel's page table isolation
 * status as the ptiStatus custom attribute of the main computer system.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

import java.util.List;

public class DmesgTranslator extends AbstractTranslator
{
    private CommandLine cmd = addCommandLine("dmesg","| grep isolation");
 
    @Override
    protected void doRun(Shell shell, TranslateContext context)
    {
        List<String> dmesg = exec(shell, cmd, false);
        if(dmesg==null)
        {
            return;
        }
        ComputerSystem system = TranslatorUtil.getMainComputerSystem(context);
        if(system==null)
        {
            return;
        }
        for(String line : dmesg)
        {
            // Only the first matching line counts: the text after its first colon is stored, e.g.
            // "...isolation: enabled" gives "enabled". A line without a colon returns without
            // setting the attribute.
            if(line.contains("Kernel/User page tables isolation"))
            {
                int i = line.indexOf(':');
                if(i>0)
                {
                    system.setCustomAttribute("ptiStatus", line.substring(i+1).trim());
                }
                return;
            }
        }
        // Reached only when no line mentions page table isolation (grep then exits 1, which is
        // why the command runs without failOnError).
        system.setCustomAttribute("ptiStatus", "not reported by kernel");
    }
}
