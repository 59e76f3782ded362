/*
 * Base cache store that hands out ProbeCacheStorage objects keyed by target, probe class name and
 * an optional extra id. Subclasses map the abstract stream hooks to real storage. Each storage is
 * an inner RelayProbeCacheStorage that takes a cache mode when it is created and calls back into
 * this instance's getInput, getOutput, getInfoInput and getInfoOutput. A cache object is written
 * with Java serialization when it is Serializable and as XML otherwise; loading detects the format
 * by peeking at the stream header. Each data entry has a matching info entry that records when it
 * was created.
 */
package com.fennerix.discovery.cache;

import com.fennerix.discovery.Probe;
import com.fennerix.discovery.ScanProbe;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.TargetSet;
import com.fennerix.util.xml.XmlUtil;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectStreamConstants;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.Iterator;

public abstract class AbstractCacheStorage implements CacheStorage {
	private static String DATA_FILE_SUFFIX = ".cache";
	protected static String INFO_FILE_SUFFIX = ".info";
	/**
	 * The mode is copied into each storage when it is created, so changing it later does not
	 * affect storages already handed out.
	 */
	private CacheMode cacheModeProbe;
	private CacheMode cacheModeScanProbe;

	public void setCacheModeProbe(CacheMode mode) {
		cacheModeProbe = mode;
	}

	public void setCacheModeScanProbe(CacheMode mode) {
		cacheModeScanProbe = mode;
	}
	
	public CacheMode getCacheModeProbe() {
		return cacheModeProbe;
	}
	
	public CacheMode getCacheModeScanProbe() {
		return cacheModeScanProbe;
	}
	
	public CacheProperties getFirstProperties() throws IOException {
		return findFirstCacheProperties();
	}

	public ProbeCacheStorage getProbeCacheStorage(Target target, Probe probe) {
		// Keyed by the target's address and the probe's simple class name; the probe's class
		// loader is later used to resolve deserialized classes.
		return new RelayProbeCacheStorage(target.getAddress(), probe.getClass().getSimpleName(), cacheModeProbe, probe.getClass().getClassLoader());
	}
	
	public ProbeCacheStorage getProbeCacheStorage(TargetSet targets, ScanProbe probe) {
		String extraId = null;
		Iterator<Target> iter = targets.getTargets().iterator();
		Target firstTarget = iter.next();
		Target lastTarget = null;

		if (firstTarget != null) {
			while (iter.hasNext()) {
				lastTarget = iter.next();
			}
			extraId = firstTarget.getAddress();
		}

		if (lastTarget != null) {
			extraId = new StringBuilder().append(extraId).append("-").append(lastTarget.getAddress()).toString();
		}

		return new RelayProbeCacheStorage(extraId, probe.getClass().getSimpleName(), cacheModeScanProbe, probe.getClass().getClassLoader());
	}
	
	public ProbeCacheStorage getAddressResolveCacheStorage() {
		// Fixed key "address" with probe name "resolve", under the per-probe cache mode.
		return new RelayProbeCacheStorage("address", "resolve", cacheModeProbe, getClass().getClassLoader());
	}

	public void dispose(){
		
	}
	
	public static String genFilename(String target, String probeName, String extraId) {
		String filename = new StringBuilder().append(target).append("_").append(probeName).toString();
		if (extraId != null) {
			filename = new StringBuilder().append(filename).append("_").append(extraId).toString();
		}

		filename = new StringBuilder().append(filename).append(DATA_FILE_SUFFIX).toString();

		return filename;
	}

	/**
	 * Same naming as genFilename but with the ".info" suffix, so each data entry and its info
	 * entry share a base name.
	 */
	public static String genInfoFilename(String target, String probeName, String extraId) {
		String filename = new StringBuilder().append(target).append("_").append(probeName).toString();
		if (extraId != null) {
			filename = new StringBuilder().append(filename).append("_").append(extraId).toString();
		}

		filename = new StringBuilder().append(filename).append(INFO_FILE_SUFFIX).toString();

		return filename;
	}

