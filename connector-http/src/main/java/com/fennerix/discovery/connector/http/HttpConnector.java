package com.fennerix.discovery.connector.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fennerix.discovery.connector.AbstractHttpConnector;
import com.fennerix.discovery.connector.comm.AbstractHttpRequest;
import com.fennerix.discovery.connector.comm.AbstractHttpResponse;
import com.fennerix.discovery.connector.comm.HttpMethod;
import com.fennerix.discovery.connector.comm.IterableResponseData;
import com.fennerix.discovery.connector.comm.ResponseData;
import com.fennerix.discovery.connector.http.requests.HttpRequest;
import com.fennerix.discovery.connector.http.requests.OffsetBasedPaginatedHttpRequest;
import com.fennerix.discovery.connector.http.requests.PageBasedPaginatedHttpRequest;
import com.fennerix.discovery.connector.http.requests.PaginatedHttpRequest;
import com.fennerix.discovery.connector.http.responses.HttpResponse;
import com.fennerix.discovery.connector.http.responses.OffsetBasedPaginatedHttpResponse;
import com.fennerix.discovery.connector.http.responses.PageBasedPaginatedHttpResponse;
import com.fennerix.discovery.connector.http.responses.PaginatedHttpResponse;
import com.fennerix.discovery.connector.http.responses.ResponseIterator;
import com.fennerix.discovery.connector.http.responses.data.OffsetBasedResponseData;
import com.fennerix.discovery.connector.http.responses.data.PageBasedResponseData;
import com.fennerix.discovery.connector.http.responses.data.PaginatedResponseData;
import com.fennerix.discovery.cred.Credential;
import com.fennerix.discovery.cred.UserCredential;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.text.MessageFormat;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/*
 * Basic implementation of a HTTP Connector.
 *
 * Wrapper around OkHTTP.
 */
public class HttpConnector extends AbstractHttpConnector<Credential> {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    private static final String CONNECTOR_REFERENCE = HttpConnector.class.getSimpleName();
    /**
     * The placeholders are address, port and sub-URL; the scheme is always https.
     */
    private static final String BASE_URL_PATTERN = "https://{0}:{1}/{2}";

    private final Integer port;
    private final String address;
    private final OkHttpClient client;
    private final ObjectMapper objectMapper;

