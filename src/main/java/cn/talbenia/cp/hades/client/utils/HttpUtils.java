/*
 * Sends GET, POST, PUT and DELETE requests through Apache HttpClient and returns each body as
 * text. The public methods parse the address into a URI first, so a malformed URL throws
 * URISyntaxException before any connection is made. POST and PUT attach the JSON string through
 * executeJson, and then all four share execute.
 */
package cn.talbenia.cp.hades.client.utils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * @Description:http requests of HadesClient; each returns the response body, whatever the status
 */
public class HttpUtils {

    public static String get(String url) throws URISyntaxException {
        return execute(new HttpGet(new URI(url)));
    }

    public static String post(String url, String json) throws URISyntaxException {
        return executeJson(new HttpPost(new URI(url)), json);
    }

    public static String put(String url, String json) throws URISyntaxException {
        return executeJson(new HttpPut(new URI(url)), json);
    }

    public static String delete(String url) throws URISyntaxException {
        return execute(new HttpDelete(new URI(url)));
    }

    private static String executeJson(HttpEntityEnclosingRequestBase request, String json) {
        // The body is sent as application/json, which ContentType.APPLICATION_JSON encodes in
        // UTF-8.
        request.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        return execute(request);
    }

    /**
     * A request that fails in transport gives an empty body, which HadesClient reads as no result.
     */
    private static String execute(HttpUriRequest request) {
        // A new client is built and closed on every call, so no connections are reused between
        // requests. The try-with-resources block closes the response before the client.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request)) {
            // UTF-8 is the fallback here; it is used only when the response names no charset of
            // its own.
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Only IOException is caught, and its stack trace goes to standard error.
            e.printStackTrace();
            return "";
        }
    }
}
