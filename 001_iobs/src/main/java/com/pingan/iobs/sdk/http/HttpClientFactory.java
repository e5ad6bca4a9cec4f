/*
 * Builds the pooled HttpClient used by Client: a request waits at most 30 s to lease a pooled
 * connection, a socket times out after 30 min without data, and 40 connections are allowed in
 * total and per route.
 */
package com.pingan.iobs.sdk.http;

import com.pingan.iobs.sdk.constants.CommonConstants;
import com.pingan.iobs.sdk.repkg.org.apache.http.client.HttpClient;
import com.pingan.iobs.sdk.repkg.org.apache.http.client.config.RequestConfig;
import com.pingan.iobs.sdk.repkg.org.apache.http.impl.client.HttpClients;

public class HttpClientFactory {

    public static HttpClient createHttpClient() {
        // CONNECTION_TIMEOUT feeds the connection-request (pool lease) timeout, not the TCP
        // connect timeout, which stays at the library default.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(CommonConstants.CONNECTION_TIMEOUT)
                .setSocketTimeout(CommonConstants.SOCKET_TIMEOUT)
                .build();
        // Since the per-route cap equals the total cap, requests to a single host can use the
        // whole pool.
        return HttpClients.custom()
                .setDefaultRequestConfig(requestConfig)
                .setMaxConnPerRoute(CommonConstants.MAX_CONNECTIONS)
                .setMaxConnTotal(CommonConstants.MAX_CONNECTIONS)
                .build();
    }
}
