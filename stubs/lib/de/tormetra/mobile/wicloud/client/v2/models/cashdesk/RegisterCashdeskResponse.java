/* Stand-in for the maker's wicloud client library (not available): the answer to a cashdesk registration. */
package de.tormetra.mobile.wicloud.client.v2.models.cashdesk;

import de.tormetra.mobile.wicloud.client.v2.models.WicloudError;

public class RegisterCashdeskResponse {

    private final WicloudError wicloudError;

    public RegisterCashdeskResponse(WicloudError wicloudError) {
        this.wicloudError = wicloudError;
    }

    /** Null when the cashdesk was registered. */
    public WicloudError getWicloudError() {
        return wicloudError;
    }
}
