package com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennerix.discovery.Option;
import com.fennerix.discovery.ProbeLogger;
import com.fennerix.discovery.Target;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.HttpHeaderCredential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMDeviceDetails;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMDevices;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMErrorResponse;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMGroupMembers;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMGroups;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.MDM.MDMInstalledApplications;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Auth.AuthResponse;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Customers.Customer;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Customers.CustomerPage;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.GetResponse;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Computer.Detail.ComputerDetailsSummaryWrapp;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Installed.Software.InstalledSoftware;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Installed.Software.InstalledSoftwarePage;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Scan.Computer.ScanComputer;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Scan.Computer.ScanComputersPage;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Software.Computer.SoftwareComputer;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Software.Computer.SoftwareComputerPage;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Software.Software;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Inventory.Software.SoftwarePage;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.Page;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.SOM.Computer;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.SOM.ComputersPage;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.SOM.RemoteOffice;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.SOM.RemoteOfficePage;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.System.Summary.SystemSummary;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.System.Summary.SystemSummaryPage;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.ComputerDetailsSummaryV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.ComputerV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.CustomerV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralAPI.Responses.V2.SoftwareSummaryV2;
import com.fennerix.discovery.probe.desktop.central.DesktopCentralCache;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DesktopCentralClient
{
	private final String address;
	private final int port;
	private final boolean useHTTPS;
	private final ObjectMapper mapper = new ObjectMapper();
	private final OkHttpClient httpClient;
	private final Credential cred;
	private final Logger log;
	private final ProbeLogger probeLogger;
	private String authToken;
	private boolean isAborted = false;
	private final DesktopCentralCache cache;

	/**
	 * The maximum number of attempts to retry an HTTP request
	 */
	private static final int MAX_RETRY_ATTEMPTS = 3;

	/**
	 * The default delay between retrying requests when the server sends 429 Too Many Requests HTTP response 
	 */
	private static final int DEFAULT_RETRY_DELAY = 20;

	/**
	 * The amount by which the retry delay should increase after an attempt to correctly execute requests that return
	 * HTTP 429. By default, 1st attempt will be after 20 seconds, 2nd after 25 seconds and 3rd after 30
	 */
	private static final int RETRY_DELAY_INCREASE = 5;

	/**
	 * Takes effect before the next request is sent and between pages. Calls in progress return
	 * what they have gathered so far.
	 */
	public void abort()
	{
		isAborted = true;
	}

	public boolean isAborted()
	{
		return isAborted;
	}

	public DesktopCentralClient(OkHttpClient httpClient, Credential cred, Target target, Option<Integer> port,
			boolean useHTTPS, ProbeLogger probeLogger, DesktopCentralCache cache) throws IllegalArgumentException
	{
		this.httpClient = httpClient;
		this.log = LoggerFactory.getLogger(getClass());
		this.cred = cred;
		this.address = target.getAddress();
		this.port = validatePort(port);
		this.useHTTPS = useHTTPS;
		this.probeLogger = probeLogger;
		this.cache = cache;
	}

	/**
	 * Accepts 0-65535 inclusive. Anything else makes construction fail with
	 * IllegalArgumentException.
	 */
	private static int validatePort(Option<Integer> optionalPort) throws IllegalArgumentException
	{
		int port = optionalPort.getValue();
		if (port < 0 || port > 65535)
		{
			throw new IllegalArgumentException("port \"" + port + "\" is not in the valid range 0-65535");
		}

		return port;
	}

	/**
	 * The password goes in the query string, Base64 URL-encoded. urlForLog masks it in every log
	 * message built from the request URL.
	 */
	public GetResponse<AuthResponse> authenticate(UserCredential userCred) throws IOException
	{
		HttpUrl url = getBaseUrlBuilder().addPathSegments("desktop/authentication")
				.setQueryParameter("username", userCred.getUsername())
				.setQueryParameter("password", base64Encode(userCred.getPassword()))
				.setQueryParameter("auth_type", "local_authentication").build();
		Request req = new Request.Builder().url(url).build();

		return newCall(req, new TypeReference<GetResponse<AuthResponse>>() {});
	}

	/**
	 * Sends the header credential to the customers endpoint and returns the HTTP status. The
	 * result is null when the request cannot be executed.
	 */
	public Integer keyAuthenticate(HttpHeaderCredential httpHeaderCred) throws IOException
	{
		Request req = new Request.Builder()
				.url(useHTTPS ? "https://" + this.address + ":" + this.port + "/api/1.3/desktop/customers"
						: "http://" + this.address + ":" + this.port + "/api/1.3/desktop/customers")
				.addHeader("Authorization", httpHeaderCred.getAuthorizationHeader()).build();

		return getResponseCode(req);
	}

	/**
	 * Resolves the Authorization value once and caches it in authToken for the rest of this
	 * client's life; nothing here clears it. It is synchronized so concurrent first calls
	 * authenticate only once. A UserCredential costs one authentication request; an
	 * HttpHeaderCredential's header value is used directly as the token.
	 */
	private synchronized String getCachingAuthToken() throws IOException
	{
		if (this.authToken == null)
		{
			if (cred instanceof UserCredential)
			{
				GetResponse<AuthResponse> response = authenticate((UserCredential)cred);

				// A failed login throws instead of caching anything, so the next call tries to
				// authenticate again.
				if (response == null || !response.wasSuccessful())
				{
					throw new IOException("Error when authenticating: "
							+ (response == null ? "no successful response" : response.prettyError()));
				}
				else
				{
					this.authToken = response.getMessageResponse().getAuthentication().getAuthData().getAuthToken();
				}
			}
			else if (cred instanceof HttpHeaderCredential)
			{
				this.authToken = ((HttpHeaderCredential)cred).getAuthorizationHeader();

				if (this.authToken == null)
				{
					throw new IOException("Http Header Credential missing authorization header!");
				}
			}
			else
			{
				throw new IOException("Credential have wrong instance type!");
			}
		}

		return this.authToken;
	}

	private Request.Builder getDCAPIRequestBuilder(HttpUrl.Builder urlBuilder) throws IOException
	{
		HttpUrl url = urlBuilder.build();

		// The first request built here may trigger the authentication request inside
		// getCachingAuthToken.
		return new Request.Builder().url(url).addHeader("Authorization", getCachingAuthToken());
	}

	public List<CustomerV2> getCustomersV2() throws IOException
	{
		List<CustomerV2> customersList = new ArrayList<>();
		HttpUrl.Builder urlBuilder = getBaseUrlBuilderV2().addPathSegments("customers");

		Request req = getDCAPIRequestBuilder(urlBuilder).addHeader("Content-Type",
				"application/customerDetails.v1+json").build();
		CustomerV2[] customers = newCall(req, CustomerV2[].class);
		// A null result (abort or non-2xx status) yields an empty list rather than null.
		if (customers != null)
		{
			for (CustomerV2 c : customers)
			{
				customersList.add(c);
			}
		}

		return customersList;
	}

	/**
	 * V2 paging is 0-based with a fixed page size of 10000. A full page means more may follow. For
	 * example, 25000 computers take pages 0, 1 and 2 (10000, 10000, 5000). A null response stops
	 * paging and returns what was gathered.
	 */
	public Map<String, List<ComputerV2>> getComputersV2() throws IOException
	{
		boolean lastPageReached = false;
		int pageNumber = 0;
		Map<String, List<ComputerV2>> computersMap = new HashMap<>();

		HttpUrl.Builder urlBuilder = getBaseUrlBuilderV2().addPathSegments("som/computersInfo").setQueryParameter(
				"size", "10000");

		while (!lastPageReached)
		{
			urlBuilder = urlBuilder.setQueryParameter("page", String.valueOf(pageNumber));
			Request req = getDCAPIRequestBuilder(urlBuilder).addHeader("Accept", "application/somComputersInfo.v1+json")
					.addHeader("X-Customer", "All").build();
			ComputerV2[] computers = newCall(req, ComputerV2[].class);

			if (computers == null)
			{
				break;
			}

			for (ComputerV2 computer : computers)
			{
				String customerID = computer.getCustomerID();

				// Computers without a customer ID are dropped, because the map is keyed by
				// customer.
				if (customerID != null)
				{
					if (computersMap.containsKey(customerID))
					{
						computersMap.get(customerID).add(computer);
					}
					else
					{
						List<ComputerV2> computersList = new ArrayList<>();
						computersList.add(computer);
						computersMap.put(customerID, computersList);
					}
				}
			}

			// This must match the "size" parameter above; a different value would stop early or
			// request pages past the end.
			if (computers.length == 10000)
			{
				pageNumber++;
			}
			else
			{
				lastPageReached = true;
			}

			// Abort is checked only after a page has been merged, so an aborted run returns the
			// computers gathered so far.
			if (isAborted)
			{
				break;
			}
		}

		return computersMap;
	}

	public ComputerDetailsSummaryV2 getComputerSummaryV2(String resourceID, String customerID) throws IOException
	{
		HttpUrl.Builder urlBuilder = getBaseUrlBuilderV2().addPathSegments(
				"inventory/computers/" + resourceID + "/summary");
		Request req = getDCAPIRequestBuilder(urlBuilder).addHeader("Accept", "application/computerSummary.v1+json")
				.addHeader("X-Customer", customerID).build();

		return newCall(req, ComputerDetailsSummaryV2.class);
	}

	public List<SoftwareSummaryV2> getSoftwareSummaryV2(String resourceID, String customerID) throws IOException
	{
		List<SoftwareSummaryV2> softwareSummary = new ArrayList<>();
		HttpUrl.Builder urlBuilder = getBaseUrlBuilderV2().addPathSegments(
				"inventory/computers/" + resourceID + "/software");
		Request req = getDCAPIRequestBuilder(urlBuilder).addHeader("Accept", "application/softwareInfo.v1+json")
				.addHeader("X-Customer", customerID).build();
		SoftwareSummaryV2[] softwareSummaryV2Page = newCall(req, SoftwareSummaryV2[].class);

		// A null result yields an empty list, so callers cannot tell a failed call from a computer
		// with no software.
		if (softwareSummaryV2Page != null)
		{
			for (SoftwareSummaryV2 softwareSummaryPage : softwareSummaryV2Page)
			{
				softwareSummary.add(softwareSummaryPage);
			}
		}
		return softwareSummary;
	}

	public GetResponse<List<Computer>> getSOMComputers(String customerId) throws IOException
	{
		HttpUrl.Builder urlBuilder = addCustomerID(getBaseUrlBuilder().addPathSegments("som/computers"), customerId);

		return getPagedResponse(urlBuilder, 100, new TypeReference<GetResponse<ComputersPage>>() {});
	}

	public GetResponse<List<SystemSummary>> getSystemSummaries(String customerId) throws IOException
	{
		HttpUrl.Builder urlBuilder = addCustomerID(getBaseUrlBuilder().addPathSegments("patch/allsystems"), customerId);

		return getPagedResponse(urlBuilder, 100, new TypeReference<GetResponse<SystemSummaryPage>>() {});
	}

	public GetResponse<List<ScanComputer>> getInventoryScanComputers(String customerId) throws IOException
	{
		HttpUrl.Builder urlBuilder = addCustomerID(getBaseUrlBuilder().addPathSegments("inventory/scancomputers"),
				customerId);

		return getPagedResponse(urlBuilder, 100, new TypeReference<GetResponse<ScanComputersPage>>() {});
	}

	public GetResponse<List<InstalledSoftware>> getInventorySoftwareByComputer(String computerId, String customerId)
			throws IOException
	{
		HttpUrl.Builder urlBuilder = addCustomerID(getBaseUrlBuilder().addPathSegments("inventory/installedsoftware")
				.setQueryParameter("resid", computerId), customerId);

		return getPagedResponse(urlBuilder, 100, new TypeReference<GetResponse<InstalledSoftwarePage>>() {});
	}

	public GetResponse<List<Software>> getInventorySoftware(String customerId) throws IOException
	{
		HttpUrl.Builder urlBuilder = addCustomerID(getBaseUrlBuilder().addPathSegments("inventory/software"),
				customerId);

		return getPagedResponse(urlBuilder, 100, new TypeReference<GetResponse<SoftwarePage>>() {});
	}

	public GetResponse<List<SoftwareComputer>> getInventorySoftwareComputer(int softwareId, String customerId)
			throws IOException
	{
		HttpUrl.Builder urlBuilder = addCustomerID(getBaseUrlBuilder().addPathSegments("inventory/computers")
				.setQueryParameter("swid", Integer.toString(softwareId)), customerId);

		return getPagedResponse(urlBuilder, 100, new TypeReference<GetResponse<SoftwareComputerPage>>() {});
	}

	public GetResponse<List<RemoteOffice>> getSOMRemoteOffices(String customerId) throws IOException
	{
		HttpUrl.Builder urlBuilder = addCustomerID(getBaseUrlBuilder().addPathSegments("som/remoteoffice"), customerId);

		return getPagedResponse(urlBuilder, 100, new TypeReference<GetResponse<RemoteOfficePage>>() {});
	}

	public GetResponse<ComputerDetailsSummaryWrapp> getInventoryComputerDetails(final int resourceId,
			final String customerId) throws IOException
	{
		HttpUrl url = addCustomerID(getBaseUrlBuilder().addPathSegments("inventory/compdetailssummary")
				.setQueryParameter("resid", String.valueOf(resourceId)), customerId).build();

		Request req = new Request.Builder().url(url).addHeader("Authorization", getCachingAuthToken()).build();

		return newCall(req, new TypeReference<GetResponse<ComputerDetailsSummaryWrapp>>() {});
	}

	public GetResponse<List<Customer>> getCustomers() throws IOException
	{
		HttpUrl.Builder urlBuilder = getBaseUrlBuilder().addPathSegments("desktop/customers");

		return getResponse(urlBuilder, new TypeReference<GetResponse<CustomerPage>>() {});
	}

	// MDM APIs

	public MDMInstalledApplications getMDMInstalledApplications(long resourceId, String customerId) throws IOException
	{
		HttpUrl.Builder urlBuilder = getBaseMDMUrlBuilder().addPathSegments("devices").addPathSegments(
				String.valueOf(resourceId)).addPathSegments("apps");

		return getResponseMDM(urlBuilder, customerId, new TypeReference<MDMInstalledApplications>() {});
	}

	public MDMDeviceDetails getMDMDeviceDetails(long resourceId, String customerId) throws IOException
	{
		HttpUrl.Builder urlBuilder = getBaseMDMUrlBuilder().addPathSegments("devices").addPathSegments(
				String.valueOf(resourceId));

		return getResponseMDM(urlBuilder, customerId, new TypeReference<MDMDeviceDetails>() {});
	}

	public MDMGroupMembers getMDMGroupMembers(long groupId, String customerId) throws IOException
	{
		HttpUrl.Builder urlBuilder = getBaseMDMUrlBuilder().addPathSegments("groups").addPathSegments(
				String.valueOf(groupId)).addPathSegments("members");

		return getResponseMDM(urlBuilder, customerId, new TypeReference<MDMGroupMembers>() {});
	}

	public MDMGroups getMDMGroups(String customerId) throws IOException
	{
		HttpUrl.Builder urlBuilder = getBaseMDMUrlBuilder().addPathSegment("groups");

		return getResponseMDM(urlBuilder, customerId, new TypeReference<MDMGroups>() {});
	}

	public MDMDevices getMDMDevices(String customerId) throws IOException
	{
		HttpUrl.Builder urlBuilder = getBaseMDMUrlBuilder().addPathSegment("devices");

		return getResponseMDM(urlBuilder, customerId, new TypeReference<MDMDevices>() {});
	}

	public MDMDevices getMDMDevicesPage(String customerId, String skipToken) throws IOException
	{
		HttpUrl.Builder urlBuilder = getBaseMDMUrlBuilder().addPathSegment("devices");
		urlBuilder = addSkipToken(urlBuilder, skipToken);

		return getResponseMDM(urlBuilder, customerId, new TypeReference<MDMDevices>() {});
	}

	public MDMGroups getMDMGroupsPage(String customerId, String skipToken) throws IOException
	{
		HttpUrl.Builder urlBuilder = getBaseMDMUrlBuilder().addPathSegment("groups");
		urlBuilder = addSkipToken(urlBuilder, skipToken);

		return getResponseMDM(urlBuilder, customerId, new TypeReference<MDMGroups>() {});
	}

	/**
	 * A null customer ID leaves the parameter off. A non-null one replaces any earlier customerid
	 * value.
	 */
	private static HttpUrl.Builder addCustomerID(HttpUrl.Builder urlBuilder, String customerId)
	{
		if (customerId != null)
		{
			urlBuilder.setQueryParameter("customerid", customerId);
		}
		return urlBuilder;
	}

	/**
	 * The skip token is set as an already encoded value, so percent-escapes it contains are not
	 * encoded a second time.
	 */
	private static HttpUrl.Builder addSkipToken(HttpUrl.Builder urlBuilder, String skipToken)
	{
		if (skipToken != null)
		{
			urlBuilder.setEncodedQueryParameter("skip-token", skipToken);
		}
		return urlBuilder;
	}

	/**
	 * Makes paged HTTP GET requests to the Desktop Central API. Keeps requesting further pages until a page
	 * reports -1 as its page number, a page holds fewer values than the page limit, a page can't be read, or
	 * the client is aborted.
	 *
	 * Wraps the requests and returns a {@link GetResponse GetResponse&lt;List&lt;R&gt;&gt;} which contains all
	 * the values from each page as well as any errors that occurred.
	 *
	 * @param urlBuilder The builder containing the request URL
	 * @param pageLimit  The amount of values to fetch for each page
	 * @param type       TypeReference of the response that wraps one page (most JSON responses contain a **page information** and a **values** components)
	 * @param <R>        The type of a singular value (ex: SOMComputer)
	 * @param <P>        The type of the page that contains the values (ex: SOMComputersPage)
	 * @return A {@link GetResponse GetResponse&lt;List&lt;R&gt;&gt;} which contains all the values from each page as well as any errors that occurred
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private <R, P extends Page<R>> GetResponse<List<R>> getPagedResponse(HttpUrl.Builder urlBuilder, int pageLimit,
			TypeReference<GetResponse<P>> type) throws IOException
	{
		// Pages are 1-based here, unlike the 0-based V2 paging. The loop ends on page number -1,
		// on a short page, on an unreadable page, or on abort. For example, 250 values with a
		// limit of 100 take pages 1, 2 and 3 (100, 100, 50). An exact multiple such as 200 needs
		// one more request that comes back empty or marked -1.
		if (isAborted)
		{
			return new GetResponse<>();
		}
		int pageNum = 1;
		boolean lastPageReached = false;
		List<R> values = new ArrayList<>();
		GetResponse<P> response;
		do
		{
			// setQueryParameter replaces the previous page value on the shared builder, so reusing
			// it across iterations does not pile up parameters.
			HttpUrl url = urlBuilder.setQueryParameter("pagelimit", String.valueOf(pageLimit)).setQueryParameter(
					"page", String.valueOf(pageNum)).build();
			Request req = new Request.Builder().url(url).addHeader("Authorization", getCachingAuthToken()).build();
			response = newCall(req, type);
			if (response == null)
			{
				response = new GetResponse<>();
				break;
			}
			try
			{
				int pageValuesCount = 0;
				for (R value : response.getMessageResponse().getValues())
				{
					values.add(value);
					pageValuesCount++;
				}
				pageNum++;
				if (response.getMessageResponse().getPage() == -1)
				{
					lastPageReached = true;
				}
				else if (pageValuesCount < pageLimit)
				{
					lastPageReached = true;
				}
			}
			catch (NullPointerException e)
			{
				// Error code 1003 is logged without a stack trace; any other code includes it.
				if ("1003".equals(response.getCorrectErrorCode()))
				{
					log.warn("Failed to retrieve response for page: " + pageNum + " Error code: " + response
							.getCorrectErrorCode() + " Error description: " + response.getCorrectErrorMessage());
				}
				else
				{
					log.warn("Failed to retrieve response for page: " + pageNum + " Error code: " + response
							.getCorrectErrorCode() + " Error description: " + response.getCorrectErrorMessage(), e);
				}
				lastPageReached = true;
			}
		} while (!lastPageReached && !isAborted);

		// The result carries the metadata and errors of the last response, with the values of
		// every page read so far.
		return response.copyToNewMessageResponse(values);
	}

	/**
	 * Makes a non paged HTTP GET requests to the Desktop Central API. Will process the response as if it contains one page.
	 * <p>
	 * Wraps the request and returns a a {@link GetResponse GetResponse&lt;List&lt;R&gt;&gt;} which contains all
	 * the values from the page as well as any errors that occurred.
	 *
	 * @param urlBuilder The builder containing the request URL
	 * @param type       TypeReference of the response that wraps the page (most JSON responses contain a **page information** and a **values** components)
	 * @param <P>        The type of the page that contains the values (ex: SOMComputersPage)
	 * @param <R>        The type of a singular value (ex: SOMComputer)
	 * @return A {@link GetResponse GetResponse&lt;List&lt;R&gt;&gt;} which contains all the values from the page as well as any errors that occurred
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private <R, P extends Page<R>> GetResponse<List<R>> getResponse(HttpUrl.Builder urlBuilder,
			TypeReference<GetResponse<P>> type) throws IOException
	{
		// A single request whose values are read as one page. An unreadable page is logged and
		// yields an empty value list with the response's error details.
		if (isAborted)
		{
			return new GetResponse<>();
		}
		List<R> values = new ArrayList<>();
		HttpUrl url = urlBuilder.build();
		Request req = new Request.Builder().url(url).addHeader("Authorization", getCachingAuthToken()).build();
		GetResponse<P> response = newCall(req, type);
		if (response == null)
		{
			return new GetResponse<>();
		}
		try
		{
			for (R value : response.getMessageResponse().getValues())
			{
				values.add(value);
			}
		}
		catch (NullPointerException e)
		{
			log.warn("Failed to retrieve response for nonpaged call. Error code: " + response.getCorrectErrorCode()
					+ " Error description: " + response.getCorrectErrorMessage(), e);
		}

		return response.copyToNewMessageResponse(values);
	}

	/**
	 * Makes an HTTP GET request to the Desktop Central API. Wraps the request and returns an object of type {@link MDMErrorResponse}.
	 *
	 * @param urlBuilder The builder containing the request URL
	 * @param customerId Optional, the id of the customer to request information about
	 * @param type       TypeReference of the expected response object
	 * @param <R>        The type of the object that contains data about the processed request (ex: MDMGroupMembers)
	 * @return An object of type {@link MDMErrorResponse}.
	 * @throws IOException
	 */
	@SuppressWarnings("unchecked")
	private <R extends MDMErrorResponse> R getResponseMDM(HttpUrl.Builder urlBuilder, String customerId,
			TypeReference<R> type) throws IOException
	{
		// The X-customer header is added only for a non-null customer ID. The MDM endpoints use
		// this header rather than a customerid query parameter.
		HttpUrl url = urlBuilder.build();
		Request.Builder req = new Request.Builder().url(url).addHeader("Authorization", getCachingAuthToken());
		if (customerId != null)
		{
			req = req.addHeader("X-customer", customerId);
		}

		return newCall(req.build(), type);
	}

	/**
	 * Anonymous classes have no canonical name, so an anonymous TypeReference yields an empty
	 * string here instead of null.
	 */
	private static <T> String getCanonicalName(TypeReference<T> type)
	{
		return type.getClass().getCanonicalName() == null ? "" : type.getClass().getCanonicalName();
	}

	private HttpUrl.Builder getBaseUrlBuilder()
	{
		return new HttpUrl.Builder().scheme(useHTTPS ? "https" : "http").host(this.address).port(this.port)
				.addPathSegments("api/1.3");
	}

	private HttpUrl.Builder getBaseUrlBuilderV2()
	{
		return new HttpUrl.Builder().scheme(useHTTPS ? "https" : "http").host(this.address).port(this.port)
				.addPathSegments("dcapi");
	}

	private HttpUrl.Builder getBaseMDMUrlBuilder()
	{
		return new HttpUrl.Builder().scheme(useHTTPS ? "https" : "http").host(this.address).port(this.port)
				.addPathSegments("api/v1/mdm");
	}

	/**
	 * Null becomes an empty string. Otherwise the URL-safe alphabet is used with padding kept; for
	 * example "ab" encodes to "YWI=".
	 */
	private static String base64Encode(String str)
	{
		String base64Str;
		if (str == null)
		{
			base64Str = "";
		}
		else
		{
			base64Str = new String(Base64.getUrlEncoder().encode(str.getBytes()));
		}

		return base64Str;
	}

	/**
	 * Returns the request URL for log messages, with the password query parameter of the authentication request masked.
	 */
	private static String urlForLog(Request req)
	{
		HttpUrl url = req.url();
		if (url.queryParameter("password") != null)
		{
			return url.newBuilder().setQueryParameter("password", "****").build().toString();
		}
		return url.toString();
	}

	/**
	 * Only the status code is kept; the response is closed right away without reading its body.
	 */
	private Integer getResponseCode(Request req)
	{
		Response resp;
		Integer code = null;
		try
		{
			resp = newCall(req);
		}
		catch (IOException e)
		{
			return code;
		}
		code = resp.code();
		resp.close();

		return code;
	}

	private Response newCall(Request req) throws IOException
	{
		return newCall(req, 0);
	}

	/**
	 * Makes an HTTP request, processes request and 429 Too Many Requests HTTP response
	 *
	 * If receives 429 Too Many Requests HTTP response from the server it will retry the request after waiting a default amount of seconds. 
	 * The max amount of retry attempts is {@link #MAX_RETRY_ATTEMPTS} and the default amount of seconds to wait before 
	 * each retry request is {@link #DEFAULT_RETRY_DELAY}.
	 * 
	 * @param req        the request to make.
	 * @param retryCount When a 429 code is received the request is retried and the delay amount is calculated using the retry count
	 * @return the response of this request, also when it was unsuccessful, or null if the probe is aborted
	 * @throws IOException when executing the request fails.
	 */
	private Response newCall(Request req, int retryCount) throws IOException
	{
		// Returns null when aborted, without sending the request. Callers of the typed overloads
		// then get null as well.
		Response resp = null;
		if (isAborted)
		{
			return resp;
		}
		try
		{
			resp = httpClient.newCall(req).execute();
		}
		catch (IOException e)
		{
			String message = "Failed to execute the request: " + urlForLog(req)
					+ " due to the following problem: " + e.getMessage();
			probeLogger.warn(message, e);
			log.warn(message, e);
			throw new IOException("Failed to execute the request: " + urlForLog(req), e);
		}
		// A 429 is retried with a growing delay of DEFAULT_RETRY_DELAY + retryCount *
		// RETRY_DELAY_INCREASE seconds: retryCount 0, 1 and 2 wait 20, 25 and 30 seconds. That
		// makes at most four requests in all. The fourth 429 is returned to the caller, which
		// treats it as unsuccessful.
		if (resp != null && resp.code() == 429)
		{
			try
			{
				// Only the first 429 is logged before retrying; later retries sleep silently until
				// the attempt limit is reached.
				if (retryCount == 0)
				{
					String message = "Unsuccessful response for the request: " + urlForLog(req)
							+ ". It responded with the code: " + resp.code() + " and the response body: "
							+ resp.body().string() + ". Will retry request in " + DEFAULT_RETRY_DELAY + "s";
					probeLogger.warn(message);
					log.warn(message);
				}
				else if (retryCount >= MAX_RETRY_ATTEMPTS)
				{
					String message = "Unsuccessful response for the request: " + urlForLog(req)
							+ ". It responded with the code: " + resp.code() + " and the response body: "
							+ resp.body().string() + ". Tried to retry the request " + retryCount + " times";
					probeLogger.warn(message);
					log.warn(message);
					return resp;
				}
				// The 429 response must be closed before sleeping and recursing, or its connection
				// stays held for the whole delay and the retry chain.
				resp.close();
				Thread.sleep(
						TimeUnit.SECONDS.toMillis(DEFAULT_RETRY_DELAY + (retryCount * RETRY_DELAY_INCREASE)));
				retryCount += 1;
				return newCall(req, retryCount);
			}
			catch (InterruptedException e)
			{
				log.warn("Retry attempt for the request: " + urlForLog(req) + " was interupted");
				probeLogger.warn("Retry attempt for the request: " + urlForLog(req) + " was interupted");
			}
		}
		// Reading the body here consumes it for the log message. Callers only read bodies of
		// successful responses, so nothing reads it again.
		if (resp != null && !resp.isSuccessful())
		{
			String message = "Unsuccessful response for the request: " + urlForLog(req)
					+ ". It responded with the code: " + resp.code() + " and the response body: "
					+ resp.body().string();
			probeLogger.warn(message);
			log.warn(message);
		}
		return resp;
	}

	/**
	 * Makes an HTTP request.
	 *
	 * @param req        the request to make.
	 * @param returnType the class of the return type.
	 * @param <T>        the class of the return type.
	 * @return mapped response object, or null when the response is missing or not a success (status code 2xx).
	 * @throws IOException           when the request or mapping to returnType fails.
	 */
	private <T> T newCall(Request req, Class<T> returnType) throws IOException
	{
		// TypeReference normally reads its type from the subclass's generic signature, which here
		// would be the erased T. Overriding getType hands Jackson the concrete class instead,
		// including array classes such as CustomerV2[].
		TypeReference<T> returnTypeRef = new TypeReference<T>()
		{
			@Override
			public Type getType()
			{
				return returnType;
			}
		};

		return newCall(req, returnTypeRef);
	}

	/**
	 * Makes an HTTP request.
	 *
	 * @param req           the request to make.
	 * @param returnTypeRef the TypeReference specifying the return type.
	 * @param <T>           the return type.
	 * @return mapped response object, or null when the response is missing or not a success (status code 2xx).
	 * @throws IOException           when the request or mapping to returnType fails.
	 */
	private <T> T newCall(Request req, TypeReference<T> returnTypeRef) throws IOException
	{
		// Returns null when the client is aborted or the status is not 2xx, so every typed caller
		// must handle null. Only 2xx bodies are read and mapped, and the finally block closes the
		// response whether or not mapping succeeds.
		T returnObject = null;
		Response resp = newCall(req);
		if (resp != null && resp.isSuccessful())
		{
			String responseString = resp.body().string();
			try
			{
				returnObject = mapper.readValue(responseString, returnTypeRef);
			}
			catch (JsonMappingException e)
			{
				probeLogger.warn("Unexpected format of the response from " + urlForLog(req)
						+ ". Will skip processing and create assets from the response ", e);
				log.warn("Could not map the json response to " + getCanonicalName(returnTypeRef), e);
				if (cache != null)
				{
					cache.addParsingError(urlForLog(req), new ResponseParsingError(responseString));
				}
				throw new IOException("Unexpected format of the response from " + urlForLog(req), e);
			}
			catch (JsonProcessingException e)
			{
				probeLogger.warn(
						"Couldn't process the response from " + urlForLog(req)
								+ ". Will skip processing and create assets from the response ", e);
				log.warn(
						"Could not process the json response from the request " + urlForLog(req), e);
				if (cache != null)
				{
					cache.addParsingError(urlForLog(req), new ResponseParsingError(responseString));
				}
				throw new IOException("Couldn't process the response from " + urlForLog(req), e);
			}
			finally
			{
				resp.close();
			}
		}

		return returnObject;
	}
}
