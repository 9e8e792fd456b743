// Stand-in for Google Play services' exception: the service needs a repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}
