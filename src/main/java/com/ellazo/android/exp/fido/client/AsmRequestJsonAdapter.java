/*
 * Converts ASMRequest objects to and from JSON for the shared Gson. requestType, asmVersion,
 * authenticatorIndex and exts map directly. The args field has no fixed class, so its type is
 * found by looking up the static AsmGsonBase.subDatatype in a name-to-class table. That value is
 * set by the most recent AsmGsonBase construction, so the matching subclass must be constructed
 * right before a request is built or parsed, or args are handled as the wrong class.
 */
package com.ellazo.android.exp.fido.client;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.ellazo.android.exp.fido.client.asmobj.ASMRequest;
import com.ellazo.android.exp.fido.client.asmobj.AuthenticateIn;
import com.ellazo.android.exp.fido.client.asmobj.DeregisterIn;
import com.ellazo.android.exp.fido.client.asmobj.RegisterIn;
import com.ellazo.android.exp.fido.client.asmobj.Request;
import com.ellazo.android.exp.fido.uaf.protocol.Extension;
import com.ellazo.android.exp.fido.uaf.protocol.Version;

import java.lang.reflect.Type;
import java.util.Hashtable;

/**
 * ASMRequest 객체 핸들러
 */
final class AsmRequestJsonAdapter implements JsonDeserializer, JsonSerializer {
	
	/**
	 * Maps sub data type names to args classes; only these three names can have args deserialized,
	 * e.g. subDatatype "RegisterIn" makes args parse as RegisterIn.
	 */
	private static Hashtable<String, Class> typeRegistry = new Hashtable<String, Class>();

	static{
		typeRegistry.put("RegisterIn", RegisterIn.class);
		typeRegistry.put("AuthenticateIn", AuthenticateIn.class);
		typeRegistry.put("DeregisterIn", DeregisterIn.class);
	}
	
	@Override
	public final Object deserialize(JsonElement json, Type typeOfT,
			JsonDeserializationContext context) {

		// The new request is tagged with the current static sub data type, the same value used
		// below to pick the args class.
		ASMRequest asmRequest = new ASMRequest(AsmGsonBase.subDatatype);

		asmRequest.setRequestType(context.<Request> deserialize(json
				.getAsJsonObject().get("requestType"), Request.class));
		
		// Optional fields are set only when present in the JSON, so absent ones keep the request's
		// defaults.
		JsonElement asmVersion = json.getAsJsonObject().get("asmVersion");
		if (asmVersion != null) {
			asmRequest.setAsmVersion(context.<Version> deserialize(asmVersion, Version.class));
		}
		JsonElement authenticatorIndex = json.getAsJsonObject().get("authenticatorIndex");
		if (authenticatorIndex != null) {
			asmRequest.setAuthenticatorIndex(authenticatorIndex.getAsShort());
		}
		JsonElement args = json.getAsJsonObject().get("args");
		if (args != null) {
			// Present args with an unregistered sub data type are rejected rather than parsed
			// untyped; absent args skip this check.
			if(typeRegistry.get(AsmGsonBase.subDatatype) == null){
				throw new JsonParseException("Not defined type...");
			}
			asmRequest.setArgs(context.deserialize(args, typeRegistry.get(AsmGsonBase.subDatatype)));
		}
		JsonElement exts = json.getAsJsonObject().get("exts");
		if (exts != null) {
			asmRequest.setExts(context.<Extension[]> deserialize(exts, Extension[].class));
		}

		return asmRequest;
	}

	@Override
	public final JsonElement serialize(Object args2, Type typefOfS,
			JsonSerializationContext context) {
		ASMRequest asmRequest = (ASMRequest) args2;

		JsonObject json = new JsonObject();

		json.add("requestType",
				context.serialize(asmRequest.getRequestType(), Request.class));
		
		Version asmVersion = asmRequest.getAsmVersion();
		if(asmVersion != null){
			json.add("asmVersion",
					context.serialize(asmVersion, Version.class));
		}
		
		// authenticatorIndex is always written, even if never set, unlike the null-checked fields
		// around it.
		json.addProperty("authenticatorIndex", asmRequest.getAuthenticatorIndex());
		
		Object args = asmRequest.getArgs();
		if(args != null){
			json.add("args",
					context.serialize(args, typeRegistry.get(AsmGsonBase.subDatatype)));
		}
		
		Extension[] exts = asmRequest.getExts();
		if(exts != null){
			json.add("exts",
					context.serialize(exts));
		}

		return json;
	}

}
