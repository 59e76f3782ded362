/*
 * Turns `df` and `exportfs` output from a remote shell into model elements: a FileSystem per
 * mounted file system, hosted by the main ComputerSystem, plus NFSShare elements for exports and
 * remote mounts. GenericTranslator runs `df -T`, `df -T -l` and `exportfs -v`. It rejoins wrapped
 * df lines, marks each file system local or not, and then shares them. Exports that match a mount
 * point are shared on that file system. The remaining exports become Directory elements under the
 * deepest file system that contains them. HPUX is registered for Flavour.HPUX and parses the plain
 * `df` layout of that platform.
 */
package com.fennerix.discovery.probe.shell.trans;

import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.system.fileelements.Directory;
import com.fennerix.cim.system.fileelements.FileSystem;
import com.fennerix.cim.system.fileelements.NFSShare;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.discovery.probe.shell.MultiTranslator;
import com.fennerix.discovery.probe.shell.Shell;
import com.fennerix.discovery.probe.shell.TranslateContext;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.ModelUtil;
import com.fennerix.validation.ip.IPAddressValidator;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSystemTranslator extends MultiTranslator
{

	public FileSystemTranslator()
	{
		super(new GenericTranslator());
		addTranslator(new HPUX(),Flavour.HPUX);
	}

	/**
	 * One exported path from `exportfs -v`, with each client host mapped to its raw option string.
	 * Adding the same host again replaces its options, and a null or empty host is ignored.
	 */
	private static class ExportedFS
	{
		public ExportedFS(String fileSystem)
		{
			super();
			this.fileSystem = fileSystem;
		}

		public String fileSystem;
		public Map<String,String> hostsAndRights=new HashMap<String,String>();
		
		
		public void addHost(String host,String rights)
		{
			if(host!=null && !host.isEmpty())
				hostsAndRights.put(host, rights);
		}


		/**
		 * Strips one pair of surrounding parentheses, splits on commas and looks for an exact `rw`
		 * token. For example, `(rw,sync)` gives true and `(ro,sync)` gives false. An unknown host,
		 * or options shorter than two characters, counts as read-only.
		 */
		public boolean isReadWrite(String host)
		{
			String access=hostsAndRights.get(host);
			if(access==null || access.length()<2)
				return false;
			
			if(access.endsWith(")"))
				access=access.substring(0,access.length()-1);
			if(access.startsWith("("))
				access=access.substring(1,access.length());
			
			StringTokenizer st=new StringTokenizer(access,",");
			while(st.hasMoreTokens())
			{
				String nt=st.nextToken();
				if(ModelUtil.safeEquals(nt,"rw"))
				{
					return true;
				}
			}
			
			return false;
		}

		/**
		 * Sorts the hosts into comma-separated read-write and read-only lists. It then gets or
		 * creates one share per valid non-loopback address of the host's IP endpoints. Only shares
		 * created by this call are filled in and returned.
		 */
		public List<NFSShare> toNFSShares(TranslateContext ctx)
		{
			String rwAcc="";
			String roAcc="";
			for(Map.Entry<String,String> me:hostsAndRights.entrySet())
			{
				String host=me.getKey();
				String rights=me.getValue();
				if(isReadWrite(host))
					rwAcc+=host+", ";
				else
					roAcc+=host+", ";
			}
			
			// Drop the trailing separator
			rwAcc=rwAcc.replaceAll(", $", "");
			roAcc=roAcc.replaceAll(", $", "");
			
			List<NFSShare> rv=new ArrayList<NFSShare>();
			for(IPProtocolEndpoint ipe:TranslatorUtil.getIPProtocolEndpoints(ctx))
			{
				String ip=ipe.getIPv4Address()!=null?ipe.getIPv4Address():ipe.getIPv6Address();
				if(ip!=null && IPAddressValidator.get().isValidNonLoopbackIP(ip))
				{
					String shrInstId=fileSystem+".nfsshare."+ip+":"+fileSystem;
					NFSShare nfsShr = ctx.getElement(NFSShare.class, shrInstId,true);
					// A null instance id marks an element that getElement has just created, so a
					// share that already exists is neither changed nor returned again.
					if(nfsShr.getInstanceID()==null)
					{
						// Freshly created element
						nfsShr.setInstanceID(shrInstId);
						nfsShr.setElementName("NFS Share");
						nfsShr.setName(fileSystem);
						
						if(!roAcc.trim().isEmpty())
							nfsShr.setCustomAttribute("readOnlyAccess", roAcc);

						if(!rwAcc.trim().isEmpty())
							nfsShr.setCustomAttribute("readWriteAccess", rwAcc);

						ipe.assocAddHostedDependencyDependent(nfsShr);
						rv.add(nfsShr);
					}
				}
			}
			return rv;
		}

	}

	public static class GenericTranslator extends AbstractTranslator
	{
		private static Logger log=LoggerFactory.getLogger(GenericTranslator.class);
		
		CommandLine cmdDfAll=addCommandLine("df","-T");
		CommandLine cmdDfLocal=addCommandLine("df","-T -l");
		CommandLine cmdExportfs=new CommandLine("exportfs","-v");
		/**
		 * rgxFs1 matches a line holding only a device name. rgxFs2 matches the indented rest of
		 * that wrapped entry. rgxFs matches a complete line with the groups device, type, blocks,
		 * used, available, use% and mount point.
		 */
		private static Pattern rgxFs1=Pattern.compile("^([^\\s]+)\\s*$");
		private static Pattern rgxFs2=Pattern.compile("^\\s+([^\\s]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9%]+)\\s+(.+)$");
		private static Pattern rgxFs=Pattern.compile("^([^\\s]+)\\s+([^\\s]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9]+)\\s+([0-9%]+)\\s+(.+)$",Pattern.CASE_INSENSITIVE);


		/**
		 * Joins a device-only line with the indented line after it. For example,
		 * `/dev/mapper/vg-root` followed by `   ext4 1000 400 600 40% /` becomes one line that
		 * rgxFs can parse. Null or single-line input is returned unchanged.
		 */
		private List<String> mergeLines(List<String> cntList)
		{
			if(cntList==null || cntList.size()<2)
				return cntList;
			
			List<String> rv=new ArrayList<String>();
			String mp=null;
			for(int i=0;i<cntList.size()-1;i++)
			{
				String cl = cntList.get(i);
				mp=cntList.get(i+1);
				
				Matcher m1=rgxFs1.matcher(cl);
				Matcher m2=rgxFs2.matcher(mp);
				if(m1.matches() && m2.matches())
				{
					rv.add(cl+mp);
					// Keep the next line in case the loop ends before reaching it
					mp=i+2<cntList.size()?cntList.get(i+2):null;
					i++;
				}
				else
				{
					rv.add(cl);
				}
			}
			
			// add the last line if it is not already added
			if(mp!=null)
				rv.add(mp);
			return rv;
			
		}
		
		/**
		 * Reads the lines in pairs: the first, trimmed, is the export path, and the next is a
		 * client. A path that repeats reuses the same ExportedFS. A trailing path with no client
		 * line still gets an entry with no hosts.
		 */
		protected Map<String,ExportedFS> getExportedFileSystems(List<String> lines)
		{
			Map<String,ExportedFS> rv=new HashMap<String, ExportedFS>();
			if(lines==null || lines.isEmpty())
				return rv;
			
			for(Iterator<String> itr=lines.iterator();itr.hasNext();)
			{
				String nt=itr.next();
				String efsName=nt.trim();
				
				// Get ExportedFS
				ExportedFS efs=rv.get(efsName);
				if(efs==null)
				{
					efs=new ExportedFS(efsName);
					rv.put(efsName, efs);
				}
				
				if(itr.hasNext())
				{
					nt=itr.next();
					String mp=nt.trim();
					String access=null;
					// The host is split from its options only when `(` follows some text.
					// Otherwise the whole trimmed line becomes the host and its options are null.
					int i=nt.indexOf("(");
					if(i>0)
					{
						mp=nt.substring(0,i).trim();
						access=nt.substring(i).trim();
					}
					efs.addHost(mp,access);
				}
				
			}
			return rv;
		}

		@Override
		protected void doRun(Shell shell, TranslateContext ctx)
		{
			ComputerSystem cs=TranslatorUtil.getMainComputerSystem(ctx);
			if(cs==null)
				return;
			
			List<String> dfLocal=exec(shell, cmdDfLocal);
			List<String> dfAll=exec(shell, cmdDfAll);

			// get exported file systems
			Map<String,ExportedFS> efsMap=null;
			try
			{
				// Any exception here is swallowed and efsMap stays null, which skips every
				// export-related step below.
				List<String> exportFSOut=exec(shell, cmdExportfs,false);
				efsMap=getExportedFileSystems(exportFSOut);
			}catch (Exception e)
			{
				
			}

			// Long device names wrap onto a second line, so merge them if needed
			dfLocal=mergeLines(dfLocal);
			dfAll=mergeLines(dfAll);

			Set<String> localFS=new HashSet<String>();
			
			// Add all local ones to a set
			for(String cl:dfLocal)
			{
				Matcher m=rgxFs.matcher(cl);
				while(m.find())
				{
					String device=m.group(1);
					String mountedOn=m.group(7);

					// The key joins device and mount point, so that the same device mounted twice
					// is told apart.
					localFS.add("FS:"+device+"("+mountedOn+")");
				}
			}

			for(String cl:dfAll)
			{
				Matcher m=rgxFs.matcher(cl);
				while(m.find())
				{
					String device=m.group(1);
					String type=m.group(2);
					String blocks=m.group(3);
					String used=m.group(4);
					String avail=m.group(5);
					String usedPer=m.group(6);
					String mountedOn=m.group(7);
					
					if(ModelUtil.safeEquals("rootfs",type) || ModelUtil.safeEquals("tmpfs",type))
						continue;

					// The id is built from the target address, device, type and mount point, so
					// each mount yields its own element.
					String fsInstanceId=ctx.getTarget().getAddress()+".fs."+device+"."+type+"."+mountedOn;
					FileSystem fs=ctx.getElement(FileSystem.class, fsInstanceId,true);
					if(fs.getInstanceID()==null)
					{
						// Newly added one
						fs.setInstanceID(fsInstanceId);
						cs.assocAddHostedFileSystemPartComponent(fs);
						// df -T counts 1K blocks, so 1000 blocks with 400 used give a size of
						// 1,024,000 bytes and 614,400 available. The available column of df is not
						// used.
						long fsSizeB=Long.parseLong(blocks)*1024;
						long tU=Long.parseLong(used) * 1024;
						fs.setFileSystemType(type);
						fs.setFileSystemSize(fsSizeB);
						fs.setAvailableSpace(fsSizeB-tU);
	
						fs.setCaption(mountedOn);
						fs.setName(device);
						fs.setBlockSize(1024L);
						fs.setRoot(mountedOn);
						boolean local=localFS.contains("FS:"+device+"("+mountedOn+")");
						fs.setCustomAttribute("local", local);
						
						// Add it to context
						ctx.setElement(fs, device);
						
						//Check if this is shared one
						if(efsMap!=null)
						{
							ExportedFS efs=efsMap.get(mountedOn);
							if(efs!=null)
							{
								List<NFSShare> nfsShrs= efs.toNFSShares(ctx);
								for(NFSShare nfsS:nfsShrs)
								{
									nfsS.assocSetSharedElementSystemElement(fs);
								}
								// Removing the matched export leaves only exports that are not
								// mount points for the directory pass below.
								efsMap.remove(mountedOn);
							}
						}
						
						if(!local)
						{
							// No need to add NFS for local filesystems
							String nfsId=ctx.getTarget().getAddress()+".nfsshare."+device;
							NFSShare nfs=ctx.getElement(NFSShare.class, nfsId,true);
							if(nfs.getInstanceID()==null)
							{
								nfs.setInstanceID(nfsId);
								nfs.setElementName("NFS Share");
								nfs.setName(device);
								nfs.setCustomAttribute("nfsPath", mountedOn);
								
								// A device such as `nas:/vol/home` is split at the first colon.
								// `nas` is resolved to an address and `/vol/home` becomes the
								// share name. Devices with no colon keep their full name and get
								// no endpoint.
								int i=device.indexOf(":");
								// resolve the ip
								if(i>0)
								{
									IPProtocolEndpoint ipPe=null;
									String ip=device.substring(0, i);
									nfs.setName(device.substring(i+1));
									try
									{
										ip=ctx.resolve(ip);
									}catch(UnknownHostException e)
									{
										// Ignore and proceed
											log.error("Failed to lookup IP for '"+ip+"': "+e.getMessage());
										// This ends processing of the current df line, so link
										// this file system to its imported share first.
										fs.assocSetImportedShareSameElement(nfs);
										continue;
									}
									
									
									// Search for ipPe
									if(IPAddressValidator.get().isValidAddressIP(ip))
									{
										for(IPProtocolEndpoint pe:ctx.getElements(IPProtocolEndpoint.class)
												)
										{
											String peIp=pe.getIPv4Address()!=null?pe.getIPv4Address():pe.getIPv6Address();
											if(ModelUtil.safeEquals(ip,peIp))
											{
												ipPe=pe;
												break;
											}
										}
									}
									// With no match, a new endpoint is built directly on the model
									// instance, and its address is set only if it is valid IPv4 or
									// IPv6.
									if(ipPe==null)
									{
										ipPe=new IPProtocolEndpoint(ctx.getModelInstance());
										ipPe.setInstanceID(cs.getInstanceID()+".ip."+ip);
										if(IPAddressValidator.get().isValidAddressIPv4(ip))
										{
											ipPe.setIPv4Address(ip);
											ipPe.setProperty("elementLabel","IPv4");
										}
										else if(IPAddressValidator.get().isValidAddressIPv6(ip))
										{
											ipPe.setIPv6Address(ip);
											ipPe.setProperty("elementLabel","IPv6");
										}
									}
									ipPe.assocAddHostedDependencyDependent(nfs);
								}
							}

							if(nfs!=null)
								fs.assocSetImportedShareSameElement(nfs);
						}
					}
				}
			}
			
			// handle directories in the efsmap
			if(efsMap!=null)
			{
				for(Map.Entry<String, ExportedFS> me:efsMap.entrySet())
				{
					String dirPath=me.getKey();
					// Both paths get a trailing slash so that `/srv` does not count as a prefix of
					// `/srvdata/`.
					if(!dirPath.endsWith("/"))
						dirPath+="/";
					
					// Find the file system
					FileSystem fs=null;
					for(FileSystem f:ctx.getElements(FileSystem.class))
					{
						String fsRoot=f.getRoot();
						if(!fsRoot.endsWith("/"))
							fsRoot+="/";
						
						// If path is under this file system
						if(!ModelUtil.safeEquals(dirPath,fsRoot) && dirPath.startsWith(fsRoot))
						{
							// Picks the file system with the longest root that strictly contains
							// the export. For `/srv/data`, a root of `/srv` beats `/`. An export
							// equal to a root is skipped.
							if(fs==null || f.getRoot().length() > fs.getRoot().length())
							{
								fs=f;
							}
						}
					}
					if(fs!=null)
					{
						// Add directory
						String dirInsId=fs.getInstanceID()+".directory."+dirPath;
						// Looked up without creating, so only a Directory that is new gets linked
						// and shared.
						Directory dir=ctx.getElement(Directory.class, dirInsId,false /* Do not create */);
						if(dir==null)
						{
							dir=new Directory(ctx.getModelInstance());
							dir.setInstanceID(dirInsId);
							dir.setElementName("Directory");
							dir.setName(dirPath);
							dir.assocSetFileStorageGroupComponent(fs);
							
							List<NFSShare> nfsS = me.getValue().toNFSShares(ctx);
							for(NFSShare nfsShare:nfsS)
								nfsShare.assocSetSharedElementSystemElement(dir);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Uses the plain `df` layout, where each line reads `name (name): N blocks ...`, and registers
	 * the element under the text inside the parentheses.
	 */
	public static class HPUX extends AbstractTranslator
	{
		CommandLine cmdDf=addCommandLine("df",null);
		/**
		 * Group 1 is the text before the parentheses, group 2 is the text inside them and group 3
		 * is the block count.
		 */
		private static Pattern rgxFs=Pattern.compile("^([^\\s]+)\\s+\\((.+)\\):\\s+([0-9]+) blocks.*$",Pattern.CASE_INSENSITIVE);
		@Override
		protected void doRun(Shell shell, TranslateContext ctx)
		{
			ComputerSystem cs=TranslatorUtil.getMainComputerSystem(ctx);
			if(cs==null)
				return;
			List<String> df=exec(shell, cmdDf);
			for(String cl:df)
			{
				Matcher m=rgxFs.matcher(cl);
				while(m.find())
				{
					String device=m.group(1).trim();
					String mountPoint=m.group(2).trim();
					String blocks=m.group(3).trim();
					// Add it to model
					String fsId=ctx.getTarget().getAddress()+".fs."+mountPoint;
					FileSystem fs=ctx.getElement(FileSystem.class, fsId);
					if(fs==null)
					{
						fs=new FileSystem(ctx.getModelInstance());
						fs.setInstanceID(fsId);
						// Blocks is actually 512 in hp-ux
						long size=Long.parseLong(blocks)*512;
						fs.setAvailableSpace(size);
						fs.setCaption(device);
						fs.setName(mountPoint);
						fs.setBlockSize(512L);
						fs.setRoot(device);
						cs.assocAddHostedFileSystemPartComponent(fs);
						
						ctx.setElement(fs, mountPoint);
					}
				}
			}
		}

	}
}
