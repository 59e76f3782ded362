/*
 * Builds an in-memory picture of a backup server from tables read through a VeeamSource, then
 * writes it into a model. populate must run first: it fills the server name, hosts, VMs, resource
 * pools, jobs and repositories in a fixed order, then links task sessions to OIBs and sets each
 * VM's latest task session, steps that need the jobs and VMs already loaded. Entities are
 * constructed with this instance, and the find methods search the lists filled so far.
 * populateModel then creates the ReplicationService and attaches the server, jobs, repositories
 * and backup files to it.
 */
package com.fennerix.discovery.probe.veeam;

import com.fennerix.cim.device.storageservices.ReplicationService;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Root 
{

	private static Logger log = LoggerFactory.getLogger(Root.class);

	private VeeamServer server = null;
	private List<Host> hosts = new ArrayList<Host>();
	private List<Vm> vms = new ArrayList<Vm>();
	private List<VeeamResourcePool> rps = new ArrayList<VeeamResourcePool>();
	private List<Job> jobs = new ArrayList<Job>();
	private List<BackupRepository> repos = new ArrayList<BackupRepository>();

	private VeeamSource sql;
	private final Integer version;
	private String serverName;
	private String serviceName;

	private ReplicationService rs;

	public Root(VeeamSource sql, Integer version) 
	{
		this.sql = sql;
		this.version = version;
	}

	/**
	 * Order matters: connectTasksAndOIBs walks the jobs' sessions and findLatestBackupSessions
	 * walks vms, so both must follow the steps that fill those lists.
	 */
	public void populate() 
	{
		populateRoot();
		populateHosts();
		populateVirtualMachines();
		populateResourcePools();
		populateJobs();
		populateBackupRepositories();
		connectTasksAndOIBs();
		findLatestBackupSessions();
		populateVeeamServer();
	}

	/**
	 * Splits the first column of the first row at backslashes: "HOST\INSTANCE" gives serverName
	 * HOST and serviceName INSTANCE, while "HOST" alone, or three or more parts, leaves
	 * serviceName equal to serverName.
	 */
	private void populateRoot() 
	{
		ResultTable t = sql.getTable(TableSpec.SERVERNAME);
		ResultTableRow row = t.getRow(0);
		String[] serverNameParts = row.getString(0).toString().split("\\\\");
		serverName=serverNameParts[0].toString();
		if(serverNameParts.length==2)
			serviceName=serverNameParts[1].toString();
		else
			serviceName=serverName;
	}

	private void populateHosts() 
	{
		ResultTable t = sql.getTable(TableSpec.HOSTS);
		for(ResultTableRow r : t.getRows())
		{
			if(sql.isAborted())
				break;
			// Rows whose type column reads "3" are skipped; all others become hosts.
			if(!"3".equals(r.getString(t.getColumnIndex("type"))))
			{
				Host h = new Host(r, sql, this);
				hosts.add(h);
			}
		}
	}

	private void populateVirtualMachines() 
	{
		OIBLookup oibs = new OIBLookup(version, sql); 
		// Version 7 reads the objects table alone; other versions join it on id with the
		// sensitive-info table, so each row also carries that table's columns, and a row with a
		// null id is kept without them.
		if(version==7)
		{
			ResultTable t = sql.getTable(TableSpec.BOBJECTS);
			for(ResultTableRow r : t.getRows())
			{
				// Aborting stops the scan early; VMs already built stay in the list.
				if(sql.isAborted())
					return;
				Vm v = new Vm(r, oibs, this);
				v.populate();
				vms.add(v);
			}
		}
		else
		{
			ResultTable t = sql.getJoinedTable(TableSpec.BOBJECTS, "id", TableSpec.BOBJECTSSENSITIVEINFO, "bObject_id");
			for(ResultTableRow r : t.getRows())
			{
				if(sql.isAborted())
					break;
				Vm v = new Vm(r, oibs, this);
				v.populate();
				vms.add(v);
			}
		}
	}

	private void populateResourcePools() 
	{
		if(version==7)
		{
			ResultTable t = sql.getTable(TableSpec.BOBJECTS);
			if(t!=null)
			{
				for(ResultTableRow r : t.getRows())
				{
					if(sql.isAborted())
						return;
					if(r.getString(t.getColumnIndex("viobject_type")).equals("ResourcePool"))
					{
						VeeamResourcePool vrp = new VeeamResourcePool(r, sql, this);
						vrp.populate();
						rps.add(vrp);
					}
				}
			}
		}
		else
		{
			ResultTable t = sql.getJoinedTable(TableSpec.BOBJECTS, "id", TableSpec.BOBJECTSSENSITIVEINFO, "bObject_id");
			if(t!=null)
			{
				for(ResultTableRow r : t.getRows())
				{
					if(sql.isAborted())
						return;
					// Rows with no viobject_type are skipped before the comparison with
					// ResourcePool.
					if((r.getString(t.getColumnIndex("viobject_type"))!=null)&&(r.getString(t.getColumnIndex("viobject_type")).equals("ResourcePool")))
					{
						VeeamResourcePool vrp = new VeeamResourcePool(r, sql, this);
						vrp.populate();
						rps.add(vrp);
					}
				}
			}
		}
	}

	private void populateBackupRepositories() 
	{
		ResultTable t = sql.getTable(TableSpec.BACKUPREPOSITORIES);
		for(ResultTableRow r : t.getRows())
		{
			if(sql.isAborted())
				break;
			BackupRepository repo = new BackupRepository(r, sql, this);
			// Nameless repositories are dropped, and a row whose first column equals the id of a
			// repository already added is skipped, so the first one wins.
			if(repo.getName()!=null)
			{
				if (findIdenticalRepositories(r.getString(0)) == null)
					repos.add(repo);
			}
		}
	}

	/**
	 * Four passes add jobs, each skipping rows whose first column matches an existing job id, so a
	 * job gets the constructor flags of the first pass that accepts it: joined backup rows, then
	 * job rows with latest_result -1 (last flag set), then rows with type 0 (fourth argument set),
	 * then all remaining job rows with both flags false.
	 */
	private void populateJobs() 
	{
		// Add regular jobs
		ResultTable t = sql.getJoinedTable(TableSpec.BACKUPMODELBACKUPS, "job_id", TableSpec.BJOBS, "id");
		for(ResultTableRow r : t.getRows())
		{
			if(sql.isAborted())
				break;
			Job j = new Job(r, sql, this, false, false);
			if((j.getName()!=null) && (findIdenticalJob(r.getString(0)) == null))
			{
				j.populate();
				jobs.add(j);
			}
			else
				log.warn(new StringBuilder("Job without name: ").append(j.getId()).toString());
		}

		//Add the removed VeeamBackup/SureBackup
		ResultTable t0 = sql.getTable(TableSpec.BJOBS);
		for(ResultTableRow r : t0.getRows())
		{
			if(sql.isAborted())
				break;
			if((findIdenticalJob(r.getString(0)) == null) && "-1".equals(r.getString(t0.getColumnIndex("latest_result"))))
			{
				Job j = new Job(r, sql, this, false, true);
				j.populate();
				jobs.add(j);
			}
		}

		//Add the SureBackup jobs
		ResultTable t1 = sql.getTable(TableSpec.BJOBS);
		for(ResultTableRow r : t1.getRows())
		{
			if(sql.isAborted())
				break;
			if((findIdenticalJob(r.getString(0))==null) && r.getString(t0.getColumnIndex("type")).equals("0"))
			{
				Job j = new Job(r, sql, this, true, false);
				j.populate();
				jobs.add(j);
			}
		}

		//Add the replication jobs
		ResultTable t2 = sql.getTable(TableSpec.BJOBS);
		for(ResultTableRow r : t2.getRows())
		{
			if(sql.isAborted())
				break;
			if(findIdenticalJob(r.getString(0))==null)
			{
				Job j = new Job(r, sql, this, false, false);
				if (jobs.contains(j) == false)
				{
					j.populate();
					jobs.add(j);
				}
			}
		}
	}

	public void populateVeeamServer() 
	{
		// Takes the hosts row named "This server"; if several match, the last wins, and if none
		// match, server stays null.
		ResultTable t = sql.getTable(TableSpec.HOSTS);
		if(t!=null)
		{
			if(t.getRowCount()!=0)
			{
				for(ResultTableRow r : t.getRows())
				{
					if(r.getString(t.getColumnIndex("name")).equals("This server"))
					{
						server = new VeeamServer(r, sql, this);
					}
				}
			}
		}
	}

	/**
	 * Visits every task session of every backup session of every job, so populateJobs must have
	 * run first.
	 */
	private void connectTasksAndOIBs()
	{
		for(Job j:jobs)
		{
			for(BackupSession backupSession: j.getBackupSessions())
			{
				for(TaskSession t:backupSession.getTaskSessions())
				{
					t.connectOIB();
				}
			}
		}
	}

	private void findLatestBackupSessions()
	{
		for(Vm vm:vms)
		{
			vm.setLatestTaskSession();
		}
	}

	public void populateModel(CachingModelInstanceImpl model, ProbeAttributeHandler patt)
	{

		rs = new ReplicationService(model);
		// InstanceID is the server name prefixed with "VeeamBackupServer.", for example
		// VeeamBackupServer.HOST.
		rs.setInstanceID(new StringBuilder("VeeamBackupServer.").append(serverName).toString());
		rs.setElementName("VeeamBackupServer");
		rs.setName(serverName);
		rs.setSystemName(serverName);
		rs.setCustomAttribute("version", getVersion());
		rs.setCustomAttribute("sqlServiceName", serviceName);

		// Relies on populate having found the server row.
		server.populateModel(model, rs);

		// Files from all jobs are merged by key, a later job's entry replacing an earlier one with
		// the same key, and are attached to repositories after the job loop.
		Map<String,BackupFile> files = new HashMap<String,BackupFile>();

		//	Populate Backup Jobs as RelaySystem	
		for(Job j:jobs)
		{
			files.putAll(j.getFiles());		//Need to create a map of all files, in order to populate them in the correct repository (later on)

			// Removed jobs are still written to the model but are not linked to the service as
			// owned elements.
			if(j.isRemoved())
			{
				j.populateModel(model, rs, patt);
			}
			else
			{
				rs.assocAddOwningJobElementOwnedElement(j.populateModel(model, rs, patt));
				// Outside version 7, each job is also linked to every repository whose id equals
				// its backup repository id.
				if(getVersion()!=7)
				{
					if(!repos.isEmpty())
					{
						for(BackupRepository r:repos)
						{
							if((j.getBackupRepositoryId()!=null) && (r.getId() != null) && (j.getBackupRepositoryId().equals(r.getId())))
								j.populateModel(model, rs, patt).assocAddConcreteComponentPartComponent(r.populateModel(model));
						}
					}
				}
			}
		}
		for(BackupRepository r:repos)
		{
			rs.assocAddConcreteComponentPartComponent(r.populateModel(model));
			if(!files.isEmpty()&&r.getPath()!=null)
			{
				for(BackupFile f:files.values())
				{
					// Matching is by substring: a repository path D:\Backups claims file
					// D:\Backups\job1\a.vbk, and a file can attach to every repository whose path
					// it contains.
					if(f.getFilePath().contains(r.getPath()))
					{
						r.populateModel(model).assocAddDirectoryContainsFilePartComponent(f.populateModel(model));
					}
				}
			}
		}
		log.debug(new StringBuilder("Veeam jobs: ").append(jobs.size()).append(", repositories: ").append(repos.size()).append(", VMs: ").append(vms.size()).append(", resource pools: ").append(rps.size()).append(", hosts: ").append(hosts.size()).append(", files: ").append(files.size()).toString());
	}

	public VeeamEntity findMachine(String id) 
	{
		// Version 7 compares ids, other versions bObject ids; VMs are searched before resource
		// pools, and the first match is returned.
		for(Vm vm:vms)
			if(version==7)
			{
				if(vm.getId().equals(id))
					return vm;
			}
			else
			{
				if(vm.getBObjId().equals(id))
					return vm;
			}
		for(VeeamResourcePool vrp:rps)
			if(version==7)
			{
				if(vrp.getId().equals(id))
					return vrp;
			}
			else
			{
				if(vrp.getBObjId().equals(id))
					return vrp;
			}
		return null;
	}

	public Host findHost(String id) 
	{
		for(Host host:hosts)
			if(host.getId().equals(id))
				return host;
			
		return null;
	}

	/**
	 * Returns the first job whose non-null id equals the given id; populateJobs uses it to drop
	 * duplicate rows.
	 */
	private Job findIdenticalJob(String id) 
	{
		for(Job job:jobs)
			if(job.getId() != null)
				if(job.getId().equals(id))
					return job;
		return null;
	}

	private BackupRepository findIdenticalRepositories(String id) 
	{
		for(BackupRepository repo:repos)
			if(repo.getId() != null)
				if(repo.getId().equals(id))
					return repo;
		return null;
	}

	/**
	 * Walks every point of every job and returns the first OIB whose id equals the given id, or
	 * null, so it only finds anything after populateJobs has run.
	 */
	public OIB findOIB(String id)
	{
		for(Job j: jobs)
		{
			for(Point p: j.getPoints())
			{
				for(OIB oib: p.getOIBs())
				{
					if((oib != null) && (oib.getId() != null) && (oib.getId().equals(id)))
						return oib;
				}
			}
		}
		return null;
	}

	public ReplicationService getReplicationService() 
	{
		return this.rs;
	}

	public Integer getVersion() 
	{
		return version;
	}

}