    HttpConnector(ConnectorBuilder connectorBuilder) {
        super(connectorBuilder.getTarget(), connectorBuilder.getCredential());
        this.address = connectorBuilder.getTarget().getAddress();
        this.port = connectorBuilder.getPort();
        // The client is fixed here, so later changes to the builder do not affect this connector.
        this.client = connectorBuilder.getOkhttpBuilder().build();
        this.objectMapper = new ObjectMapper();
        // JSON fields with no matching property in the response class are ignored instead of
        // failing the mapping.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public <R, T extends IterableResponseData<R> & PaginatedResponseData, S extends PaginatedHttpRequest<T>, U extends PaginatedHttpResponse<T>> ResponseIterator<R, T> executePaginatedRequest(S request)
    throws HttpConnectorException {
        return new ResponseIterator<>(this, request);
    }

    @Override
    public <T extends ResponseData, S extends AbstractHttpRequest<T>, U extends AbstractHttpResponse<T>> U execute(S request)
    throws HttpConnectorException {
        Class<T> responseClass = request.getResponseClass();
        Request compiledRequest = null;
        Response response = null;
        T responseData = null;
        MediaType acceptHeader = null;

        // Only HttpRequest instances are compiled and supply an Accept type.
        if (request instanceof HttpRequest) {
            compiledRequest = this.compileRequest((HttpRequest<T>) request);
            acceptHeader = ((HttpRequest<T>) request).getAcceptHeader();

        }

        response = this.executeRequest(compiledRequest);
        // parseResponse throws on any non-2xx status, so the code wrapped below is always a
        // success code.
        responseData = this.parseResponse(response, responseClass, acceptHeader);

        return (U) new HttpResponse<T>(
            CONNECTOR_REFERENCE,
            request,
            response.code(),
            responseData,
            responseClass
        );
    }

    // Executes a page based paginated request
    public <R, T extends IterableResponseData<R> & PageBasedResponseData, S extends PageBasedPaginatedHttpRequest<R, T>, U extends PageBasedPaginatedHttpResponse<R, T>> U
        executePageBasedRequest(S request)
    throws HttpConnectorException {
        // Runs the plain request path, then copies code, data and type into a page-based response
        // that also keeps this connector.
        HttpResponse<T> httpResponse = (HttpResponse<T>) this.execute(request);

        return (U) new PageBasedPaginatedHttpResponse<R, T>(
            this,
            CONNECTOR_REFERENCE,
            request,
            httpResponse.getResponseCode(),
            httpResponse.getResponseObject(),
            httpResponse.getResponseType()
        );
    }

    // Executes an offset based paginated request
    public <R, T extends IterableResponseData<R> & OffsetBasedResponseData, S extends OffsetBasedPaginatedHttpRequest<R, T>, U extends OffsetBasedPaginatedHttpResponse<R, T>> U
        executeOffsetBasedRequest(S request)
    throws HttpConnectorException {
        // Same as the page-based variant, but wraps the result in an offset-based response.
        HttpResponse<T> httpResponse = (HttpResponse<T>) this.execute(request);

        return (U) new OffsetBasedPaginatedHttpResponse<R, T>(
            this,
            CONNECTOR_REFERENCE,
            request,
            httpResponse.getResponseCode(),
            httpResponse.getResponseObject(),
            httpResponse.getResponseType()
        );
    }


    @Override
    public void shutdown() throws HttpConnectorException {
        // Stops the dispatcher's thread pool, evicts pooled connections, then closes OkHttp's
        // response cache if one was configured.
        this.client.dispatcher().executorService().shutdown();
        this.client.connectionPool().evictAll();
        try {
            if (this.client.cache() != null) this.client.cache().close();
        } catch (IOException e) {
            throw new HttpConnectorException("Failed to clear connector cache", e, null);
        }
    }

    //-- Helpers

    private Response executeRequest(Request request) throws HttpConnectorException {
        Response response = null;
        try {
            // A synchronous call. OkHttp returns non-2xx replies as responses, so only transport
            // failures reach the catch, and those carry no response code.
            response = client.newCall(request).execute();
        } catch (IOException e) {
            log.warn("Request failed with url:" + request.url());
            throw new HttpConnectorException(
                "Request failed with the following url:" + request.url(),
                e,
                null
            );
        }

        return response;
    }

    private <T extends ResponseData, S extends HttpRequest<T>> Request compileRequest(S request)
    throws HttpConnectorException {
        String subUrl = request.getSubUrl();
        String requestBody = request.getRequestBody();
        HttpMethod requestMethod = request.getRequestMethod();
        Request.Builder methodBuilder = null;
        MediaType contentTypeHeader = request.getContentTypeHeader();
        MediaType acceptHeader = request.getAcceptHeader();

        // All three parts must be present before the URL is formatted.
        if (this.address == null || this.port == null || subUrl == null) {
            throw new HttpConnectorException("Missing properties to build a valid request url", null);
        }

        String url = MessageFormat.format(
            HttpConnector.BASE_URL_PATTERN,
            this.address,
            Integer.toString(this.port),
            subUrl
        );

        Request.Builder requestBuilder = new Request.Builder()
        .url(url)
        .addHeader("Accept", acceptHeader.toRequestProperty());

        // No credential means an unauthenticated request, and a UserCredential becomes a Basic
        // Authorization header. Any other credential type is rejected before anything is sent.
        if (credential == null) {
            log.info("Credentials is null, Skipping Authorization header");
        } else if (credential instanceof UserCredential) {
            requestBuilder.addHeader(
                "Authorization",
                Credentials.basic(
                    ((UserCredential) credential).getUsername(),
                    ((UserCredential) credential).getPassword()
                )
            );
        } else {
            throw new HttpConnectorException("Unimplmented credential type", null);
        }

        // Only GET and POST are built; POST requires a body and uses the request's content type.
        switch(requestMethod) {

            case GET:
                methodBuilder = requestBuilder.get();
                break;
            case POST:
                if (requestBody != null) {
                    methodBuilder = requestBuilder.post(
                        RequestBody.create(requestBody, okhttp3.MediaType.parse(contentTypeHeader.toRequestProperty()))
                    );
                } else {
                    throw new HttpConnectorException("Tried to make a POST request without a body", null);
                }
                break;
            default:
                throw new HttpConnectorException("Unimplented request method", null);
        }

        return methodBuilder.build();
    }

    private <T extends ResponseData> T parseResponse(Response response, Class<T> responseClass, MediaType responseType)
    throws HttpConnectorException {
        String responseBody = null;
        try {
            // string() reads the whole body into memory and closes it, so it can only be read
            // once. It is read before the status check so that error messages can include it.
            responseBody = response.body().string();
        } catch (IOException e) {
            log.warn("Failed to read the response body");
            throw new HttpConnectorException(
                "IOException:" + e.getMessage(),
                e.getCause(),
                response.code()
            );
        }

        if (response.isSuccessful()) {

            // Only JSON is deserialized; XML and any other type reach default and fail with the
            // response's code.
            switch(responseType) {

                case JSON:
                    try {
                        return this.readFromJSON(responseBody, responseClass);
                    } catch (JsonMappingException e) {
                        throw new HttpConnectorException(
                            "JsonMappingException:" + e.getMessage(),
                            e.getCause(),
                            response.code()
                        );
                    } catch (JsonProcessingException e) {
                        throw new HttpConnectorException(
                            "JsonProcessingException:" + e.getMessage(),
                            e.getCause(),
                            response.code()
                        );
                    } catch (IOException e) {
                        throw new HttpConnectorException(
                            "IOException:" + e.getMessage(),
                            e.getCause(),
                            response.code()
                        );
                    }
                default:
                    throw new HttpConnectorException("Unimplented content type:" + responseType, response.code());
            }

        } else {
            log.warn("Unsuccessful response with status code:" + response.code() + " and body: " + responseBody);
            throw new HttpConnectorException(
                "Unsuccessful response with status code:" + response.code() + " and body: " + responseBody,
                response.code()
            );
        }
    }

    /**
     * Fails on malformed JSON or type mismatches, but not on unknown fields, because of the mapper
     * setting in the constructor.
     */
    private <T extends ResponseData> T readFromJSON(String responseBody, Class<T> responseClass)
    throws JsonMappingException, JsonProcessingException, IOException {
        return this.objectMapper.readValue(responseBody, responseClass);
    }

}
