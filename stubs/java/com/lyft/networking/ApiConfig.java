// Stand-in for com.lyft.networking.ApiConfig (Lyft Android SDK, networking module), written from
// this app's calls: new ApiConfig.Builder().setClientId(..).setClientToken(..).build().
package com.lyft.networking;

public final class ApiConfig {

    private final String clientId;
    private final String clientToken;

    private ApiConfig(String clientId, String clientToken) {
        this.clientId = clientId;
        this.clientToken = clientToken;
    }

    public String getClientToken() {
        return clientToken;
    }

    public static final class Builder {
        private String clientId;
        private String clientToken;

        public Builder setClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder setClientToken(String clientToken) {
            this.clientToken = clientToken;
            return this;
        }

        public ApiConfig build() {
            return new ApiConfig(clientId, clientToken);
        }
    }
}
