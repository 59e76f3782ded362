/*
 * Manages the on-disk discovery caches of one project, keyed by discovery session.
 * getCacheStorageFromLocation picks or creates a storage for a session, either a fresh timestamped
 * folder when the cache mode saves or the newest existing folder or zip for the same schedule when
 * it only reads, and getAddressResolver attaches an address resolver that may be loaded from that
 * storage. finalizeSession saves the resolver, disposes the storage, forgets the session, then
 * prunes surplus old caches and zips the session's folder. The three session maps are shared state
 * and every public method that touches them is synchronized.
 */
package com.fennerix.discovery.node.impl;

import com.fennerix.backend.Project;
import com.fennerix.discovery.AddressResolver;
import com.fennerix.discovery.AddressResolverImpl;
import com.fennerix.discovery.DiscoverySessionInfo;
import com.fennerix.discovery.cache.AbstractCacheStorage;
import com.fennerix.discovery.cache.CacheException;
import com.fennerix.discovery.cache.CacheMode;
import com.fennerix.discovery.cache.CacheStorage;
import com.fennerix.discovery.cache.CacheStorageEmpty;
import com.fennerix.discovery.cache.CacheStorageFolder;
import com.fennerix.discovery.cache.CacheStorageZipFile;
import com.fennerix.discovery.cache.CachedAddressResolver;
import com.fennerix.discovery.cache.ProbeCacheStorage;
import com.fennerix.logging.LogBuilder;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.vfs.FolderCompressor;
import com.fennerix.vfs.IBase;
import com.fennerix.vfs.IFile;
import com.fennerix.vfs.IFolder;
import com.fennerix.vfs.VfsUtil;
import com.fennerix.vfs.impl.local.LocalFile;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/** Cache storage helper class */
public class CacheStorages {
	
	/**
	 * Produces a 23-character timestamp whose fields are zero-padded and ordered from year down to
	 * milliseconds, so cache names sort by creation time as plain strings; getTimestampFromCache
	 * relies on that fixed length.
	 */
	private static final SimpleDateFormat cacheDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss.SSS");
	private static final String CACHE_PREFIX = "cache_";

	/**
	 * The newest this many caches, counted over folders and zips together, are never pruned.
	 */
	private static final int MAX_ARCHIVED_CACHES = 5;
	
	/**
	 * Read by pruneOldCaches only; it only matters once there are more than MAX_ARCHIVED_CACHES
	 * caches.
	 */
	private Long cacheRetentionDays = null;
	
	private final Logger log = LoggerFactory.getLogger(getClass());
	
	private final Project project;
	/**
	 * Each session present here also has an entry in cacheFolderNames; finalizeSession removes
	 * both together.
	 */
	private final Map<DiscoverySessionInfo, CacheStorage> cacheStorages = new LinkedHashMap<>();
	private final Map<DiscoverySessionInfo, AddressResolver> addressResolvers = new LinkedHashMap<>();

	/** Key is session info and value is folder name */	
	private final Map<DiscoverySessionInfo, String> cacheFolderNames = new LinkedHashMap<>();
	
	public CacheStorages(Project project) {
		this.project = project;
	}
	
	/**
	 * Finalizes every open session, which may also prune and compress caches on disk.
	 */
	public synchronized void close() {
		// Iterate over a copy since finalizeSession removes entries
		for (final DiscoverySessionInfo sedi: new ArrayList<>(cacheStorages.keySet())) 
			finalizeSession(sedi);
	}
	
	/** Set for how many days caches beyond the newest archived ones are kept. <code>null</code> or <code>0</code> disables the age check. */
	public void setCacheRetentionDays(Long days) {
		this.cacheRetentionDays = days;
	}

