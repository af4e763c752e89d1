/*
 * Sends one HTTP GET with URL-encoded query parameters through Apache HttpClient, routed via the
 * proxy that the JVM's default ProxySelector chooses. The tests rely on that routing: they point
 * http.proxyHost at a local server to answer every request.
 */
package by.selmeria.utils;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;

public class RequestGet {

    private final String url;
    private final List<NameValuePair> params;

    public RequestGet(String url, List<NameValuePair> params) {
        this.url = url;
        this.params = params;
    }

    /**
     * Sends a GET of url with params as its query, through the system's proxy setting.
     * Returns the response, or null when the connection fails.
     */
    public HttpResponse execute() {
        // A new client for each call, so no connection is reused between requests.
        DefaultHttpClient client = new DefaultHttpClient();
        // DefaultHttpClient's own route planner ignores the JVM proxy properties; without this
        // line requests would go straight to the named host.
        client.setRoutePlanner(new ProxySelectorRoutePlanner(
                client.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
        try {
            // Example: params [items_per_page=10, page=0] give url?items_per_page=10&page=0, and
            // an empty list still leaves a trailing '?'. Error statuses such as 404 come back as a
            // response; only I/O failures give null.
            return client.execute(new HttpGet(url + "?" + URLEncodedUtils.format(params, "UTF-8")));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
