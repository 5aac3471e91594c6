/*
 * Carries a FidoContext and an RpContext as separate encoded JSON strings inside one JSON object.
 * toJSON first encodes each non-empty context into its string field and then serializes only those
 * strings, because the object fields are transient and Gson skips them. fromJSON decodes the
 * strings back into objects.
 */
package com.ellazo.android.exp.fido.uaf.application;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

// Wrapper 클래스
public class UAFContext {
    /**
     * These are default-constructed, so the getters return an object before fromJSON or a setter
     * runs.
     */
    private transient FidoContext   fidoc = new FidoContext();
    private transient RpContext     rpc = new RpContext();

    private String fidoContext;
    private String rpContext;

    public void fromJSON(String json) throws Exception {
        Gson gson = new GsonBuilder().setPrettyPrinting().create();
        UAFContext uc;

        try {
            // This parses into a temporary instance only to read its two encoded strings.
            uc = gson.fromJson(json, UAFContext.class);
        } catch ( JsonSyntaxException ex ) {
            throw new Exception("JSON 문자열에 오류가 있음");
        }
 
        // If decoding one context throws, the error is only printed and the earlier object is
        // kept, so one bad string does not stop the other from loading.
        if( uc.getRpContextEncoded() != null ) {
            try {
                rpc = RpContext.fromJSON(uc.getRpContextEncoded());
            } catch ( Exception ex) {
                ex.printStackTrace();
            }
        }
 
        if( uc.getFidoContextEncoded() != null ) {
            try {
                fidoc = FidoContext.fromJSON(uc.getFidoContextEncoded());
            } catch ( Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public FidoContext getFidoContext() {
        return this.fidoc;
    }

    public String getFidoContextEncoded() {
        return this.fidoContext;
    }

    public RpContext getRpContext() {
        return this.rpc;
    }

    public String getRpContextEncoded() {
        return this.rpContext;
    }

    public void setFidoContext(FidoContext fidoc) {
        this.fidoc = fidoc;
    }

    public void setRpContext(RpContext rpc) {
        this.rpc = rpc;
    }

    public String toJSON() {

        // A null or empty context leaves its string field unchanged, so the field keeps any value
        // written earlier.
        if( rpc != null && !rpc.isEmpty() ) {
            rpContext = rpc.toJSON();
        }

        if( fidoc != null && !fidoc.isEmpty() ) {
            fidoContext = fidoc.toJSON();
        }

        return GJson.gson.toJson(this);
    }
}
