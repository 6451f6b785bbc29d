/*
 * Provides the base for asynchronous HTTP clients: a subclass implements executeWithRetries and
 * hands its work to runAsync, which runs it on a thread pool shared by all instances. Failures are
 * turned into an HttpResult by classifyResult, which walks the exception's causes. Each outcome
 * reaches the caller through ResultCallback together with an HttpResponse. HttpResponse keeps the
 * status code and body stream, reads the body once into a cached string, and can split a JSON body
 * into its parts. Proxy, certificate and error-logging settings are per instance and are read back
 * by subclasses, while the logging switches are static.
 */
package com.galsario.fulong.http;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class HttpClient
{
    private static final String TAG = "ST-Fulong";
    private static final boolean DEBUG = true;

    /**
     * Shared by every client, so requests from separate instances run concurrently on threads that
     * the cached pool creates or reuses.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * These are static, so a value set through any client applies to all clients and to every
     * HttpResponse built afterwards.
     */
    protected static boolean logRequests;
    protected static boolean logBody;
    protected static boolean debugMode;

    /**
     * Only the latest submission from runAsync is kept here, so cancelRequest reaches just that
     * one.
     */
    private Future<?> pendingFuture;

    private String proxyUser;
    private String proxyPassword;
    /**
     * Starts from DEBUG, so a new client prints stack traces of request failures until
     * setLogErrors(false) is called.
     */
    private boolean logErrors = DEBUG;

    private boolean trustAllCerts = false;
    private boolean proxyEnabled = false;

    public void setTrustAllCerts(boolean trustAllCerts)
    {
        this.trustAllCerts = trustAllCerts;
    }

    public void setProxy(boolean enabled, String user, String password)
    {
        proxyEnabled = enabled;
        proxyUser = user;
        proxyPassword = password;
    }

    protected boolean isTrustAllCerts()
    {
        return trustAllCerts;
    }

    protected boolean isProxyEnabled()
    {
        return proxyEnabled;
    }

    protected String getProxyUser()
    {
        return proxyUser;
    }

    protected String getProxyPassword()
    {
        return proxyPassword;
    }

    /**
     * Exceptions thrown by the runnable are printed and swallowed, so the future completes
     * normally and the pool thread stays usable.
     */
    protected void runAsync(final Runnable runnable)
    {
        Future<?> future = executor.submit(new Runnable()
        {
            public void run()
            {
                try
                {
                    runnable.run();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        pendingFuture = future;
    }

    /**
     * If the task has not started, it never runs. If it is running, it is interrupted, which ends
     * a retry wait in ThreadedHttpClient.
     */
    public void cancelRequest()
    {
        if (pendingFuture != null)
        {
            pendingFuture.cancel(true);
            pendingFuture = null;
        }
    }

    /**
     * Walks the cause chain from outermost to innermost; within one link, later checks overwrite
     * earlier ones, and links of unrecognised types change nothing, so the innermost recognised
     * cause decides. An SSLException wrapping a CertificateExpiredException gives FAILED and then
     * CERT_UNTRUST on the outer link, and CERT_EXPIRED on the cause. With no recognised type
     * anywhere in the chain, the result stays UNKNOWN.
     */
    protected HttpResult classifyResult(Throwable t)
    {
        HttpResult result = HttpResult.HTTP_RESULT_UNKNOWN;

        Throwable throwable = t;
        while (throwable != null)
        {
            if (throwable instanceof IOException)
            {
                result = HttpResult.HTTP_RESULT_FAILED;

                // Matched only by this exact message text, ignoring case.
                if ("Failed to authenticate with proxy".equalsIgnoreCase(
                        throwable.getMessage()))
                {
                result = HttpResult.HTTP_RESULT_PROXY;
                }
            }

            // Host lookup and socket failures are grouped as timeouts together with interrupted
            // I/O, which includes SocketTimeoutException.
            if (throwable instanceof InterruptedIOException ||
                    (throwable instanceof UnknownHostException) ||
                    (throwable instanceof SocketException))
            {
                result = HttpResult.HTTP_RESULT_TIMEOUT;
            }

            if ((throwable instanceof javax.net.ssl.SSLException) ||
                    (throwable instanceof java.security.cert.CertificateException) ||
                    (throwable instanceof java.security.cert.CertPathBuilderException) ||
                    (throwable instanceof java.security.cert.CertPathValidatorException) ||
                    (throwable instanceof java.security.cert.CertStoreException)
                    )
            {
                result = HttpResult.HTTP_RESULT_CERT_UNTRUST;
            }

            // Both of these are CertificateException subclasses that were already marked
            // CERT_UNTRUST above, and they are narrowed here.
            if ((throwable instanceof java.security.cert.CertificateNotYetValidException))
            {
                result = HttpResult.HTTP_RESULT_CERT_INVALID;
            }

            if ((throwable instanceof java.security.cert.CertificateExpiredException))
            {
                result = HttpResult.HTTP_RESULT_CERT_EXPIRED;
            }

            throwable = throwable.getCause();
        }

        return result;
    }

    public void execute(HttpRequest request, ResultCallback callback)
    {
        executeWithRetries(0, request, callback);
    }

    public abstract void executeWithRetries(int requestId, HttpRequest request, ResultCallback callback);

    public static void setLogBody(boolean logBody)
    {
        HttpClient.logBody = logBody;
    }

    public static void setLogRequests(boolean logRequests)
    {
        HttpClient.logRequests = logRequests;
    }

    public static void setDebugMode(boolean debug)
    {
        debugMode = debug;
    }

    public static boolean isDebugEnabled()
    {
        return debugMode;
    }

    public void setLogErrors(boolean logErrors)
    {
        this.logErrors = logErrors;
    }

    public boolean isLogErrors()
    {
        return logErrors;
    }

    /**
     * classifyResult yields every value except SUCC, which ThreadedHttpClient reports whenever a
     * status code was read, whatever that code is.
     */
    public static enum HttpResult
    {
        HTTP_RESULT_UNKNOWN,
        HTTP_RESULT_SUCC,
        HTTP_RESULT_FAILED,
        HTTP_RESULT_TIMEOUT,
        HTTP_RESULT_CERT_UNTRUST,
        HTTP_RESULT_CERT_INVALID,
        HTTP_RESULT_CERT_EXPIRED,
        HTTP_RESULT_PROXY
    }

    public static interface ResultCallback
    {
        /**
         * Called on the pool thread after each attempt, whether it failed or not; response is null
         * when no status code was read. Returning true makes ThreadedHttpClient wait five seconds
         * and then send the same request again.
         */
        public boolean onResult(int requestCode, HttpRequest request, HttpResult result, String errorMessage, HttpResponse response);
    }

    public static class HttpResponse
    {
        private int resultCode;
        private int statusCode;
        private InputStream stream;
        private String body;
        private String commands;
        private String messages;
        private String data;

        /**
         * With logBody on, the body is read, logged and replaced by an in-memory copy at
         * construction.
         */
        public HttpResponse(int statusCode, InputStream stream)
        {
            this.statusCode = statusCode;
            this.stream = stream;

            if (logBody && stream != null)
            {
                try
                {
                    this.stream = normalizeStream(this.stream);
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        public int getStatusCode()
        {
            return statusCode;
        }

        public InputStream getStream()
        {
            return stream;
        }

        /**
         * Needs a non-null stream. The first call drains the stream and caches the trimmed text,
         * so later calls return the same string while the stream stays exhausted.
         */
        public String getBody() throws IOException
        {
            if (body == null)
            {
                byte[] buff = new byte[1024];
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int len;

                while ((len = stream.read(buff)) > 0)
                {
                    bytes.write(buff, 0, len);
                }
                // Decoded once, so a character split between two reads stays whole.
                body = bytes.toString("UTF-8").trim();
            }

            return body;
        }

        /**
         * The body must be a JSON object, or JSONException is thrown. For
         * {"result":2,"data":{"k":1}}, resultCode becomes 2 and data becomes {"k":1}, while
         * commands and messages keep their earlier values, which are null on a fresh response.
         */
        public void parseJson() throws IOException, JSONException
        {
            String body = getBody();
            if (body != null)
            {
                JSONObject jo = new JSONObject(body);
                // optInt gives 0 when the key is missing or not numeric, so 0 also stands for an
                // absent result.
                resultCode = jo.optInt("result");

                JSONObject commandsObj = jo.optJSONObject("commands");
                if (commandsObj != null)
                {
                    commands = commandsObj.toString();
                }

                JSONArray messagesObj = jo.optJSONArray("messages");
                if (messagesObj != null)
                {
                    messages = messagesObj.toString();
                }

                JSONObject dataObj = jo.optJSONObject("data");
                if (dataObj != null)
                {
                    data = dataObj.toString();
                }
            }
        }

        public int getResultCode()
        {
            return resultCode;
        }

        public String getCommands()
        {
            return commands;
        }

        public String getMessages()
        {
            return messages;
        }

        public String getData()
        {
            return data;
        }

        @Override
        public String toString()
        {
            return new StringBuffer().
                    append("<").
                    append(Integer.toHexString(hashCode())).
                    append(" statusCode:" + statusCode).
                    append(" stream:" + stream).
                    append(">").
                    toString();
        }

        /**
         * readLine accepts \n, \r or \r\n, so every line ending becomes \n and each line loses
         * whitespace at both ends before the text is logged and re-encoded as UTF-8.
         */
        private InputStream normalizeStream(InputStream input) throws IOException
        {
            BufferedReader r = new BufferedReader(new InputStreamReader(input, "UTF-8"));
            StringBuilder total = new StringBuilder();
            for (String line; (line = r.readLine()) != null; )
            {
                total.append(line.trim() + "\n");
            }

            Log.v(TAG, total.toString());
            return new ByteArrayInputStream(total.toString().getBytes("UTF-8"));
        }
    }
}
