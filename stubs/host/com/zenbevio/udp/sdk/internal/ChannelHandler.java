/*
 * Stand-in for the host distribution SDK core that loads this channel adapter: only the members
 * the adapter and its example call. Not the host's code.
 */
package com.zenbevio.udp.sdk.internal;

public class ChannelHandler {
    private final Object providerService;
    private final AppInfo appInfo;

    public ChannelHandler(String packageName, AppInfo appInfo, Object providerService) {
        Utils.packageName = packageName;
        this.appInfo = appInfo;
        this.providerService = providerService;
    }

    public Object getProviderService() {
        return providerService;
    }

    public AppInfo getAppInfo() {
        return appInfo;
    }

    /**
     * What the host knows of the game: the client id it was given.
     */
    public static class AppInfo {
        private final String clientId;

        public AppInfo(String clientId) {
            this.clientId = clientId;
        }

        public String getClientId() {
            return clientId;
        }
    }
}