	protected abstract InputStream getInput(String target, String probeName, String extraId) throws IOException;

	protected abstract OutputStream getOutput(String target, String probeName, String extraId) throws IOException;

	protected abstract InputStream getInfoInput(String target, String probeName, String extraId) throws IOException;

	protected abstract OutputStream getInfoOutput(String target, String probeName, String extraId) throws IOException;

	protected abstract CacheProperties findFirstCacheProperties()throws IOException;

	/**
	 * The stream is closed after loading, so callers must not reuse it.
	 */
	protected CacheProperties readProperties(InputStream input) throws IOException {
		CacheProperties properties = new CacheProperties(input);
		input.close();
		return properties;
	}
	
	@Override
	public String toString() {
		return new StringBuilder().append(this.getClass().getSimpleName()).append(":[scanMode:").append(cacheModeScanProbe)
				.append(", probeMode:").append(cacheModeProbe).append("]").toString();
	}

	
	/**
	 * Non-static inner class, so every storage uses the stream hooks of the outer instance that
	 * created it.
	 */
	private class RelayProbeCacheStorage implements ProbeCacheStorage {
		String target;
		String probeName;
		CacheMode cacheMode;
		private ClassLoader classLoader;
		private XmlUtil xmlUtil;

		public RelayProbeCacheStorage(String target, String probeName, CacheMode cacheMode, ClassLoader classLoader) {
			this.target = target;
			this.probeName = probeName;
			this.cacheMode = cacheMode;
			this.classLoader = classLoader;

			this.xmlUtil = new XmlUtil(classLoader);
			xmlUtil.useInterning(); // reduce memory overhead with heavy reuse
									// of strings
		}

		public CacheMode getCacheMode() {
			return cacheMode;
		}

		/**
		 * Opens the data entry and detects its format. It decodes the entry either by
		 * deserializing it or by reading XML as the given type, then attaches the info entry's
		 * properties if present. Every failure, including a null stream from the hook, becomes a
		 * CacheException.
		 */
		public <T> CacheHolder<T> loadCache(Class<T> type, String extraId) throws CacheException {
			InputStream input = null;
			try {
				input = getInput(target, probeName, extraId);
			} catch (IOException e) {
				throw new CacheException(new StringBuilder().append("Failed to get cache for target:").append(target).append(" probe:").append(probeName)
						.append(" extraId:").append(extraId).append(" >> ").append(e).toString(), e);
			}

			if (input == null) {
				throw new CacheException(new StringBuilder().append("No cache found for target:").append(target).append(" probe:").append(probeName)
						.append(" extraId:").append(extraId).toString(), null);
			}

			CacheHolder<T> result = null;

			boolean serialized;
			try {
				// Peeking needs mark/reset so the header bytes stay in the stream for the decoder;
				// a BufferedInputStream adds mark support when the source lacks it.
				if (!input.markSupported()) {
					input = new BufferedInputStream(input);
				}
				input.mark(2);
				// The two bytes are combined big-endian and compared with Java serialization's
				// stream header; any other start is treated as XML.
				short magic = (short) ((input.read() << 8) | input.read());
				serialized = magic == ObjectStreamConstants.STREAM_MAGIC;
				input.reset();
			} catch (IOException e) {
				try {
					input.close();
				} catch (IOException ioe) {
				}
				throw new CacheException(new StringBuilder().append("Failed reading cache for target:").append(target).append(" probe:").append(probeName)
						.append(" extraId:").append(extraId).toString(), e);
			}

			if (serialized) {
				ObjectInputStream oin;
				try {
					// Classes are looked up first through the probe's class loader, so types that
					// only that loader can see still deserialize; the default lookup is the
					// fallback.
					oin = new ObjectInputStream(input) {
						@Override
						public Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
							try {
								return classLoader.loadClass(desc.getName());
							} catch (Exception e) {
								return super.resolveClass(desc);
							}
						}
					};
					@SuppressWarnings("unchecked")
					T o = (T) oin.readObject();

					result = new CacheHolder<T>(o);
					// Closing the ObjectInputStream also closes the underlying input.
					oin.close();
				} catch (Exception e) {
					try {
						input.close();
					} catch (IOException ioe) {
					}

					throw new CacheException(new StringBuilder().append("Failed reading serialized cache for target:").append(target).append(" probe:").append(probeName)
							.append(" extraId:").append(extraId).toString(), e);
				}
			} else {
				try {
					T o = xmlUtil.readFromStream(type, input);
					result = new CacheHolder<T>(o);
				} catch (Exception e) {
					throw new CacheException(new StringBuilder().append("Failed reading XML cache for target:").append(target).append(" probe:").append(probeName)
							.append(" extraId:").append(extraId).toString(), e);
				} finally {
					try {
						input.close();
					} catch (IOException ioe) {
					}
				}
			}

