/*
 * Client for the user management API over a supplied OkHttpClient. The static authenticate signs a
 * one-hour JWT from an Adobe credential and exchanges it for an access token. The instance methods
 * then send the authenticator's API key and token on each request. Paged listings of users and
 * groups share requestPaged, and each supplies a PagedUrlBuilder that turns a page number into a
 * URL. UserManagementAPIResult decodes every reply into success or failure data.
 */
package com.fennerix.discovery.probe.adobe.UserManagementAPI;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennerix.discovery.cred.AdobeCredential;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.AbstractPagedGetResponse;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.AccessToken;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.AuthFail;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.GroupAndProductGetResponsePage;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.GroupOrProductProfile;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.RequestStatus;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.User;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.UserGetResponse;
import com.fennerix.discovery.probe.adobe.UserManagementAPI.DataTypes.UsersGetResponsePage;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.setting.ProgramSettings;

import java.io.IOException;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The Java interface to the UMAPI for Adobe platform. This uses an OKhttp
 * client to communicate with Adobe
 *
 * It requires a credential to generate IMS authentication tokens
 *
 *
 */
public class UserManagementAPI {

	/**
	 * Read once when the class loads, so a later change to the setting does not affect URLs built
	 * here.
	 */
	private static final String baseURL = ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_ADOBE_UMAPI_URL);

	private final ObjectMapper mapper = new ObjectMapper();

	private final Logger log;

	private final UserManagementAPIAuth umapiAuth;

	private OkHttpClient httpClient;

	public UserManagementAPI(UserManagementAPIAuth authenticator, OkHttpClient httpClient) {
		this.umapiAuth = authenticator;
		this.httpClient = httpClient;
		this.log = LoggerFactory.getLogger(this.getClass());
	}

	public static UserManagementAPIResult<AccessToken> authenticate(AdobeCredential credential, OkHttpClient httpClient) throws IOException {
		// A null authenticator is enough here because authenticateP uses only the HTTP client,
		// mapper and log.
		UserManagementAPI api = new UserManagementAPI(null, httpClient);
		return api.authenticateP(credential);
	}

	private UserManagementAPIResult<AccessToken> authenticateP(AdobeCredential credential) throws IOException {

		UserManagementAPIResult<AccessToken> result = UserManagementAPIResult.empty();

		// Now plus 3,600,000 ms, which is one hour.
		Date expiryTime = new Date(System.currentTimeMillis() + (1 * 60 * 60 * 1000));

		// The certificate's public key must be RSA or the cast throws ClassCastException; the
		// credential's private key does the RS256 signing.
		Algorithm algorithm = Algorithm.RSA256(
				(RSAPublicKey) credential.getCertificate().getPublicKey(),
				  credential.getPrivateKey());

		// The credential's scope URL becomes the claim name, and its scope-active value becomes
		// the claim value.
		String jwt = JWT.create()
		        .withSubject(credential.getSub())
		        .withAudience(credential.getAudience())
		        .withIssuer(credential.getIss())
		        .withExpiresAt(expiryTime)
		        .withClaim(credential.getScopeUrl(), credential.getScopeActive())
				.sign(algorithm);

		// Client id, client secret and the signed JWT are posted form-encoded to the IMS URL from
		// settings.
		FormBody body = new FormBody.Builder()
				.add("client_id", credential.getClientID())
				.add("client_secret", credential.getClientSecret())
				.add("jwt_token", jwt)
				.build();

		Request request = new Request.Builder()
				.url(ProgramSettings.instance().get(ProgramSettings.DISCOVERY_PROBE_ADOBE_IMS_URL))
				.post(body)
				.build();

			// Non-2xx replies are decoded as AuthFail; an IOException from the call reaches the
			// caller.
			result = UserManagementAPIResult.toUMAPIResult(
					this.httpClient.newCall(request).execute(),
					AccessToken.class,
					AuthFail.class,
					this.mapper,
					this.log
					);

		return result;
	}

	public UserManagementAPIResult<UserGetResponse> requestUser(String OrgId, String email) throws IOException {

		String url = baseURL + "/v2/usermanagement/organizations/" + OrgId + "/users/" + email;

		UserManagementAPIResult<UserGetResponse> result = UserManagementAPIResult.empty();

		Request.Builder requestBuilder = new Request.Builder()
			.url(url);

			// Needs an instance built with a non-null authenticator; the key and token are fetched
			// again for each request.
			Request request = addAuth(this.umapiAuth.getApiKey(), this.umapiAuth.getAccessToken(), requestBuilder).build();

				result = UserManagementAPIResult.toUMAPIResult(
						httpClient.newCall(request).execute(),
						UserGetResponse.class,
						this.mapper,
						this.log);

		return result;
	}

	public UserManagementAPIResult<List<User>> requestAllUsers(String OrgId) throws IOException {

		PagedUrlBuilder urlBuilder = new PagedUrlBuilder() {

			@Override
			public String constructURL(int page) {
				// Pages are numbered from 0, and directOnly=false is sent on every page.
				return baseURL + "/v2/usermanagement/users/" + OrgId + "/" + String.valueOf(page) + "?directOnly=false";
			}
		};


		return requestPaged(UsersGetResponsePage.class, urlBuilder);
	}

	public UserManagementAPIResult<List<User>> requestUsersByGroup(String OrgId, String group) throws IOException {

		PagedUrlBuilder urlBuilder = new PagedUrlBuilder() {

			@Override
			public String constructURL(int page) {
				// The group name follows the page number as an extra path segment.
				return baseURL + "/v2/usermanagement/users/" + OrgId + "/" + String.valueOf(page) + "/" + group + "?directOnly=false";
			}
		};


		return requestPaged(UsersGetResponsePage.class, urlBuilder);
	}


	public UserManagementAPIResult<List<GroupOrProductProfile>> requestUserGroupsAndProductProfiles(String OrgId) throws IOException {

		PagedUrlBuilder urlBuilder = new PagedUrlBuilder() {

			@Override
			public String constructURL(int page) {
				return baseURL + "/v2/usermanagement/groups/" + OrgId + "/" + String.valueOf(page);
			}
		};

		return requestPaged(GroupAndProductGetResponsePage.class, urlBuilder);
	}

	private <S,T extends AbstractPagedGetResponse<S>> UserManagementAPIResult<List<S>> requestPaged(
			Class<T> responseClass,
			PagedUrlBuilder urlBuilder) throws IOException {

		// Requests page 0, 1, 2 and so on until a page reports lastPage or a request fails; if
		// page 1 is the last, two calls are made and both pages' objects are appended in order.
		int page = 0;
		boolean finished = false;

		ArrayList<S> pageObjects = new ArrayList<S>();

		UserManagementAPIResult<T> result = UserManagementAPIResult.empty();

		while(!finished) {

			Request.Builder requestBuilder = new Request.Builder()
					.url(urlBuilder.constructURL(page));

					Request request = addAuth(this.umapiAuth.getApiKey(), this.umapiAuth.getAccessToken(), requestBuilder).build();

					result = UserManagementAPIResult.toUMAPIResult(
							httpClient.newCall(request).execute(),
							responseClass,
							this.mapper,
							this.log);

				// A page counts only if it decoded and its own result field is SUCCESS; an HTTP
				// success that carries another status is logged and ends the loop.
				if(result.isSuccessful() && result.getSuccessData().getResult() == RequestStatus.SUCCESS)  {
					finished = result.getSuccessData().isLastPage();
					Collections.addAll(pageObjects, result.getSuccessData().getObjects());


				} else if(result.isSuccessful()) {
					log.debug("Failed status response: " + result.getSuccessData().prettyError());
					finished = true;
				} else {
					// Decoding failed or the HTTP status was not 2xx; the loop stops and keeps the
					// objects gathered so far.
					finished = true;
				}

				page += 1;
		}




		// result holds only the last response, so the code and failure data returned are those of
		// the final page, paired with the accumulated list, which is never null.
		return result.switchSuccessData(pageObjects);
	}

	private static Request.Builder addAuth(String apiKey, String accessToken, Request.Builder builder) {

		// The headers are added rather than set, so a builder that already carries them would send
		// both values.
		return builder.addHeader("x-api-key", apiKey)
				.addHeader("Authorization", ("Bearer " + accessToken));

	}


	/**
	 * Gives requestPaged the URL for a zero-based page number.
	 */
	interface PagedUrlBuilder {
		public String constructURL(int page);
	}



}
