/*
 * Stand-in for xUtils 2's HttpRequest (no registry serves xUtils): only its method names are used.
 */
package com.lidroid.xutils.http.client;

public class HttpRequest {
    public enum HttpMethod {
        GET, POST
    }
}
