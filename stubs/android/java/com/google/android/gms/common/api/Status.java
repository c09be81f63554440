// Stands in for Status of Google Play services (com.google.android.gms.common.api). A small stand-in,
// since Play services cannot be had here: says why a place lookup failed.
package com.google.android.gms.common.api;

/**
 * No status code here, unlike Play services' Status.
 */
public class Status {

    private final String statusMessage;

    public Status(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
