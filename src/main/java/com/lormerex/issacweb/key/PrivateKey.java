/*
 * Manages one private-key byte array obtained from IssacWebAPI.PrvkeyCreate and passes it to
 * IssacWebAPI to load it from bytes or a file, save it under a password, encode it, or extract
 * random data from it. prvKeyCreate runs before the load methods, which hand the stored array to
 * IssacWebAPI along with their input; readPrvkeyFile refuses with 3035 while it is still null.
 * prvKeyDelete releases the array and clears the field. Int results are -1 on an exception and
 * 3002 on missing input; object results are null on failure, except in prvKeyWrite.
 */
package com.lormerex.issacweb.key;

import android.util.Log;

import com.lormerex.issacweb.IssacWebAPI;

public class PrivateKey {

    public final int IW_ERR_INVALID_INPUT = 3002;
    public final int IW_ERR_MEMORY_ALLOCATION = 3035;

    private final int IW_SUCCESS = 0;
    private final int IW_ERR_UNKOWN = -1;
    private byte[] privatekey;
    /**
     * Shared by prvKeyDelete, readPrvkeyFile and writePrvkeyFile, and holds only the code of the
     * latest of them.
     */
    int result = IW_SUCCESS;
    private String TAG = "IWAndroid";

    public String getEncodedPrvKeyFromMemory() {
        String encoded;
        try {
            encoded = IssacWebAPI.GetPrvkeyFromMemory(getPrvKey());
        } catch (Exception e) {
            encoded = null;
            Log.e("getReadablePrvKey", e.getMessage());
        }
        return encoded;
    }

    public byte[] getPrvKey() {
        return privatekey;
    }

    public String getRandomFromPrivateKey() {
        String random = null;
        byte[] prvKey = getPrvKey();
        // With no key yet, IssacWebAPI is not called and null is returned.
        if (prvKey != null) {
            try {
                random = IssacWebAPI.GetRandNumFromPrvkey(prvKey);
            } catch (Exception e) {
                Log.e("getRandomFromPrivateKey", e.getMessage());
            }
        } else {
            Log.e("getRandomFromPrivateKey", "input parameter(prvKey) is null!!");
        }
        return random;
    }

    public String getReadablePrvKey() {
        String readabledprvkey;
        try {
            readabledprvkey = IssacWebAPI.GetReadablePrvKey(getPrvKey());
        } catch (Exception e) {
            readabledprvkey = null;
            Log.e("getReadablePrvKey", e.getMessage());
        }
        return readabledprvkey;
    }

    public void prvKeyCreate() {
        try {
            privatekey = IssacWebAPI.PrvkeyCreate();
        } catch (Exception e) {
            Log.e("prvKeyCreate", e.getMessage());
            e.printStackTrace();
        }
    }

    public int prvKeyDelete() {
        result = IW_SUCCESS;
        if (privatekey == null) {
            Log.e(TAG, "[prvKeyDelete] The privatekey to be deleted is null already.");
            return IW_SUCCESS;
        }
        try {
            result = IssacWebAPI.PrvkeyDelete(privatekey);
            privatekey = null;
        } catch (Exception e) {
            result = IW_ERR_UNKOWN;
            Log.e("prvKeyDelete", e.getMessage());
            e.printStackTrace();
        }
        return result;
    }

    public int prvKeyRead(byte[] byteArray, String pw) {
        int nRet;
        if (byteArray != null && pw != null) {
            try {
                // The full array length is passed, so every byte of byteArray is offered as input.
                nRet = IssacWebAPI.PrvkeyRead(getPrvKey(), byteArray, byteArray.length, pw);
            } catch (Exception e) {
                Log.e("prvKeyRead", e.getMessage());
                e.printStackTrace();
                nRet = IW_ERR_UNKOWN;
            }
        } else {
            Log.e("prvKeyRead", "input parameter(buffer or pin) is null!!");
            nRet = IW_ERR_INVALID_INPUT;
        }
        return nRet;
    }

    public byte[] prvKeyWrite(String pw) {
        byte[] cert;
        if (pw != null) {
            try {
                cert = IssacWebAPI.PrvkeyWrite(getPrvKey(), pw);
            } catch (Exception e) {
                Log.e("prvKeyWrite", e.getMessage());
                // An exception yields the bytes of its message instead of null, so a non-null
                // result alone does not mean the key was written.
                cert = e.getMessage().getBytes();
            }
        } else {
            Log.e("prvKeyWrite", "input parameter(pin) is null!!");
            cert = null;
        }
        return cert;
    }

    public int readPrvkeyFile(String fileName, String password) {
        result = IW_SUCCESS;
        // Checked before the arguments, so a missing key gives 3035 even when fileName is null.
        if (getPrvKey() == null) {
            return IW_ERR_MEMORY_ALLOCATION;
        }
        // A zero-length password is rejected here with 3002 and never reaches IssacWebAPI, whereas
        // writePrvkeyFile checks only for null and passes it on.
        if (fileName != null && password != null && password.length() > 0) {
            try {
                result = IssacWebAPI.ReadPrvkeyFile(getPrvKey(), fileName, password);
            } catch (Exception e) {
                result = IW_ERR_UNKOWN;
                Log.e("readPrvkeyFile", e.getMessage());
                e.printStackTrace();
            }
        } else {
            result = IW_ERR_INVALID_INPUT;
            Log.e("readPrvkeyFile", "input parameter(filename or pin) is null or empty!!");
        }
        return result;
    }

    public int writePrvkeyFile(String fileName, String password) {
        result = IW_SUCCESS;
        // Unlike readPrvkeyFile, there is no null-key check and no password-length check; only a
        // null argument gives 3002.
        if (fileName != null && password != null) {
            try {
                result = IssacWebAPI.WritePrvkeyFile(fileName, getPrvKey(), password);
            } catch (Exception e) {
                result = IW_ERR_UNKOWN;
                Log.e("writePrvkeyFile", e.getMessage());
                e.printStackTrace();
            }
        } else {
            result = IW_ERR_INVALID_INPUT;
            Log.e("writePrvkeyFile", "input parameter(filename or pin) is null!!");
        }
        return result;
    }
}
