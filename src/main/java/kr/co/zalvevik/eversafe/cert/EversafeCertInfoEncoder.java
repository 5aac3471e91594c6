/*
 * Builds a versioned tag-length-value byte record from typed entities and renders it as raw bytes
 * or Base64. Each Entity subclass turns one value into a byte payload when it is constructed. The
 * value can be a string, a big-endian int, a single byte, a UUID, a hex string, a threat bitmap, a
 * manifest digest or an encrypted key. EntityFactory and the put overloads create these under
 * fixed tags and store them in an insertion-ordered map keyed by tag. toByteArray first runs the
 * optional completion callback, then writes the version byte and, for each entry, one tag byte,
 * one length byte and at most 255 payload bytes.
 */
package kr.co.zalvevik.eversafe.cert;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import kr.co.zalvevik.eversafe.EversafeThreat;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.Base64;
import kr.co.zalvevik.eversafe.log.EversafeLog;

import org.json.JSONArray;
import org.json.JSONObject;

public class EversafeCertInfoEncoder {
    /**
     * Log tag used by the encoder and by the error logs of every nested entity class.
     */
    static final String TAG = EversafeCertInfoEncoder.class.getSimpleName();

    /**
     * Encodes one entity with the same per-entry layout toByteArray uses (tag byte, length byte,
     * payload) but without the leading version byte; an exception is logged and null is returned.
     */
    static byte[] entityToByte(Entity e) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();

            // Only the low 8 bits of the tag code are written, e.g. a code of 0x105 is written as
            // 0x05.
            bos.write((byte) (e.getTag().code & 0xFF));

            final byte[] bytes = e.toByteArray();

            // The length is a single byte, so a payload longer than 255 bytes is cut to its first
            // 255 bytes.
            bos.write((byte) ((bytes != null) ? Math.min(bytes.length, 0xFF) : 0));

            bos.write(bytes, 0, Math.min(bytes.length, 0xFF));

            bos.close();

