/*
 * While the server answers 429, closes the response, waits and reissues the same request,
 * returning the first response with another code.
 */
package com.fennerix.discovery.probe.adobe.http;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.Response;

public class ExponentialBackOffInterceptor implements Interceptor {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        int tryCount=0;
        // Retry rate-limited requests, waiting Retry-After plus jitter, doubled on every attempt
        while (!response.isSuccessful() && response.code() == 429) {
            try {
                // Closing the discarded response releases its resources before the chain proceeds
                // again.
                response.close();

                int seconds = Integer.valueOf(response.header("Retry-After", "60"));
                // nextInt() may be negative, so the remainder lies in -9..9 and jitter ranges from
                // -8 to 10.
                int jitter = ThreadLocalRandom.current().nextInt() % 10 + 1;
                int time = seconds + jitter;
                tryCount++;
                // Retry-After 5 with jitter 3 waits 16 seconds on the first retry and 32 on the
                // second.
                long sleepTime = (long) (time * Math.pow(2, tryCount));

                Thread.sleep(TimeUnit.SECONDS.toMillis(Math.max(0L, sleepTime)));

                response = chain.proceed(chain.request());
            } catch (InterruptedException e) {
                log.debug("Got interupted when, trying perform request against Adobe: " + e.getMessage());
                // Keeps the interrupt flag set and rethrows as the IOException type intercept may
                // throw.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException(e.getMessage());
            }
        }
        // tryCount counts retries only, not the first call.
        if (tryCount > 4 )  {
            log.debug("Many retried requests to Adobe API: " + tryCount);
        }
        return response;
    }

}
