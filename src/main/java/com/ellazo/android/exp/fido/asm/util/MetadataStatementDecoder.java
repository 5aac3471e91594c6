/*
 * Turns a Base64 string into a MetadataStatement through one static method: it decodes to bytes,
 * builds a String, then parses that String with MetadataStatement.fromJSON.
 */
package com.ellazo.android.exp.fido.asm.util;

import android.util.Base64;

import com.ellazo.android.exp.fido.uaf.metadata.MetadataStatement;

public class MetadataStatementDecoder
{
    private static final String TAG = MetadataStatementDecoder.class.getSimpleName();
    /*
     *  Base-64 인코딩 된 JSON 형식의 Metadata statement 값을 디코딩하여 MetadataStatement 객체로 변환
     */
    public static MetadataStatement decodeMetadataStatement(String base64EncodedMetadataStatement)
    {
        // This call sits outside the try, so input that Base64.decode rejects raises
        // IllegalArgumentException to the caller instead of returning null.
        byte[] metadataStatementJson = Base64.decode(base64EncodedMetadataStatement, Base64.DEFAULT);
        
        String jsonString = new String(metadataStatementJson);
        
        try
        {
        	MetadataStatement metadataStatement = MetadataStatement.fromJSON(jsonString);
        	return metadataStatement;
        } 
        catch (Exception e) 
        {
            // Any parse failure is printed and turned into a null result, so callers must check
            // for null.
            e.printStackTrace();
            return null;
        }
    }
    
}
