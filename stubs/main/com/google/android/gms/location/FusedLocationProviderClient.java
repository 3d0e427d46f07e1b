// Stand-in for Google Play services location (not served by the registries here): only used as a field's type.
package com.google.android.gms.location;

public class FusedLocationProviderClient {
}
