package com.sg.welleza.api.key;

/**
 * Marks the classes that tell key and certificate types (NPKI, EPKI, GPKI, RAW ...) apart.
 */
public interface SupportKeyIdentification {
}
