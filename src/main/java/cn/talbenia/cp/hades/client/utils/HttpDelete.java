package cn.talbenia.cp.hades.client.utils;

import java.net.URI;

import org.apache.http.client.methods.HttpPost;

/**
 * DELETE request that can carry an entity body.
 */
class HttpDelete extends HttpPost {
    public HttpDelete(URI uri) {
        super(uri);
    }

    /**
     * Extending HttpPost lets this DELETE carry a request entity, which HttpClient's own delete
     * request does not support.
     */
    @Override
    public String getMethod() {
        return "DELETE";
    }
}
