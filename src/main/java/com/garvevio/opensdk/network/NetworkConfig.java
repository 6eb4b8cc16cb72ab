/*
 * Holds the process-wide HTTP client. setClient must run before any ApiService request, which
 * reads the client through getClient.
 */
package com.garvevio.opensdk.network;

public final class NetworkConfig {

    private static NetworkHttpClient client;

    private NetworkConfig() {
    }

    public static void setClient(NetworkHttpClient client) {
        NetworkConfig.client = client;
    }

    public static NetworkHttpClient getClient() {
        return client;
    }
}
