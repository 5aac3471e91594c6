/*
 * Pairs an authentication operation code and a type of pre, post or all with a request string, and
 * moves the result through JSON. The allowed codes and types are string constants in two
 * annotation types, copied into the static lists that validate consults. As a result, build and
 * fromJson both refuse any value not in those lists. toString returns the same JSON as toJson.
 */
package com.samsung.android.authfw.pass.sdk.v2.message;

import android.text.TextUtils;

import static com.samsung.android.authfw.pass.common.utils.Preconditions.checkArgument;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

public class AuthenticationRequest implements Message {
    /**
     * Stores the three values as given; they are checked only when build runs validate.
     */
    public static final class Builder implements Message.Builder {
        private final String authenticationCode;
        private final String type;
        private final String request;

        private Builder(@Operation String authenticationCode, @Type String type, String request) {
            this.authenticationCode = authenticationCode;
            this.type = type;
            this.request = request;
        }

        public AuthenticationRequest build() {
            AuthenticationRequest authenticationRequest = new AuthenticationRequest(this);
            authenticationRequest.validate();
            return authenticationRequest;
        }
    }

    /**
     * The annotation only marks parameters and getters and checks nothing at runtime. Membership
     * in OPERATION_LIST inside validate is what actually limits the codes.
     */
    public @interface Operation {
        String AUTHENTICATION_SAAS_BIND = "authentication_saas_bind";
        String AUTHENTICATION_SAAS_AUTH = "authentication_saas_auth";
        String AUTHENTICATION_SAAS_UNBIND = "authentication_saas_unbind";

        String AUTHENTICATION_CI_AUTH = "authentication_ci_auth";
    }

    public @interface Type {
        String TYPE_PRE = "type_pre";
        String TYPE_POST = "type_post";
        String TYPE_ALL = "type_all";
    }

    /**
     * Filled once by the static block below. validate calls contains on every check, so matching
     * is exact and case-sensitive ("Type_Pre" fails), and any entry later added to a list is
     * accepted from then on.
     */
    static ArrayList<String> OPERATION_LIST = new ArrayList<>();

    static ArrayList<String> TYPE_LIST = new ArrayList<>();

    static {
        OPERATION_LIST.add(Operation.AUTHENTICATION_SAAS_BIND);
        OPERATION_LIST.add(Operation.AUTHENTICATION_SAAS_AUTH);
        OPERATION_LIST.add(Operation.AUTHENTICATION_SAAS_UNBIND);
        TYPE_LIST.add(Type.TYPE_PRE);
        TYPE_LIST.add(Type.TYPE_POST);
        TYPE_LIST.add(Type.TYPE_ALL);
    }

    private final String authenticationCode;
    private final String type;
    private final String request;

    private AuthenticationRequest(Builder builder) {
        this.authenticationCode = builder.authenticationCode;
        this.type = builder.type;
        this.request = builder.request;
    }

    /**
     * Malformed JSON and the other caught exceptions surface as IllegalArgumentException with the
     * original cause. Well-formed JSON with an unknown code or type is rejected afterwards by
     * validate.
     */
    public static AuthenticationRequest fromJson(String jsonString) {
        AuthenticationRequest setupData = null;
        try {
            setupData = GsonHelper.fromJson(jsonString, AuthenticationRequest.class);
        } catch (JsonSyntaxException|NullPointerException|ClassCastException|JsonIOException e) {
            throw new IllegalArgumentException(e);
        }

        setupData.validate();
        return setupData;
    }

    public static Builder newBuilder(@Operation String authenticationCode, @Type String type, String request) {
        return new Builder(authenticationCode, type, request);
    }

    @Operation
    public String getAuthenticationCode() {
        return authenticationCode;
    }

    public String getRequest() {
        return request;
    }

    @Type
    public String getType() {
        return type;
    }

    @Override
    public String toJson() {
        return GsonHelper.getGson().toJson(this);
    }

    @Override
    public String toString() {
        return toJson();
    }

    @Override
    public void validate() {
        // A null code or type fails as well, because no null is ever added to either list. The
        // request string must be non-null and non-empty, but its content is not inspected.
        checkArgument(OPERATION_LIST.contains(authenticationCode), "OperationCode is invalid ["+authenticationCode+"]");
        checkArgument(TYPE_LIST.contains(type), "Type is invalid ["+type+"]");
        checkArgument(!TextUtils.isEmpty(request), "request is invalid");
    }
}
