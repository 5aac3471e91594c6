package com.cyritro.smart.common.network;

/**
 * 네트워크 통신 중 오류 발생시 Exception Type 별로 분류한 Error Code
 */

@SuppressWarnings({"WeakerAccess", "SameReturnValue", "unused"})
public final class ErrorCode {

    /**
     * UnsupportedEncodingException : Unsupported encoding
     */
    public final static String UNSUPPORTED_ENCODING_EXC = "T009";

    /**
     * SSLException
     */
    public final static String SSL_EXC = "T013";
    /**
     * SSLKeyException
     */
    public final static String SSL_KEY_EXC = "T020";
    /**
     * SSLPeerUnverifiedException
     */
    public final static String SSL_PEER_UNVERIFIED_EXC = "T019";
    /**
     * SSLProtocolException
     */
    public final static String SSL_PROTOCOL_EXC = "T018";
    /**
     * SSLHandshakeException
     */
    public final static String SSL_HANDSHAKE_EXC = "T017";

    /**
     * EOFException
     */
    public final static String EOF_EXC = "T012";

    /**
     * InterruptedIOException
     */
    public final static String INTERRUPTED_IO_EXC = "T014";

    /**
     * ProtocolException : Unsupported HTTP Method
     */
    public final static String PROTOCOL_EXC = "T010";

    /**
     * SocketException : Connection refused 등
     */
    public final static String SOCKET_EXC = "T007";

    /**
     * ClosedChannelException
     */
    public final static String CLOSED_CHANNEL_EXC = "T015";

    /**
     * MalformedURLException
     */
    public final static String MALFORMED_URL_EXC = "T008";

    /**
     * UnknownHostException
     */
    public final static String UNKNOWN_HOST_EXC = "T011";

    /**
     * HttpRetryException
     */
    public final static String HTTP_RETRY_EXC = "T016";

    /**
     * 기타 IOException
     */
    public final static String ETC_IO_ERROR = "T006";

    /**
     * 알수 없는 오류
     */
    public final static String UNKNOWN_ERROR = "T999";

    /**
     * Response를 JSON 형태로 파싱할 수 없는경우
     */
    public final static String RESPONSE_PARSING_ERROR = "T004";

    /**
     * 네트워크 사용 불가 상태
     */
    public final static String UNUSABLE_INTERNET = "T005";

    /**
     * SocketTimeoutException
     */
    public final static String NETWORK_TIMEOUT = "T002";

    /**
     * FileNotFoundException
     */
    public final static String PAGE_NOT_FOUND = "T003";

    // Holds constants only. The private constructor stops instantiation, and the class is final so
    // it cannot be subclassed. Callers compare codes as strings, so each value must stay unique.
    // Changing a value changes what every consumer sees.
    private ErrorCode() {
    }


}
