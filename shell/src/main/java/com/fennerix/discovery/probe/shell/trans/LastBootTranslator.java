/*
 * Sets the last boot time of the main operating system. The Linux translator is registered for
 * UNKNOWN_LINUX and the Unix one for UNKNOWN_UNIX.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.discovery.probe.shell.MultiTranslator;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LastBootTranslator  extends MultiTranslator
{
	// This is yyyy-MM-dd HH:mm:ss TimeZone format
	private static String dateFormatStr="%Y-%m-%d %H:%M:%S %Z";
	private static Logger log=LoggerFactory.getLogger(LastBootTranslator.class);
	public LastBootTranslator()
	{
		addTranslator(new Linux(),Flavour.UNKNOWN_LINUX);
		addTranslator(new Unix(),Flavour.UNKNOWN_UNIX);
	}
	
	/**
	 * Does nothing when the context has no main operating system.
	 */
	private static void setLastBootTime(TranslateContext ctx,String time)
	{
		OperatingSystem os = TranslatorUtil.getMainOperatingSystem(ctx);
		if(os==null)
			return;
		os.setLastBootUpTime(time);
	}
	
	private static class Unix extends AbstractTranslator
	{
		private CommandLine cmdSysCtl=addCommandLine("sysctl", "kern.boottime");
		/**
		 * Takes the seconds value from output such as `kern.boottime: { sec = N, usec = ... }`.
		 */
		private static Pattern rgxSysCtl=Pattern.compile(".*[^A-Z]+sec = ([0-9]+).*",Pattern.CASE_INSENSITIVE);
		
		public Unix()
		{
			addCommandLine("date","+\""+dateFormatStr+"\"");
		}
		
		@Override
		protected void doRun(Shell shell, TranslateContext ctx)
		{
			String val=execOneLine(shell, cmdSysCtl);
			if(val!=null)
			{
				Matcher m=rgxSysCtl.matcher(val);
				if(m.matches())
				{
					String secs=m.group(1);
					// `date -r` turns the epoch seconds into the shared format on the remote side,
					// and that string is stored as returned.
					String date=execOneLine(shell, "date","-r'"+secs+"'"+" +\""+dateFormatStr+"\"");
					setLastBootTime(ctx,date);
				}
			}
		}
	}
	private static class Linux extends AbstractTranslator
	{
		private CommandLine cmdWho; //"who","-b"
		private CommandLine cmdDate; //"date",+"%.."
		private static Pattern rgxWho=Pattern.compile(".*system boot\\s+([\\sA-Z0-9-:]+)",Pattern.CASE_INSENSITIVE);
		private static Pattern rgxUptime=Pattern.compile("^([0-9\\.]+)\\s+.*",Pattern.CASE_INSENSITIVE);
		
		
		public Linux()
		{
			addCommandLineRequirement("who","-b");
			cmdWho=addCommandLine("who","-b");
			cmdDate=addCommandLine("date","+\""+dateFormatStr+"\"");
		}

		@Override
		protected void doRun(Shell shell, TranslateContext ctx)
		{
			// The remote current time is parsed first. If it is missing or unparsable, the method
			// stops, because the sanity check and the uptime fallback both need it.
			String date=execOneLine(shell, cmdDate);
			Date d=null;
 
			DateFormat df=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
			try
			{
				d=date!=null ? df.parse(date) : null;
			}catch(ParseException e)
			{
				d=null;
			}

			if(d==null)
				return;
			Date bootTime=null;

			// try who -b
			
			String val=execOneLine(shell, cmdWho);
			if(val!=null)
			{
				Matcher m=rgxWho.matcher(val);
				if(m.matches())
				{
					String bt=m.group(1);
					// The `who -b` timestamp is passed through remote `date -d` so that it is in
					// the same format df can parse.
					String val2=execOneLine(shell, "date","-d'"+bt+"'"+" +\""+dateFormatStr+"\"");
					try
					{
						bootTime=val2!=null ? df.parse(val2) : null;
					}catch(ParseException e)
					{
						bootTime=null;
					}
					// A boot time later than the remote clock is discarded, and the uptime
					// fallback is used.
					if(bootTime!=null && bootTime.after(d))
					{
						log.error("Last boot date '"+val2+"' after system date: '"+d+"'");
						bootTime=null;
					}
				}
			}
			
			if(bootTime==null)
			{
				// Read uptime and compute
				try
				{
					val=execOneLine(shell, new CommandLine("cat","/proc/uptime"));
					if(val!=null)
					{
						Matcher m=rgxUptime.matcher(val);
						if(m.matches())
						{
							Double seconds=Double.parseDouble(m.group(1));
							// The first field of `/proc/uptime` is seconds since boot. For
							// example, 3600.5 moves the boot time 3,600,500 ms back from the
							// remote time.
							bootTime=new Date((long) (d.getTime()-(seconds*1000)));
						}
					}
				}catch(Exception e)
				{
					// Ignore
				}
			}

			if(bootTime!=null)
			{
				// SimpleDateFormat prints in the JVM's default time zone, not the remote zone it
				// parsed.
				setLastBootTime(ctx,df.format(bootTime));
			}
			else
			{
				log.error("Could not find Last boot date. System date: "+d);
			}
		}
	}
}
