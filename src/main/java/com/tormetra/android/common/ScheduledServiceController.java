package com.tormetra.android.common;

/** Only the type of a login screen field that is never assigned. */
public class ScheduledServiceController {
}