	/**
	 * Zips the cache folder named folderName into a sibling "<folderName>.zip", then deletes the
	 * folder if the archive was written.
	 */
	private void compressCacheFolder(final IFolder cacheFolders, final String folderName) {
		// The folder is found by exact name among the "cache_" folders, so nothing happens if it
		// was never created, as for read-only sessions.
		final Collection<IFolder> cacheFolderList = getExistingCacheFolders(cacheFolders);
		for (final IFolder folder: cacheFolderList) {
			if (Objects.equals(folderName, folder.getName())) {
				{
					final LogBuilder logb = log.debugp("About to compress cache");
					logb.p("name", folder.toString());
					logb.log();				
				}
				
				final FolderCompressor compressor = new FolderCompressor();
				compressor.addFolder(folder);
				
				long fileSize = 0;

				try {
					final long start = System.currentTimeMillis();
					// The archive is written next to the folder, so its base name without ".zip"
					// matches the folder name and getExistingCaches sees both under one key.
					IFile zipFile = cacheFolders.newFile(folder.getName() + ".zip");
					final OutputStream stream = new BufferedOutputStream(zipFile.write(), 65536);
					try {
						compressor.toStream(stream);
						{
							fileSize = zipFile.getSize();
						}
					} catch (IOException e) {
						// A failed write removes the partial archive, then rethrows so the outer
						// catch skips deleting the source folder and the cache survives
						// uncompressed.
						try {
							zipFile.delete();
						} catch (IOException e2) {
							// Ignore, incomplete file will be left
						}
						throw e;
					} finally {
						stream.close();
					}
					final long time = System.currentTimeMillis();

					{
						final LogBuilder logb = log.debugp("Compressed cache");
						logb.p("time", time - start);
						logb.p("folder", folder.toString());
						logb.p("file", zipFile.toString());
						logb.p("size", fileSize);
						logb.log();
					}
				} catch (IOException e) {
					log.warn("Failed to compress cache folder: " + folder, e);
					// Skipping here is what keeps the folder when no archive was written.
					continue;
				}
				
				try {
					// Reached only after the archive was written and the stream closed without an
					// exception.
					VfsUtil.deleteFolderRecursive(folder);
				} catch (IOException e) {
					log.warn("Failed to remove cache folder after compressing it: " + folder, e);
				}
			}
		}
	}
	
	public synchronized void finalizeSession(DiscoverySessionInfo discoverySession) {
		final CacheMode cm = discoverySession.getCacheMode();
		CacheStorage cacheStorage = cacheStorages.get(discoverySession);
		final String folderName = cacheFolderNames.get(discoverySession);
		
		final AddressResolver ar = addressResolvers.get(discoverySession);

		if (cacheStorage != null) {
			// The resolver cache is written only when the session's mode saves and a resolver was
			// actually handed out through getAddressResolver.
			if (cm != null && cm.doSave() && ar != null) {
				final ProbeCacheStorage probeCacheStorage = cacheStorage.getAddressResolveCacheStorage();

				try {
					probeCacheStorage.saveCache(ar, null);				
				} catch(CacheException e) {
					log.warn("Failed writing address resolve cache", e);
				}
			}
			
			// All three maps are cleared before pruning, so pruneOldCaches protects only the
			// folders of sessions that are still open.
			cacheStorage.dispose();
			cacheStorages.remove(discoverySession);
			cacheFolderNames.remove(discoverySession);
			addressResolvers.remove(discoverySession);

			log.debug("Finalized cache storage for " + discoverySession);

			pruneAndCompressCache((AbstractCacheStorage) cacheStorage, folderName);
		}
	}
	
	/**
	 * Creates at most one resolver per session and returns that same instance on later calls.
	 * Without a storage it is a plain AddressResolverImpl; with one it is a CachedAddressResolver
	 * using the storage's probe cache mode, loaded from the cache when that mode loads, otherwise
	 * or on a read failure an empty one.
	 */
	public synchronized AddressResolver getAddressResolver(DiscoverySessionInfo discoverySession, CacheStorage cacheStorage) {
		AddressResolver ar = addressResolvers.get(discoverySession);
		
		if (ar == null) {
			if (cacheStorage != null) {
				final CacheMode cm = ((AbstractCacheStorage) cacheStorage).getCacheModeProbe();
				
				if (cm.doLoad()) {
					final ProbeCacheStorage probeCacheStorage = cacheStorage.getAddressResolveCacheStorage();
					
					try {
						ar = probeCacheStorage.loadCache(CachedAddressResolver.class, null).getData().setMode(cm);
					} catch (CacheException e) {
						/* Will typically happen if running discovery from an old cache */
						log.warn("Failed reading address resolve cache, probably running from old cache > " + e);
					}
				}
				
				if (ar == null) {
					ar = new CachedAddressResolver().setMode(cm);
				}
			} else
				ar = new AddressResolverImpl();
			
			addressResolvers.put(discoverySession, ar);
		}
		
		return ar;
	}
	
