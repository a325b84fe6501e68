/*
 * Holds a device id and the error messages from a lookup, which callers either test for presence
 * or join for display.
 */
package com.tormetra.android.pos.wicloud.api;

import java.util.List;

/** This device in the wicloud; with errors it counts as unregistered. */
public class WicloudDevice {

    private final String id;
    private final List<String> errors;

    public WicloudDevice(String id, List<String> errors) {
        this.id = id;
        this.errors = errors;
    }

    public String getId() {
        return id;
    }

    /**
     * Needs a non-null list; WicloudApiServiceFactory passes an empty list when there is no error.
     */
    public boolean hasErros() {
        return !errors.isEmpty();
    }

    /**
     * Puts one message per line and gives an empty string when there are none.
     */
    public String getErrorsToDisplay() {
        return String.join("\n", errors);
    }
}