			// The info entry is optional: a null stream leaves the holder's properties null.
			InputStream infoInput = null;
			try {
				infoInput = getInfoInput(target, probeName, extraId);

				if (infoInput != null) {
					result.setProperties(new CacheProperties(infoInput));
				}
			} catch (IOException e) {
				throw new CacheException(new StringBuilder().append("Failed to get cache info InputStream for target:").append(target).append(" probe:").append(probeName)
						.append(" extraId:").append(extraId).toString(), e);
			} finally {
				if (infoInput != null) {
					try {
						infoInput.close();
					} catch (IOException e) {
					}
				}
			}

			return result;
		}

		@Override
		public void saveCache(Object cacheObject, String extraId) throws CacheException {
			OutputStream output = null;
			try {
				output = getOutput(target, probeName, extraId);
			} catch (IOException e) {
				throw new CacheException(new StringBuilder().append("Failed to get cache OutputStream for target:").append(target).append(" probe:").append(probeName)
						.append(" extraId:").append(extraId).toString(), e);
			}

			if (output == null) {
				throw new CacheException(new StringBuilder().append("Failed to get cache OutputStream for target:").append(target).append(" probe:").append(probeName)
						.append(" extraId:").append(extraId).toString(), null);
			}

			// Objects that are not Serializable go through XmlUtil, and loadCache tells the two
			// apart by the header, so both formats can sit in the same storage.
			if (cacheObject instanceof Serializable) {
				ObjectOutputStream oos;
				try {
					oos = new ObjectOutputStream(output);
					oos.writeObject(cacheObject);
					oos.close();
				} catch (Exception e) {
					try {
						output.close();
					} catch (IOException ioe) {
					}

					throw new CacheException(new StringBuilder().append("Failed writing serialized cache for target:").append(target).append(" probe:").append(probeName)
							.append(" extraId:").append(extraId).toString(), e);
				}
			} else {
				try {
					xmlUtil.writeToStream(cacheObject, output);
				} catch (Exception e) {
					throw new CacheException(new StringBuilder().append("Failed writing XML cache for target:").append(target).append(" probe:").append(probeName)
							.append(" extraId:").append(extraId).toString(), e);
				} finally {
					try {
						output.close();
					} catch (IOException ioe) {
					}
				}
			}

			CacheProperties props = new CacheProperties();
			props.setCreated(new Date());

			OutputStream output2 = null;
			try {
				output2 = getInfoOutput(target, probeName, extraId);
				// This CacheException is not an IOException, so it passes the catch below
				// unchanged while the finally block still runs.
				if (output2 == null) {
					throw new CacheException(new StringBuilder().append("Failed to get cache info OutputStream for target:").append(target).append(" probe:").append(probeName)
							.append(" extraId:").append(extraId).toString(), null);
				}
				props.store(output2, null);
			} catch (IOException e) {
				throw new CacheException(new StringBuilder().append("Failed to get cache info OutputStream for target:").append(target).append(" probe:").append(probeName)
						.append(" extraId:").append(extraId).toString(), e);
			} finally {
				if (output2 != null) {
					try {
						output2.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
