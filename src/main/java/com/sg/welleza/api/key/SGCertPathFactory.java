/*
 * Every getInstance call returns a new factory and ignores the type argument. generate always
 * throws IllegalStateException, so no path can be built through this class.
 */
package com.sg.welleza.api.key;

public class SGCertPathFactory {
    SGCertPathFactory() {
        
    }
    
    SGCertPathFactory(String type) {
        
    }
    
    public static SGCertPathFactory getInstance() {
        return new SGCertPathFactory();
    }
    
    public static SGCertPathFactory getInstance(String type) {
        return new SGCertPathFactory(type);
    }
    
    public SGCertPath generate(String param, String type) {
        throw new IllegalStateException("not supported!");
    }
}
