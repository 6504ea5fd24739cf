package com.google.android.gms.common.api;

/** Stand-in for Google Play services' Api: a token for a service a GoogleApiClient connects to. */
public final class Api {
}