	/**
	 * Returns the same storage for a session on every call; returns null without a project,
	 * session or cache mode.
	 */
	public synchronized CacheStorage getCacheStorageFromLocation(DiscoverySessionInfo discoverySession) {
		CacheStorage cacheStorage = null;

		if (project == null || discoverySession == null)
			return null;
		
		CacheMode cacheMode = discoverySession.getCacheMode(); 
		
		if (cacheMode == null)
			return null;
		
		cacheStorage = cacheStorages.get(discoverySession);
		
		if (cacheStorage != null)
			return cacheStorage;
		
		final String createdDate = cacheDateFormat.format(new Date(discoverySession.getCreated()));
		final String schedulePart = "-" + discoverySession.getScheduleId();
		// Gives names of the form "cache_" + 23-character timestamp + "-" + schedule id.
		final String folderName = CACHE_PREFIX + createdDate + schedulePart;

		// Saving sessions always start a new folder; reading sessions never create one.
		if (cacheMode.doSave()) {
			final IFolder cacheFolders = project.getFolder();
			final IFolder cacheFolder = cacheFolders.getFolder(folderName, true);
			cacheStorage = new CacheStorageFolder(cacheFolder);
		} else {
			final IFolder cacheFolder = project.getFolder();
			// Only caches whose names end with this session's schedule suffix are candidates.
			final NavigableMap<String, IBase> cacheFolders = getExistingCaches(cacheFolder, schedulePart);
			
			if (!cacheFolders.isEmpty()) {
				// The highest key is the newest cache, since the names differ first in their
				// timestamp.
				final IBase old = cacheFolders.get(cacheFolders.lastKey());
				/* Read from last entry */
				
				if (old instanceof IFolder)
					cacheStorage = new CacheStorageFolder((IFolder) old);
				else {
					final LocalFile file = (LocalFile) old;
					String fileName = file.getName();

					try {
						// The second argument is the archive's base name followed by "/".
						cacheStorage = new CacheStorageZipFile(file.getFile().getAbsolutePath(), fileName.substring(0, fileName.length() - 4) + "/");
					} catch (IOException e) {
						log.error("Failed to open compressed cache storage: " + old, e);
					}
				}
			}
		}
		
		// When nothing usable exists, or the zip cannot be opened, an empty storage is used so
		// callers always get a non-null storage once the checks above pass.
		if (cacheStorage == null)
			cacheStorage = new CacheStorageEmpty();

		if (cacheStorage != null) {
			((AbstractCacheStorage) cacheStorage).setCacheModeProbe(cacheMode);
			((AbstractCacheStorage) cacheStorage).setCacheModeScanProbe(cacheMode);
		}
		
		// The name is recorded even for reading sessions, where no such folder is created.
		cacheFolderNames.put(discoverySession, folderName);
		cacheStorages.put(discoverySession, cacheStorage);
		
		return cacheStorage;
	}

	private Collection<IFile> getExistingCacheArchives(final IFolder cacheFolders) {
		final Collection<IFile> cacheFolderList = new ArrayList<>();
		for (final IBase e: cacheFolders.listFiles()) {
			if (e.getName().startsWith(CACHE_PREFIX) && e.getName().endsWith(".zip"))
				cacheFolderList.add((IFile) e);
		}
		return cacheFolderList;
	}

	private Collection<IFolder> getExistingCacheFolders(final IFolder cacheFolders) {
		final Collection<IFolder> cacheFolderList = new ArrayList<>();
		for (final IBase e: cacheFolders.listFolders()) {
			if (e.getName().startsWith(CACHE_PREFIX))
				cacheFolderList.add((IFolder) e);
		}
		return cacheFolderList;
	}

	/**
	 * Maps each cache's base name to its folder or zip, sorted ascending. A folder and a zip with
	 * the same base name share one key, and the folder wins because folders are added second. A
	 * null schedulePart accepts every cache.
	 */
	private NavigableMap<String, IBase> getExistingCaches(final IFolder cacheFolders, final String schedulePart) {
		final NavigableMap<String, IBase> cacheFolderList = new TreeMap<>();

		for (final IFile file: getExistingCacheArchives(cacheFolders)) {
			final String name = file.getName();
			final String noEnding = name.substring(0, name.length() - 4); // Remove .zip
			if (schedulePart == null || noEnding.endsWith(schedulePart))
				cacheFolderList.put(name.substring(0, name.length() - 4), file);
		}

		for (final IFolder folder: getExistingCacheFolders(cacheFolders)) {
			final String name = folder.getName();
			if (schedulePart == null || name.endsWith(schedulePart))
				cacheFolderList.put(folder.getName(), folder);
		}
		
		return cacheFolderList;
	}
		
