/*
 * Plain public data filled by KSDer.decode; dINTEGER and dOCTETSTRING widen ret to cover the whole
 * element.
 */
package com.selvetra.ks;

/**
 * One decoded DER element: ret is the header length (tag and length bytes), len the content
 * length, dest a copy of the content, num the value of a small INTEGER and spec the tag number of
 * a context-specific element.
 */
public final class KSDerType {
	public int ret;
	public int len;
	public byte[] dest;
	public int num;
	public int spec;
}
