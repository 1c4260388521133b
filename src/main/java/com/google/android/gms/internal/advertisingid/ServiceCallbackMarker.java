/*
 * Empty package-private marker, used only as AdvertisingIdStub's static field type.
 */
package com.google.android.gms.internal.advertisingid;

interface ServiceCallbackMarker {
}
