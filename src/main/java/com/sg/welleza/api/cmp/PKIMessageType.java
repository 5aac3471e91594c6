package com.sg.welleza.api.cmp;

/**
 * Marks the classes that build or read PKI messages of the CMP body types (RFC 4210: 0 ir,
 * 1 ip, 7 kur, 8 kup, 9 krr, 10 krp, 11 rr, 12 rp, 19 pkiconf, 21 genm, 22 genp, 23 error,
 * 24 certConf).
 */
public interface PKIMessageType {
}
