/*
 * Refers to a private key held in a hardware security module by alias and module configuration
 * rather than holding key bytes. Only identifying data is stored, so getEncoded and getPrivateKey
 * throw IllegalStateException and getRandom returns null.
 */
package com.sg.welleza.api.key.impl;

import com.sg.welleza.api.key.SGPrivateKey;

import java.security.PrivateKey;

public class HSMPrivateKey implements SGPrivateKey {
    private String alias;
    private int  useType;
    private String password;
    private String moduleConfig = null;

    /**
     * Reported by getIsEncPassword; false unless the five-argument constructor sets it.
     */
    private boolean encryptedPasswd = false;

    public HSMPrivateKey(int useType, String alias, String password, String moduleConfig) {
        super();
        this.useType = useType;
        this.password = password;
        this.alias = alias;
        this.moduleConfig = moduleConfig;
    }
    
    public HSMPrivateKey(int useType, String alias, String password, boolean encryptedPasswd, String moduleConfig) {
        // Delegates to the four-argument constructor, then sets the flag.
        this(useType, alias, password, moduleConfig);
        this.encryptedPasswd = encryptedPasswd;
    }
    
	public String getAlias() { return this.alias; }

    @Override
    public byte[] getEncoded() {
        throw new IllegalStateException("HSMPrivateKey is not supported key type!!");
    }

	@Override
	public boolean getIsEncPassword() { return encryptedPasswd; }

    @Override
    public String getKeyType() { return "HSM"; }
    
    /**
     * @return Returns the moduleConfig.
     */
    public String getModuleConfig() { return moduleConfig; }

    @Override
    public String getPassword() { return password; }

    @Override
    public PrivateKey getPrivateKey() {
        throw new IllegalStateException("HSMPrivateKey is not supported key type!!");
    }

	@Override
	public byte[] getRandom() { return null; }
    
    @Override
    public int getUseType() { return this.useType; }
}
