/*
 * Holds everything needed to send one HTTP request: the target URI, the method (GET unless set),
 * header values, query and form parameters, and an optional raw body. buildUri and getBodyBytes
 * turn this state into the URL and bytes that ThreadedHttpClient sends, URL-encoding the
 * parameters as UTF-8 form data.
 */
package com.galsario.fulong.http;

import android.text.TextUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map.Entry;

public class HttpRequest
{
    public static final int DEFAULT_TIMEOUT_MS = 5000;
    public static final String CONTENT_TYPE_XML = "application/xml";
    public static final String CONTENT_TYPE_JSON = "application/json";
    public static final String CONTENT_TYPE_FORM = "application/x-www-form-urlencoded";
    private static final String BODY_CHARSET = "UTF-8";
    private static final String PARAM_CHARSET = "UTF-8";
    private static final String PARAM_SEPARATOR = "&";
    private static final String KEY_VALUE_SEPARATOR = "=";

    private URI uri;
    private String replacePath;
    private String appendPath;
    private HttpMethod method;

    private String userAgent;
    private String basicAuth;
    private String tokenAuth;
    private String acceptLanguage;
    private String referer;
    private String extraHeader;
    private String contentType;

    /**
     * Lists rather than maps, so duplicate keys are kept and sent in insertion order.
     */
    private final List<SimpleEntry<String, String>> queryParams = new ArrayList<SimpleEntry<String, String>>();
    private final List<SimpleEntry<String, String>> formParams = new ArrayList<SimpleEntry<String, String>>();

    private String rawBody;

    public HttpRequest()
    {
        method = HttpMethod.GET;
    }

    public HttpMethod getMethod()
    {
        return method;
    }

    public void setMethod(HttpMethod method)
    {
        this.method = method;
    }

    public String getUserAgent()
    {
        return userAgent;
    }

    public void setUserAgent(String userAgent)
    {
        this.userAgent = userAgent;
    }

    public URI getUri()
    {
        return uri;
    }

    /**
     * Clears any path override, so setReplacePath or setAppendPath must be called after this, not
     * before.
     */
    public void setUri(URI uri)
    {
        this.uri = uri;
        replacePath = null;
        appendPath = null;
    }

    public String getBasicAuth()
    {
        return basicAuth;
    }

    public void setBasicAuth(String basicAuth)
    {
        this.basicAuth = basicAuth;
    }

    public String getTokenAuth()
    {
        return tokenAuth;
    }

    public void setTokenAuth(String tokenAuth)
    {
        this.tokenAuth = tokenAuth;
    }

    public String getAcceptLanguage()
    {
        return acceptLanguage;
    }

    public void setAcceptLanguage(String acceptLanguage)
    {
        this.acceptLanguage = acceptLanguage;
    }

    public String getReferer()
    {
        return referer;
    }

    public void setReferer(String referer)
    {
        this.referer = referer;
    }

    public String getExtraHeader()
    {
        return extraHeader;
    }

    public void setExtraHeader(String extraHeader)
    {
        this.extraHeader = extraHeader;
    }

    public void setContentType(String contentType)
    {
        this.contentType = contentType;
    }

    public String getContentType()
    {
        return contentType;
    }

    public void setReplacePath(String path)
    {
        replacePath = path;
    }

    public void setAppendPath(String path)
    {
        appendPath = path;
    }

    public void addQueryParam(String key, String value)
    {
        queryParams.add(new SimpleEntry<String, String>(key, value));
    }

    public URI buildUri()
    {
        try
        {
            StringBuilder query = new StringBuilder();
            if (!TextUtils.isEmpty(uri.getRawQuery()))
            {
                query.append(uri.getRawQuery());
            }

            String params = encodeParams(queryParams);
            if (!TextUtils.isEmpty(params))
            {
                if (query.length() > 0)
                {
                    query.append("&");
                }
                query.append(params);
            }

            StringBuilder path = new StringBuilder(uri.getRawPath());
            if (!TextUtils.isEmpty(replacePath))
            {
                // Replace the original path
                path = new StringBuilder();
                path.append(File.separator);
                path.append(replacePath);
            }
            else if (!TextUtils.isEmpty(appendPath))
            {
                // Append path
                path.append(File.separator);
                path.append(appendPath);
            }

            // Rebuild the URI from its encoded parts, which are kept as they are
            URI newUri = new URI(uri.getScheme() + "://" + uri.getRawAuthority()
                    + path.toString().replace("//", "/")
                    + (query.length() > 0 ? "?" + query : "")
                    + (uri.getRawFragment() != null ? "#" + uri.getRawFragment() : ""));
            return newUri;
        }
        catch (URISyntaxException e)
        {
            // Turns the checked exceptions into an unchecked error. UTF-8 is supported on every
            // Java platform, so in practice only a malformed rebuilt URI ends up here.
            throw new AssertionError(e);
        }
        catch (UnsupportedEncodingException e)
        {
            throw new AssertionError(e);
        }
    }

    public void setRawBody(String rawBody)
    {
        this.rawBody = rawBody;
    }

    public void addFormParam(String key, String value)
    {
        formParams.add(new SimpleEntry<String, String>(key, value));
    }

    /**
     * A non-empty raw body wins, and the form params are then ignored. With neither set, the
     * result is an empty array, which ThreadedHttpClient sends as a zero-length body.
     */
    public byte[] getBodyBytes() throws UnsupportedEncodingException
    {
        return !TextUtils.isEmpty(rawBody) ?
                rawBody.getBytes(BODY_CHARSET) :
                encodeParams(formParams).getBytes(BODY_CHARSET);
    }

    private String encodeParams(final List<SimpleEntry<String, String>> params)
            throws UnsupportedEncodingException
    {
        return encodeParams(params, PARAM_CHARSET);
    }

    /**
     * Form-encodes each pair with URLEncoder, so spaces become + and reserved characters are
     * percent-escaped: key q with value a b&c gives q=a+b%26c, and pairs are joined with &. Keys
     * and values must not be null.
     */
    private String encodeParams(final List<SimpleEntry<String, String>> params,
                                String paramCharset)
            throws UnsupportedEncodingException
    {
        final StringBuilder result = new StringBuilder();

        for(Entry<String, String> param : params)
        {
            if (result.length() > 0)
            {
                result.append(PARAM_SEPARATOR);
            }

            result.append(URLEncoder.encode(param.getKey(), paramCharset));
            result.append(KEY_VALUE_SEPARATOR);
            result.append(URLEncoder.encode(param.getValue(), paramCharset));
        }

        return result.toString();
    }

    public static enum HttpMethod
    {
        GET,
        POST,
        PUT,
        DELETE;
    }
}
