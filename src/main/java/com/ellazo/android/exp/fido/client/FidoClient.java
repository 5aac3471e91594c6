/*
 * Marker interface with no members, implemented by the client classes in this package.
 */
package com.ellazo.android.exp.fido.client;

public interface FidoClient {
}
