/*
 * Sends requests with HttpURLConnection on the shared pool. Each RequestRunnable loops:
 * openConnection applies the proxy, headers, timeouts and body taken from the HttpRequest, then
 * run reads the status code, wraps the body stream in an HttpResponse and calls back. A true
 * answer from the callback resends the same request after five seconds. The connection and stream
 * are closed after every callback.
 */
package com.galsario.fulong.http;

import android.net.Proxy;
import android.net.SSLCertificateSocketFactory;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

import com.galsario.fulong.http.HttpRequest.HttpMethod;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class ThreadedHttpClient extends HttpClient
{
    private static final String TAG = "ST-Fulong";
    private static final boolean DEBUG = false;

    @Override
    public void executeWithRetries(int requestId, HttpRequest request, ResultCallback callback)
    {
        runAsync(new RequestRunnable(requestId, request, callback));
    }

    class RequestRunnable implements Runnable
    {
        private final int requestId;
        private final HttpRequest request;
        private final ResultCallback callback;

        public RequestRunnable(int requestId, HttpRequest request, ResultCallback callback)
        {
            this.requestId = requestId;
            this.request = request;
            this.callback = callback;
        }

        @Override
        public void run()
        {
            // Keeps the previous answer when the callback is missing or throws
            boolean retry = false;
            while (true)
            {
                HttpResult result = HttpResult.HTTP_RESULT_UNKNOWN;
                InputStream stream = null;
                HttpURLConnection conn = null;
                String errorMessage = null;
                HttpResponse response = null;

                try
                {
                    conn = openConnection();
                    if (conn != null)
                    {
                        int code = conn.getResponseCode();

                        try
                        {
                            // HttpURLConnection throws here for status codes of 400 and above, so
                            // such responses are built with a null stream.
                            stream = conn.getInputStream();
                        }
                        catch (IOException e)
                        {
                            if (isLogErrors())
                            {
                                e.printStackTrace();
                            }
                        }

                        // Any status code that was read counts as success, 500 included, so
                        // callers must check getStatusCode to tell errors apart.
                        result = HttpResult.HTTP_RESULT_SUCC;
                        // On success, this carries the server's status message rather than an
                        // error text.
                        errorMessage = conn.getResponseMessage();
                        response = new HttpResponse(code, stream);
                    }
                }
                catch (Throwable t)
                {
                    if (isLogErrors())
                    {
                        t.printStackTrace();
                    }

                    // Reached when no status code arrived, so response stays null; errorMessage is
                    // the throwable's toString, which includes its class name.
                    result = classifyResult(t);
                    errorMessage = t.toString();
                }
                finally
                {
                    try
                    {
                        // Because it is in finally, the callback also sees failed attempts. It
                        // runs before the connection and stream are closed below, so onResult must
                        // read the body itself.
                        if (callback != null)
                        {
                            retry = callback.onResult(requestId, request, result, errorMessage, response);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // The connection is released after every attempt; a retry opens a fresh one on the
                // next pass of the loop.
                if (conn != null)
                    conn.disconnect();
                if (stream != null)
                {
                    try
                    {
                        stream.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                // cancelRequest's cancel(true) interrupts this thread, which ends the loop during
                // the wait instead of retrying.
                if (retry)
                {
                    try
                    {
                        Thread.sleep(5000L);
                    }
                    catch (InterruptedException e)
                    {
                        break;
                    }
                }

                if (!retry)
                    break;
            }
        }

        /**
         * Returns a configured connection, with the body already written for POST and PUT; the
         * response is fetched when run asks for the status code.
         */
        private HttpURLConnection openConnection() throws IOException
        {
            try
            {
                URL url = request.buildUri().toURL();
                HttpMethod method = request.getMethod();
                HttpURLConnection conn = null;

                // Open connection
                if (isProxyEnabled())
                {
                    // Uses the device's default proxy. When no host is configured, conn stays null
                    // and a direct connection is opened below.
                    String proxyHost = Proxy.getDefaultHost();
                    int proxyPort = Proxy.getDefaultPort();

                    if (!TextUtils.isEmpty(proxyHost))
                    {
                        java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP,
                                new InetSocketAddress(proxyHost, proxyPort));

                        conn = (HttpURLConnection) url.openConnection(proxy);
                        if (conn != null)
                        {
                            // Credentials are joined as user:password and Base64-encoded without
                            // line breaks, so user u with password p gives Basic dTpw.
                            conn.setRequestProperty("Proxy-Authorization",
                                    "Basic " + Base64.encodeToString(
                                            (getProxyUser() + ":" + getProxyPassword()).getBytes(), Base64.NO_WRAP));
                        }
                    }
                }
                if (conn == null)
                {
                    conn = (HttpURLConnection) url.openConnection();
                }

                conn.setRequestMethod(method.toString());
                conn.setRequestProperty("Accept", "*/*");

                // Add common header
                conn.setRequestProperty("User-Agent", request.getUserAgent());
                conn.setRequestProperty("Accept-Language", request.getAcceptLanguage());
                if (request.getReferer() != null)
                {
                    conn.setRequestProperty("Referer", request.getReferer());
                }

                // A token takes precedence over basic auth. The basic value is sent verbatim, so
                // it must already be Base64-encoded.
                if (request.getTokenAuth() != null)
                {
                    conn.setRequestProperty("Authorization",
                            "T1 " + request.getTokenAuth());
                }
                else if (request.getBasicAuth() != null)
                {
                    conn.setRequestProperty("Authorization",
                            "Basic " + request.getBasicAuth());
                }

                if (request.getContentType() != null)
                {
                    conn.setRequestProperty("Content-Type", request.getContentType());
                }

                if (logRequests)
                {
                    Log.v(TAG, conn.getClass().getSimpleName() + "@" +
                            Integer.toHexString(conn.hashCode()) +
                            " Request:" + request + ": " + conn.getRequestMethod() + " " + conn.getURL().toString());
                }
                // Timeout
                conn.setConnectTimeout(15000);
                conn.setReadTimeout(15000);

                // With the flag set, HTTPS connections get a socket factory from
                // SSLCertificateSocketFactory with a 15-second handshake timeout and no session
                // cache, plus the default hostname verifier.
                if (isTrustAllCerts())
                {
                    if (conn instanceof HttpsURLConnection)
                    {
                        ((HttpsURLConnection) conn).setSSLSocketFactory(
                                SSLCertificateSocketFactory.getDefault(15000, null));

                        ((HttpsURLConnection) conn).setHostnameVerifier(
                                HttpsURLConnection.getDefaultHostnameVerifier());
                    }
                }

                // Write the request body for POST and PUT
                switch (method)
                {
                    case POST:
                    case PUT:
                    {
                        byte[] body = request.getBodyBytes();
                        conn.setDoOutput(true);
                        // Must be set before the output stream is opened; it sends a
                        // Content-Length of exactly body.length instead of buffering or chunking
                        // the body.
                        conn.setFixedLengthStreamingMode(body.length);
                        conn.getOutputStream().write(body);
                        break;
                    }

                    case GET:
                    case DELETE:
                        break;

                    default:
                        // Only reached if HttpMethod gains a constant that is not listed above.
                        throw new IllegalArgumentException("Invalid http method:" + method);
                }

                return conn;
            }
            catch (MalformedURLException e)
            {
                // MalformedURLException is an IOException, so catching it here keeps it away from
                // run's classifier; toURL fails this way for a scheme without a protocol handler.
                throw new AssertionError(e);
            }
        }
    }

    public class AcceptAllHostnameVerifier implements HostnameVerifier
    {
        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            return true;
        }
    }
}
