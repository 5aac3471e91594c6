/*
 * Declares a package-private class with no members, so only code in this package can refer to it.
 */
package com.quarira.transkey.k;

class EmptyHolder {
}
