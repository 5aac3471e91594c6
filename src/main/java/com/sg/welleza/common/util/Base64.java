package com.sg.welleza.common.util;

import com.sg.welleza.api.crypto.SGBase64;

/**
 * The Base64 codec under its common.util name; the work is SGBase64's.
 */
public class Base64 extends SGBase64 {
}