            return bos.toByteArray();
        } catch (Exception ee) {
            EversafeLog.e(ee, TAG, "Entity to byte[] error");
        }

        return null;
    }

    /**
     * Written once as the first byte of the record built by toByteArray, ahead of all entries.
     */
    public static final int VERSION = 2;

    /**
     * Pairs a tag with its payload bytes; a null or empty payload is encoded by toByteArray as
     * length 0 with no data bytes.
     */
    public interface Entity {
        public byte[] toByteArray();

        public EversafeCertInfo.Tag getTag();
    }

    /**
     * The base constructor does not call setData; each subclass constructor calls it after storing
     * its own fields, so setData sees them set. If setData fails, data stays null.
     */
    abstract static class BaseEntity implements Entity {
        byte[] data;
        EversafeCertInfo.Tag tag;

        BaseEntity(EversafeCertInfo.Tag tag) {
            this.tag = tag;
        }

        abstract void setData();

        @Override
        public byte[] toByteArray() {
            return data;
        }

        @Override
        public EversafeCertInfo.Tag getTag() {
            return tag;
        }
    }

    /**
     * The caller's array becomes the payload as is, with no copy, so later changes to that array
     * appear in the encoded output.
     */
    public static class ByteArrayEntity extends BaseEntity {
        ByteArrayEntity(EversafeCertInfo.Tag tag, byte[] data) {
            super(tag);
            this.data = data;

            setData();
        }

        @Override
        void setData() {
            /* data is assigned directly in the constructor */
        }

    }

    /**
     * The payload is the string's bytes in the platform default charset (getBytes without an
     * argument); a null string gives null data and so a zero-length entry.
     */
    public static class StringEntity extends BaseEntity {
        String stringData = null;
        int metaInt = -1;

        StringEntity(EversafeCertInfo.Tag tag, String string) {
            super(tag);
            this.stringData = string;
            setData();
        }

        @Override
        void setData() {

            byte[] stringBytes = stringData != null ? stringData.getBytes() : null;

            data = stringBytes;
        }


    }

    /**
     * Stores the int as four big-endian bytes, e.g. 258 becomes 00 00 01 02 and -1 becomes FF FF
     * FF FF.
     */
    public static class IntEntity extends BaseEntity {
        int intData = 0;

        IntEntity(EversafeCertInfo.Tag tag, int intValue) {
            super(tag);
            this.intData = intValue;
            setData();
        }

        @Override
        void setData() {
            int intTmp = intData;
            int len = 4;
            data = new byte[len];
            int index = 3;

            // big-endian encoding
            for (; index >= 0; index--) {
                data[index] = (byte) (intTmp & 0xFF);
                // Each pass moves the next higher byte into the low 8 bits, filling the array from
                // index 3 down to index 0.
                intTmp >>= 8;
            }

        }

    }

    /**
     * One-byte payload holding the given value unchanged.
     */
    public static class ByteEntity extends BaseEntity {
        byte byteData;

        ByteEntity(EversafeCertInfo.Tag tag, byte byteValue) {
            super(tag);
            this.byteData = byteValue;
            setData();
        }

        @Override
        void setData() {
            data = new byte[1];
            data[0] = byteData;

        }

    }

    /**
     * The status code is cast to a byte, so only its low 8 bits reach the payload.
     */
    public static class StatusEntity extends ByteEntity {
        StatusEntity(EversafeCertInfo.Status status) {
            super(EversafeCertInfo.Tag.e_status, (byte) status.code);
        }
    }

    /**
     * Two-byte payload: the low byte of version, then the low byte of randomKey, e.g. version 2
     * and randomKey 0x1234 give 02 34.
     */
    public static class E2eEntity extends BaseEntity {
        int version;
        int randomKey;

        E2eEntity(int version, int randomKey) {
            super(EversafeCertInfo.Tag.e_e2e_randomkey);
            this.version = version;
            this.randomKey = randomKey;

            setData();
        }

        @Override
        void setData() {
            data = new byte[2];

            data[0] = 0x00;
            data[1] = 0x00;

            // Both bytes were zeroed just above, so the OR simply stores the masked value.
            data[0] |= (byte) (version & 0xFF);
            data[1] |= (byte) (randomKey & 0xFF);
        }

    }

    /**
     * ORs every threat type code into a two-byte bitmap. Codes up to 255 go into the second byte,
     * and larger codes contribute their bits 8 to 15 to the first byte. For example, codes 0x01,
     * 0x04 and 0x200 give 02 05.
     */
    public static class ThreatBitmapEntity extends BaseEntity {
        ArrayList<EversafeThreat> threats;

        ThreatBitmapEntity(ArrayList<EversafeThreat> threats) {
            super(EversafeCertInfo.Tag.e_threats);
            this.threats = threats;
            setData();
        }

        @Override
        void setData() {
            data = new byte[]{0x00, 0x00};
            for (EversafeThreat threat : threats) {
                // A threat whose type lookup throws is logged and skipped, and the remaining
                // threats are still merged.
                try {

                    int code = threat.getThreatType().code;

                    if (code > 255) {
                        data[0] |= (byte) (((code >> 8) & 0xFF) & 0xFF);
                    } else {
                        data[1] |= (byte) (code & 0xFF);
                    }
                } catch (Exception e) {
                    EversafeLog.e(e, TAG, "Thareat Eninity Error.");
                }

            }

        }
    }

    /**
     * The payload is the NO_WRAP Base64 text of a SHA-256 hash of the archive's
     * META-INF/MANIFEST.MF entry; 32 digest bytes become 44 characters, well under the 255-byte
     * entry limit.
     */
    public static class APKDigestEntity extends BaseEntity {
        private final String TARGET = "META-INF/MANIFEST.MF";
        String apkPath;

        APKDigestEntity(String apkPath) {
            super(EversafeCertInfo.Tag.e_android_package_digest);
            this.apkPath = apkPath;

            setData();
        }

        /**
         * Streams the named entry through SHA-256 in 1024-byte chunks; any failure while opening,
         * locating or reading lands in the catch, and null is returned.
         */
        private byte[] getAppDigest(String apkPath, String target) {
            ZipFile apk = null;
            ZipEntry file = null;
            InputStream is = null;
            byte[] buffer = null;
            int read = 0;
            MessageDigest hash = null;
            byte[] digest = null;

            try {
                apk = new ZipFile(apkPath);
                file = apk.getEntry(target);
                is = apk.getInputStream(file);

                hash = MessageDigest.getInstance("SHA-256");
                buffer = new byte[1024];
                while ((read = is.read(buffer)) != -1) {
                    hash.update(buffer, 0, read);
                }
                apk.close();
                is.close();
                // The digest is taken only after the read loop has consumed the whole entry.
                digest = hash.digest();
            } catch (Exception e) {
                EversafeLog.e(TAG, "Create APKDigest Failed, %s : %s", apkPath, target);
            }
            return digest;
        }

        @Override
        void setData() {
            try {
                // A null digest makes the encode call fail, which is caught and leaves data null.
                data = android.util.Base64.encode(getAppDigest(apkPath, TARGET), android.util.Base64.NO_WRAP);
            } catch (Exception e) {
                EversafeLog.e(e, TAG, "App digest Error");
            }

        }
    }

    /**
     * The payload is the key with a one-byte checksum appended, passed through encrypt; if
     * encryption throws, data stays null.
     */
    public static class E2eEncryptKeyEntity extends BaseEntity {
        byte[] key = null;

        E2eEncryptKeyEntity(byte[] key) {
            super(EversafeCertInfo.Tag.e_encryption_key);
            this.key = key;

            setData();
        }

        // appends a one-byte checksum to the key
        byte[] cs(byte[] src) {
            // The checksum starts at 0xFF, adds every byte with 8-bit wraparound and is then
            // inverted. For example, {01, 02} gives 0xFF+1=0x00, then 0x02, then ~0x02=0xFD, so cs
            // returns 01 02 FD.
            byte checksum = (byte) 0xFF;


            for (int i = 0; i < src.length; i++) {
                checksum += src[i];
            }

            checksum = (byte) (~checksum & 0xFF);

            // The output is one byte longer than the input, with the checksum as its last byte.
            byte[] tmp = new byte[src.length + 1];
            System.arraycopy(src, 0, tmp, 0, src.length);

            tmp[src.length] = checksum;

            return tmp;
        }

        @Override
        void setData() {
            try {
                data = EversafeCrypto.encrypt(cs(key));
            } catch (Exception e) {
                EversafeLog.e(e, TAG, "Eversafe get public key Error");
            }
        }
    }

    /**
     * Places the given text verbatim into { "moduleVersion" : "%s"}, using NONE for null; e.g.
     * "1.2" gives { "moduleVersion" : "1.2"} as a StringEntity payload.
     */
    public static class DependentInfoEntity extends StringEntity {
        private static final String FMT = "{ \"moduleVersion\" : \"%s\"}";

        DependentInfoEntity(String jsonStr) {
            super(EversafeCertInfo.Tag.e_dependence_info, String.format(FMT, (jsonStr == null) ? "NONE" : jsonStr));
        }
    }

    /**
     * The payload is 16 bytes: the UUID's most significant 64 bits, then its least significant 64
     * bits, both big-endian as ByteBuffer writes by default. A string that fails the pattern is
     * logged and leaves data null.
     */
    public static class UUIDEntity extends BaseEntity {

        String uuidString;

        UUIDEntity(EversafeCertInfo.Tag tag, String uuidString) {
            super(tag);

            this.uuidString = uuidString;

            setData();
        }

        /**
         * Tests the whole string against uuidPattern; a null string makes matcher throw, which is
         * reported as false. Uppercase hex digits are not in the pattern's classes, so such
         * strings fail.
         */
        protected boolean isValidUUID(String val) {
            try {
                return uuidPattern.matcher(val).matches();
            } catch (Exception e) {
                return false;
            }
        }

        @Override
        void setData() {
            try {
                // The pattern check runs before UUID.fromString, so only strings matching
                // uuidPattern are parsed.
                if (!isValidUUID(uuidString)) {
                    throw new Exception("Not invalid Data : " + uuidString);
                }

                UUID uuid = UUID.fromString(uuidString);

                ByteBuffer buff = ByteBuffer.wrap(new byte[16]);

                buff.putLong(uuid.getMostSignificantBits());
                buff.putLong(uuid.getLeastSignificantBits());

                data = buff.array();

            } catch (Exception e) {
                EversafeLog.e(e, TAG, "make uuid Entity Error : " + e.getMessage());
            }
        }
    }

    /**
     * Decodes hex text into raw bytes, e.g. "0a1b" gives 0A 1B. Odd length or a non-hex character
     * makes decodeHex throw, which is logged and leaves data null.
     */
    public static class HexStringEntity extends BaseEntity {

        String hexString;

        HexStringEntity(EversafeCertInfo.Tag tag, String hexString) {
            super(tag);

            this.hexString = hexString;

            setData();
        }

        @Override
        void setData() {
            try {
                data = Hex.decodeHex(hexString.toCharArray());
            } catch (Exception e) {
                EversafeLog.e(e, TAG, "make HexString Entity Error : " + e.getMessage());
            }
        }
    }

    /**
     * Odd-length input gets a leading "0" so it can be decoded, and the tag records that this
     * padding was added. For example, "abc" becomes "0abc", giving 0A BC under
     * e_android_deviceId_trimmable, while "abcd" keeps e_android_deviceId.
     */
    public static class AndroidDeviceIdEntity extends HexStringEntity {

        AndroidDeviceIdEntity(String hexString) {
            super(hexString.length() % 2 == 0 ? EversafeCertInfo.Tag.e_android_deviceId : EversafeCertInfo.Tag.e_android_deviceId_trimmable,
                  hexString.length() % 2 == 0 ? hexString : "0" + hexString);
        }
    }

    /**
     * Each method fixes the tag for one kind of value; the bypass methods wrap caller strings as
     * plain StringEntity payloads.
     */
    public static final class EntityFactory {
        public static Entity createSessionIdEntity(String uuid) {
            return new UUIDEntity(EversafeCertInfo.Tag.e_sessionId, uuid);
        }

        public static Entity createDeviceIdEntity(String uuid) {
            return new AndroidDeviceIdEntity(uuid);
        }

        /**
         * Uses the same 16-byte UUID encoding as the session id and differs only in the tag.
         */
        public static Entity createSessionTokenEntity(String uuid) {
            return new UUIDEntity(EversafeCertInfo.Tag.e_sessionToken, uuid);
        }

        public static Entity createApkDigestEntity(String apkPath) {
            return new APKDigestEntity(apkPath);
        }

        public static Entity createDependentInfoEntity(String verInfo) {
            return new DependentInfoEntity(verInfo);
        }

        public static ThreatBitmapEntity createThreatBitmapEntity(ArrayList<EversafeThreat> threats) {
            return new ThreatBitmapEntity(threats);
        }

        public static Entity createRegistrationCodeEntity(byte[] rc) {
            return new ByteArrayEntity(EversafeCertInfo.Tag.e_registrationCode, rc);
        }

        public static StatusEntity createStatusEntity(EversafeCertInfo.Status status) {
            return new StatusEntity(status);
        }

        public static Entity createOtpEntity(String otp) {
            return new StringEntity(EversafeCertInfo.Tag.e_otp, otp);
        }

        /**
         * The time is stored as decimal text, not as a binary int, e.g. 12345 becomes five ASCII
         * bytes.
         */
        public static Entity createOtpTimeEntity(long time) {
            return new StringEntity(EversafeCertInfo.Tag.e_otp_time, Long.toString(time));
        }

        public static Entity bypassPhoneNumber(String pn) {
            return new StringEntity(EversafeCertInfo.Tag.e_phoneNumber, pn);
        }

        public static Entity bypassDeviceModel(String dm) {
            return new StringEntity(EversafeCertInfo.Tag.e_deviceModel, dm);
        }

        public static Entity bypassOsVersion(String osv) {
            return new StringEntity(EversafeCertInfo.Tag.e_osVersion, osv);
        }

        public static Entity bypassLibVersion(String lv) {
            return new StringEntity(EversafeCertInfo.Tag.e_sdkVersion, lv);
        }

        public static Entity bypassNetworkType(String nt) {
            return new StringEntity(EversafeCertInfo.Tag.e_networkType, nt);
        }

        public static Entity bypassAndroidArchTypeEntity(String at) {
            return new StringEntity(EversafeCertInfo.Tag.e_androidArchType, at);
        }

    }

    /**
     * toByteArray calls this before it writes anything, so entities the listener puts are included
     * in that same output.
     */
    public interface OnCompleteCallbackListener {
        public void onCompleted();
    }

    /**
     * Keeps entries in first-insertion order, which is the order they are written; putting an
     * existing tag replaces the value without moving it, and a null value is ignored instead of
     * stored.
     */
    LinkedHashMap<EversafeCertInfo.Tag, Entity> entities = new LinkedHashMap<EversafeCertInfo.Tag, Entity>() {
        @Override
        public Entity put(EversafeCertInfo.Tag key, Entity value) {
            if (value == null) {
                return null;
            }
            return super.put(key, value);
        }
    };
    private OnCompleteCallbackListener completeCallbackListener;

    /**
     * Set by both E2E key methods and cleared by removeBasicE2eKey; liteCryptoContext is derived
     * from it.
     */
    private byte[] liteKey = null;
    private String liteCryptoContext;
    /**
     * Format of liteCryptoContext, filled with the NO_WRAP Base64 text of liteKey.
     */
    static final String FMT_CONTEXT = "{\"cryptoContext\":\"%s\"}";

    public String getLiteCryptoContext() {
        return liteCryptoContext;
    }

    private void init() {
    }

    /**
     * Requires hyphen-separated groups of 8, 4, 4, 4 and 12 characters from the listed classes;
     * because it is used with matches, the whole string must fit.
     */
    static final Pattern uuidPattern =
            Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f\u200c\u200b]{4}-[0-9a-f]{12}$");


    /**
     * Stores the threats as the two-byte e_threats bitmap, replacing any earlier bitmap.
     */
    public EversafeCertInfoEncoder put(ArrayList<EversafeThreat> threats) {
        put(EntityFactory.createThreatBitmapEntity(threats));
        return this;
    }

    public EversafeCertInfoEncoder put(EversafeCertInfo.Status status) {
        put(EntityFactory.createStatusEntity(status));
        return this;
    }

    /**
     * The token type code is cast to one byte and stored under e_token_type.
     */
    public EversafeCertInfoEncoder put(EversafeCertInfo.TokenType type) {
        put(new ByteEntity(EversafeCertInfo.Tag.e_token_type, (byte) type.code));

        return this;
    }

    /**
     * Replaces any entity already stored under the same tag but keeps its original position, and
     * returns this so calls can be chained.
     */
    public EversafeCertInfoEncoder put(Entity entity) {
        entities.put(entity.getTag(), entity);
        return this;
    }

    /**
     * Differs from putE2eKeyEntity only in the schema passed to key generation. The stored entity
     * gets the ASCII bytes of the commons-codec Base64 text of the key, not the raw key, so the
     * checksum and encryption cover those characters.
     */
    public void putE2eBypassKeyEntity() {
        liteKey = EversafeCrypto.genenrateLiteVerE2eKey(EversafeCrypto.Schema.T16, EversafeCrypto.DigestAlg.CheckSUM);
        put(new E2eEncryptKeyEntity(Base64.encodeBase64String(liteKey).getBytes()));
        liteCryptoContext = String.format(FMT_CONTEXT, new String(android.util.Base64.encode(liteKey, android.util.Base64.NO_WRAP)));
    }

    public void putE2eKeyEntity() {
        liteKey = EversafeCrypto.genenrateLiteVerE2eKey(EversafeCrypto.Schema.T2, EversafeCrypto.DigestAlg.CheckSUM);
        put(new E2eEncryptKeyEntity(Base64.encodeBase64String(liteKey).getBytes()));
        liteCryptoContext = String.format(FMT_CONTEXT, new String(android.util.Base64.encode(liteKey, android.util.Base64.NO_WRAP)));
    }

    /**
     * Clears only the kept key and context; the e_encryption_key entry stays in the map until
     * remove is called with that tag.
     */
    public void removeBasicE2eKey() {
        this.liteKey = null;
        this.liteCryptoContext = null;
    }

    public void remove(EversafeCertInfo.Tag tag) {
        entities.remove(tag);
    }

    public void setOnCompleteCallbackListener(OnCompleteCallbackListener listener) {
        this.completeCallbackListener = listener;
    }

    /**
     * Copies known fields from gjo into entities. Strings are kept only when longer than one
     * character, and numbers become four-byte IntEntity payloads. statusCode only decides whether
     * the error and trace fields are copied and is not stored here. Any exception ends the
     * copying, and entities added up to that point remain.
     */
    public EversafeCertInfoEncoder put(JSONObject gjo, EversafeCertInfo.Status statusCode) {

        try {
            // isNull is true both for a missing key and for a JSON null, so either case skips the
            // field.
            if (!gjo.isNull("phone_number")) {
                String phoneNumber = gjo.getString("phone_number");

                // The length check skips empty and one-character values such as "-".
                if (phoneNumber != null && phoneNumber.length() > 1) {
                    put(new StringEntity(EversafeCertInfo.Tag.e_phoneNumber, phoneNumber));
                }
            }

            if (!gjo.isNull("phone_model")) {
                String deviceModel = gjo.getString("phone_model");
                if (deviceModel != null && deviceModel.length() > 1) {
                    put(new StringEntity(EversafeCertInfo.Tag.e_deviceModel, deviceModel));
                }
            }

            if (!gjo.isNull("os_version")) {
                String osVersion = gjo.getString("os_version");
                if (osVersion != null && osVersion.length() > 1) {
                    put(new StringEntity(EversafeCertInfo.Tag.e_osVersion, osVersion));
                }
            }

            if (!gjo.isNull("sdk_version")) {
                String sdkVersion = gjo.getString("sdk_version");
                if (sdkVersion != null && sdkVersion.length() > 1) {
                    put(new StringEntity(EversafeCertInfo.Tag.e_sdkVersion, sdkVersion));
                }
            }

            if (!gjo.isNull("network_type")) {
                String network_type = gjo.getString("network_type");
                if (network_type != null && network_type.length() > 1) {
                    put(new StringEntity(EversafeCertInfo.Tag.e_networkType, network_type));
                }
            }

            // Unlike the four timing and token fields below, a missing init_time gets no -1
            // placeholder entry.
            if (!gjo.isNull("init_time")) {
                int init_time = gjo.getInt("init_time");
                put(new IntEntity(EversafeCertInfo.Tag.e_init_time, init_time));
                Timestamp ts = new Timestamp((long) init_time * 1000);
            }

            if (!gjo.isNull("start_request_time")) {
                int start_request_time = gjo.getInt("start_request_time");
                put(new IntEntity(EversafeCertInfo.Tag.e_start_request_time, start_request_time));
                Timestamp ts = new Timestamp((long) start_request_time * 1000);
            } else {
                // -1 encodes as FF FF FF FF, so the field is present in the output even when the
                // source lacks it.
                put(new IntEntity(EversafeCertInfo.Tag.e_start_request_time, -1));
            }

            if (!gjo.isNull("end_request_time")) {
                int end_request_time = gjo.getInt("end_request_time");
                put(new IntEntity(EversafeCertInfo.Tag.e_end_request_time, end_request_time));
                Timestamp ts = new Timestamp((long) end_request_time * 1000);
            } else {
                put(new IntEntity(EversafeCertInfo.Tag.e_end_request_time, -1));
            }

            if (!gjo.isNull("token_level")) {
                int token_level = gjo.getInt("token_level");
                put(new IntEntity(EversafeCertInfo.Tag.e_token_level, token_level));
            } else {
                put(new IntEntity(EversafeCertInfo.Tag.e_token_level, -1));
            }

            if (!gjo.isNull("token_time")) {
                int token_time = gjo.getInt("token_time");
                put(new IntEntity(EversafeCertInfo.Tag.e_token_time, token_time));
            } else {
                put(new IntEntity(EversafeCertInfo.Tag.e_token_time, -1));
            }

            if (statusCode != EversafeCertInfo.Status.SUCCESS) {

                if (!gjo.isNull("error")) {
                    String error = gjo.getString("error");
                    if (error != null && error.length() > 1) {
                        put(new StringEntity(EversafeCertInfo.Tag.e_error, error));
                    }
                }

                if (!gjo.isNull("module_status")) {
                    String mode = gjo.getString("module_status");
                    if (mode != null && mode.length() > 1) {
                        put(new StringEntity(EversafeCertInfo.Tag.e_mode, mode));
                    }
                }

                if (!gjo.isNull("request_mode")) {
                    String requested_mode = gjo.getString("request_mode");
                    if (requested_mode != null && requested_mode.length() > 1) {
                        put(new StringEntity(EversafeCertInfo.Tag.e_requested_mode, requested_mode));
                    }
                }

                // The request_api value is stored under the e_mode_status tag.
                if (!gjo.isNull("request_api")) {
                    String mode_status = gjo.getString("request_api");
                    if (mode_status != null && mode_status.length() > 1) {
                        put(new StringEntity(EversafeCertInfo.Tag.e_mode_status, mode_status));
                    }
                }

                // These three arrays run in parallel: trace item i uses the i-th tag of each, so
                // at most four items have tags.
                EversafeCertInfo.Tag[] typeTags = {EversafeCertInfo.Tag.e_protocol_trace_type_1,
                        EversafeCertInfo.Tag.e_protocol_trace_type_2, EversafeCertInfo.Tag.e_protocol_trace_type_3, EversafeCertInfo.Tag.e_protocol_trace_type_4,};

                EversafeCertInfo.Tag[] resultTags = {EversafeCertInfo.Tag.e_protocol_trace_result_1,
                        EversafeCertInfo.Tag.e_protocol_trace_result_2, EversafeCertInfo.Tag.e_protocol_trace_result_3, EversafeCertInfo.Tag.e_protocol_trace_result_4,};

                EversafeCertInfo.Tag[] timeTags = {EversafeCertInfo.Tag.e_protocol_trace_time_1,
                        EversafeCertInfo.Tag.e_protocol_trace_time_2, EversafeCertInfo.Tag.e_protocol_trace_time_3, EversafeCertInfo.Tag.e_protocol_trace_time_4,};

                JSONObject pojo = null;
                if (!gjo.isNull("ptrace")) {
                    JSONArray pij = gjo.getJSONArray("ptrace");
                    // A fifth item makes the array index throw; the catch ends the method with the
                    // first four items already stored.
                    for (int i = 0, len = pij.length(); i < len; i++) {
                        pojo = pij.getJSONObject(i);
                        String api = pojo.getString("api");
                        put(new StringEntity(typeTags[i], api));
                        // The result is stored as decimal text, while tick is stored as a
                        // four-byte int.
                        String result = String.valueOf(pojo.getInt("res"));
                        put(new StringEntity(resultTags[i], result));
                        int timetick = pojo.getInt("tick");
                        put(new IntEntity(timeTags[i], timetick));
                    }
                }
            }
        } catch (Exception e) {
        }

        return this;
    }

    /**
     * Base64 form of toByteArray's output; null if encoding throws.
     */
    public String toBase64String() {
        try {
            return Base64.encodeBase64String(toByteArray());
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Runs the completion callback on every call, including calls made through toBase64String. For
     * example, version 2 plus one IntEntity of 258 under tag code 0x10 gives 02 10 04 00 00 01 02.
     * Any exception returns null instead of a partial record.
     */
    public byte[] toByteArray() {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            if (completeCallbackListener != null) {
                completeCallbackListener.onCompleted();
            }
            bos.write(VERSION);

            for (Map.Entry<EversafeCertInfo.Tag, Entity> entry : entities.entrySet()) {
                // The tag byte comes from the map key, which put(Entity) takes from the entity's
                // own tag.
                bos.write((byte) (entry.getKey().code & 0xFF));

                byte[] bytes = entry.getValue().toByteArray();
                // A null or empty payload is written as a zero length with no data bytes, so a
                // reader moves straight to the next tag.
                if (bytes == null || bytes.length == 0) {
                    bos.write(0);
                } else {
                    // The length is a single byte, so a payload longer than 255 bytes is cut to
                    // its first 255 bytes to keep the stream parseable.
                    int len = Math.min(bytes.length, 0xFF);
                    bos.write(len);
                    bos.write(bytes, 0, len);
                }
            }

            bos.close();

            return bos.toByteArray();
        } catch (Exception e) {
        }
        return null;
    }

}
