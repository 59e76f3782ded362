/*
 * Serves OkHttp calls either from recorded responses (replay) or from the network while storing
 * every response (record), chosen once per instance by the record flag. In replay mode intercept
 * never proceeds the chain, so no network traffic happens, and any request without a stored,
 * error-free response fails with CacheMissException. In record mode interceptRecord loops over
 * chain.proceed and writes each attempt to the cache. After each attempt it asks shouldRetry
 * whether the outcome warrants another try, and the shared aborted flag can stop further retries.
 * The last attempt's stored response is rebuilt into the Response that OkHttp hands back to the
 * caller.
 */
package com.fennerix.discovery.connector.http;

import com.fennerix.discovery.connector.http.cache.CachableResponse;
import com.fennerix.discovery.connector.http.cache.CacheMissException;
import com.fennerix.discovery.connector.http.cache.HttpConnectorCache;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/*
 * OkHttp Interceptor that handles re-try and caching of Requests/Responses
 */
public class BasicInterceptor implements Interceptor {

    private final HttpConnectorCache cache;
    private final boolean record;
    /**
     * Shared with whoever owns this interceptor; when it is null, retries never happen, because
     * the loop condition requires it to be non-null.
     */
    private final AtomicBoolean aborted;
    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final Map<String, Long> timing = new HashMap<>();

    private static final int MAX_RETRY_COUNT = 5;

    public BasicInterceptor(HttpConnectorCache cache, AtomicBoolean aborted, boolean record) {
        this.cache = cache;
        this.aborted = aborted;
        this.record = record;
    }

    /*
     * Get request/response from cache
     */
    private CachableResponse interceptReplay(Request request) throws IOException {
        CachableResponse cachableResponse = null;
        // Without a cache, every replayed request is a miss.
        if (cache != null) {
            cachableResponse = cache.get(request);
        }

        if (cachableResponse == null) {
            throw new CacheMissException(request);
        }

        // A recorded failure is not rethrown as the original exception; it surfaces as a miss that
        // carries it as the cause.
        if (cachableResponse.getThrowable() != null) {
            throw new CacheMissException(request, cachableResponse.getThrowable());
        }

        return cachableResponse;
    }

    /*
     * RE-try implementation
     */
    private CachableResponse interceptRecord(Chain chain, Request request) throws IOException {
        CachableResponse cachableResponse;
        boolean shouldContinue;
        int loops = 0;

        do {
            Response response = chain.proceed(request);
            cachableResponse = new CachableResponse(request, response);

            // Every attempt is written to the cache before the retry decision is made, including
            // attempts that will be retried.
            cache.put(cachableResponse, request);

            String error = shouldRetry(request, response, cachableResponse);
            // ++loops only runs when an error was found, so at most MAX_RETRY_COUNT attempts are
            // made: after the fifth failure loops is 5 and the condition is false. A null or set
            // aborted flag ends the loop after the current attempt.
            shouldContinue = error != null && ++loops < MAX_RETRY_COUNT && aborted != null && !aborted.get();

            // The network response is closed here, before intercept turns the CachableResponse
            // back into a Response.
            response.close();

            if (shouldContinue) {
                // The delay is 5 to 14 seconds, since nextInt(10) yields 0..9.
                final int retryAfterSeconds = 5 + new Random(System.currentTimeMillis()).nextInt(10);

                log.warn("Attempt " + loops + "/" + MAX_RETRY_COUNT + " failed: " + error + ". Will retry in "
                        + retryAfterSeconds + " seconds" + ". Request: " + request.url());

                try {
                    Thread.sleep(TimeUnit.SECONDS.toMillis(retryAfterSeconds));
                } catch (InterruptedException e) {
                    log.error("Retry sleep interrupted", e);
                    // An interrupted sleep ends the loop and returns the last failed attempt.
                    shouldContinue = false;
                }

            } else if (error != null) {
                log.warn("Attempt " + loops + "/" + MAX_RETRY_COUNT + " failed: " + error
                        + ". Will not retry. Request: " + request.url());
            }

        } while (shouldContinue);

        return cachableResponse;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        CachableResponse cachableResponse;

        if (!record) {
            cachableResponse = interceptReplay(request);
        } else {
            cachableResponse = interceptRecord(chain, request);
        }

        // Only the record path can reach this with a throwable, because replay turns stored
        // throwables into CacheMissException.
        if (cachableResponse.getThrowable() != null) {
            throw cachableResponse.getThrowable();
        }

        return cachableResponse.toReponse(request);
    }

    /*
     * Logic to determine whether a request should be re-tried
     */
    private String shouldRetry(Request request, Response response, CachableResponse cachableResponse) {
        // Only GET requests that got HTTP 429 are considered; a returned text means retry, and
        // null means stop.
        if (!Objects.equals("GET", request.method())) {
            return null;
        }

        if (response.code() != 429) {
            return null;
        }

        final String retryAfter = response.header("Retry-After");

        if (retryAfter != null) {
            try {
                // A positive numeric value such as "30" triggers a retry, while "0" or a negative
                // value stops. Only the sign matters; the wait itself comes from interceptRecord.
                // A non-numeric value is logged and falls through to the cause-chain scan.
                return Long.parseLong(retryAfter) > 0
                        ? "Retry-After header found"
                        : null;
            } catch (Exception e) {
                log.error("Failed to parse Retry-After: " + retryAfter, e);
            }
        }

        Throwable t = cachableResponse.getThrowable();

        // Walks the cause chain looking for a SocketException whose message contains "reset" in
        // any case, or a SocketTimeoutException. A null message becomes "null" through
        // concatenation and does not match.
        while (t != null) {
            boolean logRecovery = false;

            if (((t instanceof SocketException) && (t.getMessage() + "").toLowerCase().contains("reset"))) {
                logRecovery = true;
            }

            if (t instanceof SocketTimeoutException) {
                logRecovery = true;
            }

            if (logRecovery) {
                return t.getClass().getSimpleName() + ": " + t.getMessage();
            }

            t = t.getCause();
        }

        return null;
    }

}
