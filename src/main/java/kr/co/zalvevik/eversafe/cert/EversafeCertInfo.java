/*
 * Holds the constants shared by certification handling: result status codes, threat categories,
 * field tag identifiers and token types. It also declares a parse method that implementations use
 * to read a packet. ThreatType is looked up by display name and Tag by numeric code, and each
 * lookup falls back to its unknown or unspecified constant when nothing matches.
 */
package kr.co.zalvevik.eversafe.cert;

/**
 * EverSafe Certification Information Interface
 */
public interface EversafeCertInfo
{
    /**
     * Status
     */
    enum Status
    {
        /** Initial status */
        UNSPECIFIED(-1),
        /** Success */
        SUCCESS(0),
        /** Terminated */
        TERMINATED(1),
        /** Emergency */
        EMERGENCY(2),
        /** Time out */
        TIMEOVER(3),
        /** Error **/
        ERROR(4),
        /** Basic */
        BASIC(5),
        /** Emergency: Time out */
        EMERGENCY_TIMEOUT(6),
        /** Bypass */
        BYPASS(16);

        /**
         * The numeric value is not contiguous with its neighbours: codes run -1 to 6, and BYPASS
         * is 16.
         */
        public final int code;

        Status(int code)
        {
            this.code = code;
        }
    }

    /**
     * ThreatType
     */
    enum ThreatType
    {
        /** 알수없음 */
        unknown(0x8000, "UNKNOWN"),
        /** app Abnormal */
        app(0x4000, "APP"),
        /** adb Abnormal */
        adb(0x2000, "ADB"),
        /** Debugger Abnormal */
        debugger(0x1000, "DEBUGGER"),
        /** usb Abnormal */
        usb(0x0800, "USB"),
        /** wifi Abnormal */
        wifi(0x0400, "WIFI"),
        /** session Abnormal */
        session(0x0200, "SESSION"),
        /** OS Abnormal */
        os(0x0100, "OS"),
        /** OS Abnormal (emergency) */
        os_emergency(0x0080, "OS_EMERGENCY"),
        /** C-ROM Abnormal */
        c_rom(0x0040, "C-ROM");

        public final int code;
        /**
         * This display name can differ from the constant's identifier, for example "C-ROM" for
         * c_rom.
         */
        public final String name;

        ThreatType(int code, String name)
        {
            this.code = code;
            this.name = name;
        }

        /**
         * Matches the display name exactly and case-sensitively, so "C-ROM" returns c_rom while
         * "c_rom" or null returns unknown.
         */
        public static ThreatType get(String name)
        {
            for (ThreatType type : ThreatType.values())
            {
                if (type.name != null && type.name.equals(name))
                {
                    return type;
                }
            }
            return unknown;
        }
    }

    /**
     * Tag
     */
    enum Tag
    {
        e_unspecified(0),
        e_sessionId(1),
        e_sessionToken(2),
        e_android_deviceId(3),
        e_ios_deviceId(4),
        e_registrationCode(5),
        e_e2e_randomkey(8),
        e_status(16),
        e_threats(17),
        e_androidArchType(31),
        e_phoneNumber(32),
        e_deviceModel(33),
        e_osVersion(34),
        e_sdkVersion(35),
        e_networkType(36),
        e_token_level(37),
        e_error(38),
        e_mode(39),
        e_requested_mode(40),
        e_mode_status(41),
        e_protocol_trace_type_1(42),
        e_protocol_trace_type_2(43),
        e_protocol_trace_type_3(44),
        e_protocol_trace_type_4(45),
        e_protocol_trace_result_1(46),
        e_protocol_trace_result_2(47),
        e_protocol_trace_result_3(48),
        e_protocol_trace_result_4(49),
        e_protocol_trace_time_1(50),
        e_protocol_trace_time_2(51),
        e_protocol_trace_time_3(52),
        e_protocol_trace_time_4(53),
        e_init_time(54),
        e_token_time(55),
        e_start_request_time(56),
        e_end_request_time(57),

        e_android_deviceId_trimmable(131),

        e_token_type(10),
        e_dependence_info(80),
        e_android_package_digest(21),

        e_otp(81),

        e_otp_time(82),
        e_encryption_key(83),

        /**
         * The extend_* constants reuse codes 1 to 5, so get(int) always returns the earlier e_*
         * constant for those codes and never one of these.
         */
        extend_e2e_version(1),
        extend_ee2e_schema(2),
        extend_ee2e_key(3),
        extend_ee2e_iv(4),
        extend_ee2e_digest_algorithm(5);

        public final int code;

        Tag(int code)
        {
            this.code = code;
        }

        /**
         * Linear search in declaration order that returns the first constant with the code; an
         * unmatched code yields e_unspecified.
         */
        public static Tag get(int tagId)
        {
            for (Tag tag : Tag.values())
            {
                if (tag.code == tagId)
                {
                    return tag;
                }
            }
            return e_unspecified;
        }
    }

    /**
     * TokenType
     */
    enum TokenType
    {
        /**
         * These byte codes, 1 and 2, are the values exposed through code.
         */
        SECURE_TOKEN((byte) 1), ENCRYPT_TOKEN((byte) 2);

        public final byte code;

        TokenType(byte code)
        {
            this.code = code;
        }
    }

    /**
     * 패킷을 파싱한다.
     *
     * @param p 파싱할 패킷
     */
    void parse(byte[] p);
}