	/**
	 * Pruning and compressing are skipped unless one of the storage's probe or scan-probe modes
	 * saves, so sessions that only read never change the cache folder.
	 */
	private void pruneAndCompressCache(AbstractCacheStorage cacheStorage, String folderName) {
		boolean doSave = false;

		if (cacheStorage != null)
			doSave = (cacheStorage.getCacheModeProbe() != null && cacheStorage.getCacheModeProbe().doSave() ||
				cacheStorage.getCacheModeScanProbe() != null && cacheStorage.getCacheModeScanProbe().doSave());
		
		if (project == null || !doSave)
			return;

		final IFolder cacheFolders = project.getFolder();
		pruneOldCaches(cacheFolders);
		compressCacheFolder(cacheFolders, folderName);
	}
	
	/**
	 * Parses the 23 characters after "cache_"; returns null for names without the prefix or whose
	 * timestamp does not parse.
	 */
	private Long getTimestampFromCache(final String name) {
		if (!name.startsWith(CACHE_PREFIX))
			return null;
		
		final String replaced = name.replaceFirst("^" + CACHE_PREFIX, "");
		final String datePart = replaced.substring(0, 23);

		try {
			return cacheDateFormat.parse(datePart).getTime();
		} catch(ParseException e) {
			// Ignore
			return null;
		}
	}

	/**
	 * Walks all caches newest first, keeps the first MAX_ARCHIVED_CACHES and marks the rest for
	 * deletion unless a retention period is set and their timestamp is newer than now minus that
	 * period. For example, with 8 caches and 7 retention days, the three oldest are candidates,
	 * and any of them created within the last 7 days is kept.
	 */
	private void pruneOldCaches(IFolder cacheFolders) {
		Set<String> inUse = new HashSet<>();
		inUse.addAll(cacheFolderNames.values()); // Ignore caches we're currently using

		final NavigableMap<String, IBase> existingCacheFolderList = getExistingCaches(project.getFolder(), null);
		
		if (!existingCacheFolderList.isEmpty()) {
			// With five or fewer caches nothing is deleted, whatever their age.
			if (existingCacheFolderList.size() <= MAX_ARCHIVED_CACHES)
				return;
			
			final long now = System.currentTimeMillis();
			// Null means no age check, so every cache beyond the newest five is deleted.
			final Long oldestTime = (cacheRetentionDays != null && cacheRetentionDays > 0) ? (now - TimeUnit.DAYS.toMillis(cacheRetentionDays)) : null;
			final Collection<IBase> purge = new ArrayList<>(existingCacheFolderList.size() - MAX_ARCHIVED_CACHES);
			
			{
				int cnt = 0;
				for (final Map.Entry<String, IBase> entry: existingCacheFolderList.descendingMap().entrySet()) {
					cnt++;

					if (cnt > MAX_ARCHIVED_CACHES) {
						if (oldestTime != null) {
							// A cache whose name does not parse to a timestamp is purged rather
							// than kept.
							final Long timestamp = getTimestampFromCache(entry.getValue().getName());
							
							if (timestamp != null && timestamp > oldestTime)
								/* Do not purge since it still should be kept */
								continue;
						}
						
						purge.add(entry.getValue());
					}
				}
			}
			
			for (final IBase folder: purge) {
				// Compared by name against cacheFolderNames, which holds folder names without the
				// ".zip" suffix.
				if (inUse.contains(folder.getName()))
					/* Don't purge caches that we're still using */
					continue;
				
				final LogBuilder logb = log.debugp("Removing cache");
				final long start = System.currentTimeMillis();

				try {
					if (folder instanceof IFolder)
						VfsUtil.deleteFolderRecursive((IFolder) folder);
					else
						((IFile) folder).delete();
					
					final long time = System.currentTimeMillis();
					
					logb.p("time", time - start);					
					if (folder instanceof IFolder)
						logb.p("folder", folder.toString());
					else
						logb.p("file", folder.toString());
					logb.log();
					
				} catch (IOException e) {
					// A failed deletion is logged and the loop goes on with the next cache.
					log.warn("Failed to delete old cache: " + folder, e);
				}
			}
		}
	}
}
