/*
 * Collects up to ten recent terminal logins from `last` and stores them as the `lastLogins` list
 * on the main operating system.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LastLoginsTranslator extends AbstractTranslator
{
	
	private CommandLine cmdLast=addCommandLine("last","-w | egrep -i 'tty|pts'");
	// Lines look like: user   pts/N   host   login time - logout time  (duration)
	private static Pattern rgxTty=Pattern.compile("^([^\\s]+)\\s+(tty[^\\s]+)\\s+(.*)",Pattern.CASE_INSENSITIVE);
	private static Pattern rgxPts=Pattern.compile("^([^\\s]+)\\s+(pts[^\\s]+)\\s+([^\\s]+)(.*)",Pattern.CASE_INSENSITIVE);

	
	
	@Override
	protected void doRun(Shell shell, TranslateContext ctx)
	{
		List<String> last=null;
		try
		{
			// If the filtered `last -w | egrep` command throws, plain `last` is run instead, and
			// its non-terminal lines simply fail both patterns.
			last=exec(shell,cmdLast);
		}catch(Exception e)
		{
			last=exec(shell,new CommandLine("last",null));
		}
		
		if(last==null)
			return;
		
		List<String> loginTxt=new ArrayList<String>();
		
		for(String cl:last)
		{
			if(loginTxt.size()>=10)
				break;
			// pts/ logins carry the remote host
			Matcher m=rgxPts.matcher(cl);
			// pts lines are tried first because they carry a remote host, which is kept as a
			// separate bracketed field.
			if(m.matches())
			{
				String user=m.group(1).trim();
				String tty=m.group(2).trim();
				String host=m.group(3).trim();
				// The triple-space `still logged in` is rewritten so that an open session reads
				// `start - still logged in`, like a closed `start - end` range.
				String time=m.group(4).trim().replace("   still logged in", " - still logged in");
				loginTxt.add(user+" ("+tty+")"+" ("+time+")"+" ("+host+")");
				continue;
			}
			// If it comes from TTY
			m=rgxTty.matcher(cl);
			// tty lines have no host field, so everything after the terminal is kept as the time.
			if(m.matches())
			{
				String user=m.group(1).trim();
				String tty=m.group(2).trim();
				String time=m.group(3).trim().replace("   still logged in", " - still logged in");
				loginTxt.add(user+" ("+tty+")"+" ("+time+")");
			}
		}
		
		if(!loginTxt.isEmpty())
		{
			OperatingSystem elem = TranslatorUtil.getMainOperatingSystem(ctx);
			if(elem!=null)
				elem.setCustomAttribute("lastLogins", loginTxt);
		}
	}

}
