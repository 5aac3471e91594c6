/*
 * Immutable key spec that names a key stored in a hardware module instead of carrying key bytes:
 * it holds the usage, the alias to look up, the password that opens the key and a module
 * configuration string, all returned unchanged by the getters.
 */
package com.sg.welleza.api.key.spec;

import java.security.spec.KeySpec;

/**
 * Key specification of a key held in an HSM: its use, alias, password and module configuration.
 */
public class HSMPrivateKeySpec implements KeySpec {
    private final int keyUsage;
    private final String alias;
    private final String password;
    private final String moduleConfig;

    public HSMPrivateKeySpec(int keyUsage, String alias, String password, String moduleConfig) {
        this.keyUsage = keyUsage;
        this.alias = alias;
        this.password = password;
        this.moduleConfig = moduleConfig;
    }

    public int getKeyUsage() {
        return keyUsage;
    }

    public String getAlias() {
        return alias;
    }

    public String getPassword() {
        return password;
    }

    public String getModuleConfig() {
        return moduleConfig;
    }
}
