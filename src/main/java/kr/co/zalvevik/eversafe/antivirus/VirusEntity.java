/*
 * Wraps one detection record in a JSONObject keyed by the Field constants, so it can be passed
 * around or stored as JSON and read back through typed getters. Both constructors go through
 * initialize, which derives id from the name and stamps created_at only when it is absent. Getters
 * swallow JSON errors and return null or a default constant. Setters write into the same backing
 * object that asJson hands out.
 */
package kr.co.zalvevik.eversafe.antivirus;

import android.annotation.SuppressLint;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public final class VirusEntity {
    public static class Type {
        public static final int e_installed_packagename = 0;
        public static final int e_filepath = 1;
    }

    public static class Level {
        public static final int e_critical = 0;
        public static final int e_warning = 1;
    }

    public static class CollectionName {
        public static final String e_virus = "virus";
        public static final String e_white = "white";
        public static final String e_threat = "threat";
    }

    public static class Method {
        public static final String UNINSTALL = "uninstall"; // end-user uninstall its app
        public static final String ADD = "add"; // end-user register app to white list
        public static final String ADD_FORCE = "add_force";
        public static final String DELETE = "delete"; // end-user cancel white list registration
        public static final String SHOW = "show";
    }

    public static class Field {
        public static final String type = "type";
        public static final String level = "level";
        public static final String collection_name = "collection_name";
        public static final String id = "id";
        public static final String method = "method";
        public static final String name = "name";
        public static final String created_at = "created_at";
    }

    /**
     * Every field lives here and nowhere else. asJson returns this same instance, so edits made
     * through it and through the setters are seen by both sides.
     */
    private JSONObject json;

    /**
     * Any JSONException from put is discarded, so the record is still built with whatever keys
     * were written.
     */
    public VirusEntity(String method, String collectionName, String name){
        json = new JSONObject();
        try {
            json.put(VirusEntity.Field.method, method);
            json.put(VirusEntity.Field.collection_name, collectionName);
            json.put(VirusEntity.Field.name, name);
        } catch (Exception e) {}

        this.initialize(json);
    }

    /**
     * Keeps the caller's object rather than a copy, so initialize writes id, and created_at if
     * absent, straight into it. A stored record rebuilt this way keeps its original timestamp.
     */
    public VirusEntity(JSONObject json){
        this.json = json;
        this.initialize(this.json);
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset. If the
     * digest throws, it returns an empty string.
     */
    private final String getMD5(String str){
        String result = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(str.getBytes());
            byte s[] = m.digest();

            StringBuffer hexString = new StringBuffer();

            for ( int i = 0; i < s.length; i++ ) {
                // Adding 0x100 forces three hex digits, so dropping the first keeps any leading
                // zero. Byte 0x0A gives 0x10A, then "10a", then "0a". A negative byte such as -1
                // is first masked to 0xFF, giving "1ff" and then "ff".
                hexString . append( Integer . toHexString( 0x0100 + ( s [i] & 0x00FF )). substring( 1 ));
            }
            result = hexString.toString();
        } catch (Exception e){

        }

        return result;
    }

    @SuppressLint("SimpleDateFormat")
    private final void initialize(JSONObject json){
        // id is recomputed on every construction and overwrites any stored id, so records with the
        // same name always share an id. If name is missing, getString throws before created_at is
        // reached, and both stay unset.
        try {
            // generating id value
            json.put(VirusEntity.Field.id, getMD5(json.getString(VirusEntity.Field.name)));

            // generating created_at value
            if(json.has(VirusEntity.Field.created_at) == false) {
                // Formats in the device's local time zone; getCreatedAt returns this string
                // unchanged.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date now = new Date();
                json.put(VirusEntity.Field.created_at, formatter.format(now));
            }
        } catch (Exception e){

        }
    }

    public final JSONObject asJson(){
        return this.json;
    }

    public final String getCollectionName(){

        try {
            return this.json.getString(VirusEntity.Field.collection_name);
        } catch (JSONException e) {
            return null;
        }
    }

    public final String getCreatedAt(){
        try {
            return this.json.getString(VirusEntity.Field.created_at);
        } catch (JSONException e) {
            return null;
        }
    }

    public final String getId(){
        try {
            return this.json.getString(VirusEntity.Field.id);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A missing or non-integer level falls back to e_critical.
     */
    public final int getLevel(){
        try {
            return this.json.getInt(VirusEntity.Field.level);
        } catch (JSONException e) {
            return VirusEntity.Level.e_critical;
        }
    }

    public final String getMethod(){
        try {
            return this.json.getString(VirusEntity.Field.method);
        } catch (JSONException e) {
            return null;
        }
    }

    public final String getName(){
        try {
            return this.json.getString(VirusEntity.Field.name);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A missing or non-integer type falls back to e_installed_packagename.
     */
    public final int getType(){
        try {
            return this.json.getInt(VirusEntity.Field.type);
        } catch (JSONException e) {
            return VirusEntity.Type.e_installed_packagename;
        }
    }

    public final void setCollectionName(String value){
        try {
            this.json.put(VirusEntity.Field.collection_name, value);
        } catch (JSONException e) {
        }
    }

    public final void setMethod(String value){
        try {
            this.json.put(VirusEntity.Field.method, value);
        } catch (JSONException e) {
        }
    }
}
