/*
 * Discovers a Nutanix environment over HTTP and builds a model of its elements. call picks a
 * working credential, fills a NutanixCache by reading seven paginated lists through a connector
 * whose interceptor is given the cache, and saves that cache; if a saved cache loads, that step is
 * skipped. populateModel then issues the same seven requests and hands each entity to an
 * ElementFactory that writes into the shared model instance mInst, marking the result partial when
 * a list fails. Last, VMs whose OS caption matches the smart-target options stored in the cache
 * are reported as new targets through their IP endpoints.
 */
package com.fennerix.discovery.probe.nutanix;

import com.fennerix.cim.core.coreelements.ManagedElement;
import com.fennerix.cim.core.service.HostedAccessPoint;
import com.fennerix.cim.network.protocolendpoints.BindsToLANEndpoint;
import com.fennerix.cim.network.protocolendpoints.IPProtocolEndpoint;
import com.fennerix.cim.network.protocolendpoints.LANEndpoint;
import com.fennerix.cim.system.operatingsystem.InstalledOS;
import com.fennerix.cim.system.operatingsystem.OperatingSystem;
import com.fennerix.cim.system.systemelements.ComputerSystem;
import com.fennerix.cim.system.systemelements.VirtualComputerSystem;
import com.fennerix.discovery.CredentialTestResult;
import com.fennerix.discovery.CredentialTester;
import com.fennerix.discovery.CustomizableAbstractProbe;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.OptionDef;
import com.fennerix.discovery.PlatformTargetSpec;
import com.fennerix.discovery.ProbeResult;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.connector.http.BasicInterceptor;
import com.fennerix.discovery.connector.http.ConnectorBuilder;
import com.fennerix.discovery.connector.http.HttpConnector;
import com.fennerix.discovery.connector.http.HttpConnectorException;
import com.fennerix.discovery.connector.http.requests.PaginatedHttpRequest;
import com.fennerix.discovery.connector.http.responses.ResponseIterator;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.pat.ProbeAttributeHandler;
import com.fennerix.discovery.probe.nutanix.api.requests.ClustersListRequest;
import com.fennerix.discovery.probe.nutanix.api.requests.DisksRequest;
import com.fennerix.discovery.probe.nutanix.api.requests.HostsListRequest;
import com.fennerix.discovery.probe.nutanix.api.requests.ProtectionRulesListRequest;
import com.fennerix.discovery.probe.nutanix.api.requests.StorageContainersRequest;
import com.fennerix.discovery.probe.nutanix.api.requests.VirtualDisksRequest;
import com.fennerix.discovery.probe.nutanix.api.requests.VmsListRequest;
import com.fennerix.discovery.probe.nutanix.api.responses.ClustersListData;
import com.fennerix.discovery.probe.nutanix.api.responses.DisksData;
import com.fennerix.discovery.probe.nutanix.api.responses.HostsListData;
import com.fennerix.discovery.probe.nutanix.api.responses.ProtectionRulesListData;
import com.fennerix.discovery.probe.nutanix.api.responses.StorageContainersData;
import com.fennerix.discovery.probe.nutanix.api.responses.VirtualDisksData;
import com.fennerix.discovery.probe.nutanix.api.responses.VmsListData;
import com.fennerix.discovery.probe.nutanix.elements.ElementFactory;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.model.CachingModelInstanceImpl;
import com.fennerix.model.ClassifyUtil;
import com.fennerix.model.ElementClass;
import com.fennerix.model.OsType;
import com.fennerix.validation.ip.IPAddressValidator;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class NutanixProbe extends CustomizableAbstractProbe implements CredentialTester {

	private final Logger log = LoggerFactory.getLogger(this.getClass());

	/**
	 * Model built by one run of call; populateModel fills it and generateSmartTargets reads it, so
	 * it must be set before either runs.
	 */
	private CachingModelInstanceImpl mInst = null;

	/**
	 * Set to true by any inventory step in populateModel that throws, and handed to the
	 * ProbeResult so a run with some lists missing is reported as partial.
	 */
	private boolean partialResult = false;

	@Override
	public ProbeResult call() throws Exception {
		final UserCredential uc;
		Target target = getTarget();
		// Raw list of the matching user credentials; it is cast to List<UserCredential> in the
		// login loop below.
		final List credentials = getCredentials("Nutanix", UserCredential.class);
		if (credentials.size() <= 0) {
			return new ProbeResult(
					com.fennerix.discovery.ProbeResult.Status.NO_CREDENTIALS,
					"No credentials");
		}

		uc = null;
		mInst = new CachingModelInstanceImpl(false);

		NutanixCache cache = loadCache(NutanixCache.class, null);
		final ElementFactory factory = new ElementFactory();

		final ProbeAttributeHandler patHandler = getPossibleAttributesHandler();

		CredentialTestResult credResult = null;

		boolean loggedIn = false;
		Credential credential = uc;

		// The login loop and the fetch only run when no cache could be loaded. With a loaded
		// cache, credential keeps the value set above and the model is built from that cache.
		if (cache == null) {
			cache = new NutanixCache();
			try {
				// Credentials are tried in list order and the first one whose test returns OK is
				// used; later ones are never tested.
				for (final UserCredential possibleUc : (List<UserCredential>) credentials) {
					credResult = testCredential(possibleUc, getTarget(), cache, true);
					if ((credResult != null)
							&& (credResult.getResult().equals(CredentialTestResult.Result.OK))) {
						log.debug("Login succeeded with credential: " + possibleUc);
						log().info("Login succeeded with credential: " + possibleUc);

						loggedIn = true;
						credential = possibleUc;

						break;
					}
				}
				// With no working credential, the status comes from the last credential tested.
				// Unreachable maps to NO_RESPONSE, access denied to NO_VALID_CREDENTIALS, and any
				// other non-OK result to ABORTED.
				if (!loggedIn) {
					if (credResult.getResult().equals(CredentialTestResult.Result.UNREACHABLE)) {
						return new ProbeResult(
								com.fennerix.discovery.ProbeResult.Status.NO_RESPONSE);
					} else if (credResult.getResult().equals(CredentialTestResult.Result.ACCESS_DENIED)) {
						return new ProbeResult(
								com.fennerix.discovery.ProbeResult.Status.NO_VALID_CREDENTIALS);
					} else if (!(credResult.getResult().equals(CredentialTestResult.Result.OK))) {
						return new ProbeResult(
								com.fennerix.discovery.ProbeResult.Status.ABORTED);
					}
				}

				populateCache(cache, target, credential, getPort(credential));

			} finally {
				// Runs on every exit from the try, including the early returns after a failed
				// login, so the new cache is saved even when it holds no fetched data.
				saveCache(cache, null);
			}
		}
		if (aborted()) {
			return new ProbeResult(com.fennerix.discovery.ProbeResult.Status.ABORTED);
		}
		populateModel(cache, target, credential, getPort(credential), factory, patHandler);

		factory.getFactoryStatistics().prettyPrint(log());

		if (aborted()) {
			return new ProbeResult(com.fennerix.discovery.ProbeResult.Status.ABORTED);
		}

		// The smart-target flags are read from the cache, not from the credential, so a run that
		// reuses a saved cache keeps the options in force when that cache was filled.
		generateSmartTargets(mInst, cache.isOptionEnabled(OptionDef.NUTANIX_CREATE_CLIENT_SMART_TARGETS), cache.isOptionEnabled(OptionDef.NUTANIX_CREATE_SERVER_SMART_TARGETS));

		this.progress(100);
		if (patHandler != null) {
			patHandler.reportAvailableAttributes();
		}
		return new ProbeResult(mInst, this.partialResult);
	}

	/**
	 * Public entry for testing one credential. It passes no cache and false, so the test does not
	 * write into any cache.
	 */
	public CredentialTestResult testCredential(final Credential credential, final Target target) {
		return testCredential(credential, target, null, false);
	}

	/**
	 * Builds a new NutanixCredentialTester on each call and passes it the port from getPort for
	 * this credential.
	 */
	private CredentialTestResult testCredential(final Credential credential, final Target target,
			final NutanixCache cache, final boolean cacheContainsData) {
		final NutanixCredentialTester tester = new NutanixCredentialTester();
		return tester.testCredential(credential, target, getPort(credential), cache, cacheContainsData);
	}

	/**
	 * Reads the seven lists in a fixed order and converts each entity through the factory into
	 * mInst. Each list has its own try, so a failure sets partialResult, is logged, and the next
	 * list still runs. Progress moves through 10, 30, 40, 50, 60, 80 and 90.
	 */
	private void populateModel(final NutanixCache cache, final Target target, final Credential credential,
			final Integer port,
			final ElementFactory factory, final ProbeAttributeHandler patHandler) {
		final HttpConnector connector;
		try {
			// Same settings as the connector in populateCache except the last interceptor flag,
			// which is false here. The interceptor gets a snapshot of aborted() taken at build
			// time.
			connector = new ConnectorBuilder(target, credential, port).readTimeout(300).trustAllCertsAndHosts()
					.addInterceptor(new BasicInterceptor(cache, new AtomicBoolean(aborted()), false)).build();
		} catch (final HttpConnectorException e) {
			log.warn("Failed to initialize http connector to populate model ", e);
			// Without a connector nothing is added to the model. partialResult is not set on this
			// path.
			return;
		}

		try {
			final ResponseIterator<ProtectionRulesListData.ProctectionRuleEntity, ProtectionRulesListData> iterator = connector.executePaginatedRequest(
					new ProtectionRulesListRequest());
			while (iterator.hasNext()) {
				final ProtectionRulesListData.ProctectionRuleEntity next = iterator.next();
				factory.toProctectionPolicy(next);
			}
		} catch (final Exception e) {
			this.partialResult = true;
			logException("Failed to inventory protection policies", e);
		}
		progress(10);

		try {
			final ResponseIterator<VmsListData.VMEntity, VmsListData> iterator = connector.executePaginatedRequest(new VmsListRequest());
			while (iterator.hasNext()) {
				final VmsListData.VMEntity candidate = iterator.next();
				factory.toVirutalComputerSystem(candidate, mInst, patHandler);
			}
		} catch (final Exception e) {
			this.partialResult = true;
			logException("Failed to inventory virtual machines", e);
		}

		progress(30);

		// Abort check after the VM list. On abort the connector is shut down and the method
		// returns before linkEntities, leaving the model unlinked.
		if (aborted()) {
			try {
				connector.shutdown();
			} catch (final HttpConnectorException e) {
				log.warn("Failed to shutdown the http connector after populating cache ", e);
			}
			return;
		}

		try {
			final ResponseIterator<ClustersListData.ClusterEntity, ClustersListData> iterator = connector.executePaginatedRequest(
					new ClustersListRequest());
			while (iterator.hasNext()) {
				final ClustersListData.ClusterEntity candidate = iterator.next();
				factory.toCluster(candidate, mInst, patHandler);
			}
		} catch (final Exception e) {
			this.partialResult = true;
			logException("Failed to inventory clusters", e);
		}

		progress(40);

		try {
			final ResponseIterator<HostsListData.HostEntity, HostsListData> iterator = connector.executePaginatedRequest(
					new HostsListRequest());
			while (iterator.hasNext()) {
				final HostsListData.HostEntity candidate = iterator.next();
				factory.toHost(candidate, mInst, patHandler);
			}
		} catch (final Exception e) {
			this.partialResult = true;
			logException("Failed to inventory cluster nodes", e);
		}

		progress(50);

		// Second abort check, after clusters and hosts; same early exit as above.
		if (aborted()) {
			try {
				connector.shutdown();
			} catch (final HttpConnectorException e) {
				log.warn("Failed to shutdown the http connector after populating cache ", e);
			}
			return;
		}

		try {
			final ResponseIterator<DisksData.DiskEntity, DisksData> iterator = connector.executePaginatedRequest(
					new DisksRequest());
			while (iterator.hasNext()) {
				final DisksData.DiskEntity candidate = iterator.next();
				factory.toDisk(candidate, mInst);
			}
		} catch (final Exception e) {
			this.partialResult = true;
			logException("Failed to inventory physical disks", e);
		}

		progress(60);

		try {
			final ResponseIterator<VirtualDisksData.VirtualDiskEntity, VirtualDisksData> iterator = connector.executePaginatedRequest(new VirtualDisksRequest());
			while (iterator.hasNext()) {
				final VirtualDisksData.VirtualDiskEntity candidate = iterator.next();
				factory.toLogicalDisk(candidate, mInst, patHandler);
			}
		} catch (final Exception e) {
			this.partialResult = true;
			logException("Failed to inventory virtual disks", e);
		}

		progress(80);

		try {
			final ResponseIterator<StorageContainersData.StorageContainerEntity, StorageContainersData> iterator = connector.executePaginatedRequest(
					new StorageContainersRequest());
			while (iterator.hasNext()) {
				final StorageContainersData.StorageContainerEntity candidate = iterator.next();
				factory.toStorageContainer(candidate, mInst);
			}
		} catch (final Exception e) {
			this.partialResult = true;
			logException("Failed to inventory storage containers", e);
		}

		progress(90);

		// Runs only after every list has been read, so the factory links across all the entities
		// it created in this run.
		factory.linkEntities();

		try {
			connector.shutdown();
		} catch (final HttpConnectorException e) {
			log.warn("Failed to shutdown the http connector after populating cache ", e);
		}
	}

	/**
	 * Copies the two smart-target options from the credential into the cache, then reads all seven
	 * lists only to drive their requests through the cache-aware interceptor. The entities
	 * themselves are dropped.
	 */
	private void populateCache(final NutanixCache cache, final Target target, final Credential credential,
			final Integer port) {
		Option smartClientOpt = getOption(credential, OptionDef.NUTANIX_CREATE_CLIENT_SMART_TARGETS);
		// Unboxing casts: a missing option or a null value would throw here, before any request is
		// made.
		if ((Boolean) smartClientOpt.getValue() == true) {
			cache.setEnableOption(OptionDef.NUTANIX_CREATE_CLIENT_SMART_TARGETS);
		}

		Option smartServerOpt = getOption(credential, OptionDef.NUTANIX_CREATE_SERVER_SMART_TARGETS);
		if ((Boolean) smartServerOpt.getValue()) {
			cache.setEnableOption(OptionDef.NUTANIX_CREATE_SERVER_SMART_TARGETS);
		}

		HttpConnector connector = null;

		try {
			connector = new ConnectorBuilder(target, credential, port).readTimeout(300).trustAllCertsAndHosts()
					.addInterceptor(new BasicInterceptor(cache, new AtomicBoolean(aborted()), true)).build();
		} catch (final HttpConnectorException e) {
			// On failure connector stays null and the request loop below is skipped. The options
			// set above are still in the cache that call saves.
			log.warn("Failed to initialize http connector to populate cache ", e);
		}

		// Same seven requests, in the same order, as populateModel.
		final List<PaginatedHttpRequest<?>> requests = Arrays.asList(
				new ProtectionRulesListRequest(),
				new VmsListRequest(),
				new ClustersListRequest(),
				new HostsListRequest(),
				new DisksRequest(),
				new VirtualDisksRequest(),
				new StorageContainersRequest()
				);

		if (connector != null) {
			for (final PaginatedHttpRequest<?> rq : requests) {
				try {
					// Abort is checked before each request. Breaking out still reaches the
					// shutdown below.
					if (aborted()) {
						break;
					}
					final ResponseIterator<?, ?> it = rq.execute(connector);
					// The items are discarded; draining the iterator is what makes it request
					// every page.
					while (it.hasNext()) {
						final Object next = it.next();
					}
					// The iterator wraps a failed page request in a RuntimeException
				} catch (final HttpConnectorException | RuntimeException e) {
					log.warn("Failed to populate cache with " + rq.getClass().getSimpleName(), e);
				}
			}
			try {
				connector.shutdown();
			} catch (final HttpConnectorException e) {
				log.warn("Failed to shutdown the http connector after populating cache ", e);
			}
		}
	}

	/**
	 * Uses the NUTANIX_PORT option only when it holds a value from 1 to 65535. For example, 8443
	 * is used, while 0, 70000 or a missing option all give 9440.
	 */
	private int getPort(final Credential credential) {
		int port = 9440;
		final Option portOption = getOption(credential, OptionDef.NUTANIX_PORT);

		if ((portOption != null) && (portOption.getValue() != null)) {
			if ((((Integer) portOption.getValue()) > 0) && (((Integer) portOption.getValue()) <= 65535)) {
				port = (Integer) portOption.getValue();
			}
		}
		return port;
	}

	/**
	 * Writes a one-line summary to the base-class logger and the full stack trace to this class's
	 * logger.
	 */
	private void logException(final String msg, final Throwable t) {
		// Prefer the readable message of an HttpConnectorException. It may be wrapped in other
		// exceptions, so check the causes as well.
		Throwable firstCause = t;

		// Walks the cause chain to the first HttpConnectorException. For example, a
		// RuntimeException thrown by the page iterator that wraps one gives that exception's
		// readable message.
		while ((firstCause != null) && !(firstCause instanceof HttpConnectorException)) {
			firstCause = firstCause.getCause();
		}

		if (firstCause instanceof HttpConnectorException) {
			log().warn(msg + ": " + ((HttpConnectorException) firstCause).humanReadableExceptionMessage());
		} else {
			log().warn(msg + ": " + t.getMessage());
		}
		if (t != null) {
			log.warn(msg, t);
		}
	}

	/**
	 * For each VM in the model, checks each installed OS that has a caption. The caption must
	 * match Client with createClientTarget set, or Server with createServerTarget set. For
	 * example, a caption classed as Server and Linux with createServerTarget true gives FOUND_SSH.
	 * A match that is neither Windows nor Linux creates nothing.
	 */
	public void generateSmartTargets(CachingModelInstanceImpl inst, boolean createClientTarget,
			boolean createServerTarget) {
		final Set<VirtualComputerSystem> vmMap = inst.getElements(VirtualComputerSystem.class);
		for (final VirtualComputerSystem vcs : vmMap) {
			final Set<InstalledOS> installedList = vcs.getAssociations(InstalledOS.class);

			// A VM with several installed OS associations can trigger createSmartTarget once for
			// each matching one.
			for (final InstalledOS installed : installedList) {
				final ElementClass temp = installed.getOtherEnd(vcs);
				if (temp instanceof OperatingSystem) {
					final OperatingSystem os = (OperatingSystem) temp;
					if (os.getCaption() != null) {
						boolean trigger = false;
						final String osCapName = os.getCaption();

						if (ClassifyUtil.is(osCapName, OsType.Client) && createClientTarget) {
							trigger = true;
						}
						if (ClassifyUtil.is(osCapName, OsType.Server) && createServerTarget) {
							trigger = true;
						}
						if (trigger) {
							if (ClassifyUtil.is(osCapName, OsType.Windows)) {
								createSmartTarget(vcs,
										PlatformTargetSpec.FOUND_WINDOWS);
							} else if (ClassifyUtil.is(osCapName, OsType.Linux)) {
								createSmartTarget(vcs,
										PlatformTargetSpec.FOUND_SSH);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Follows HostedAccessPoint to a LANEndpoint, then BindsToLANEndpoint to an
	 * IPProtocolEndpoint, and reports one target per IP endpoint that has a usable address.
	 * Elements that are not a ComputerSystem are ignored.
	 */
	private void createSmartTarget(ManagedElement system, PlatformTargetSpec type) {
		if (system instanceof ComputerSystem) {
			ComputerSystem csOs = (ComputerSystem) system;
			Set<HostedAccessPoint> hapSs = csOs.getAssociations(HostedAccessPoint.class);
			for (HostedAccessPoint hap : hapSs) {
				ElementClass otherEnd = hap.getOtherEnd(csOs);
				if (otherEnd instanceof LANEndpoint) {
					LANEndpoint lep = (LANEndpoint) otherEnd;
					Set<BindsToLANEndpoint> bleps = lep.getAssociations(BindsToLANEndpoint.class);
					for (BindsToLANEndpoint blep : bleps) {
						ElementClass bepoe = blep.getOtherEnd(lep);
						if (bepoe instanceof IPProtocolEndpoint) {
							IPProtocolEndpoint ipep = (IPProtocolEndpoint) bepoe;
							// IPv4 is preferred. The IPv6 address is used only when the IPv4
							// address is missing or fails the non-loopback check, so an endpoint
							// with both yields a single IPv4 target.
							if ((ipep.getIPv4Address() != null) && IPAddressValidator.get()
									.isValidNonLoopbackIPv4(ipep.getIPv4Address())) {
								foundTarget(new Target(ipep.getIPv4Address()), type);
							} else if ((ipep.getIPv6Address() != null) && IPAddressValidator.get()
									.isValidNonLoopbackIPv6(ipep.getIPv6Address())) {
								foundTarget(new Target(ipep.getIPv6Address()), type);
							}
						}
					}
				}
			}
		}
	}

}
