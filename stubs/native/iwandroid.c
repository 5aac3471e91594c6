/*
 * Stand-in for the IssacWeb native library libIWAndroid.so (loaded by IssacWebAPI): each native
 * method that the IssacWeb jobs call is handed to the static Java method of the same name and
 * signature in com.lormerex.issacweb.engine.IWAndroid (stubs/), which does the work. FindClass
 * runs in the class loader of IssacWebAPI, so the Java side is the one beside it.
 *
 * Build: gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *        stubs/native/iwandroid.c -o target/native/libIWAndroid.so
 */
#include <jni.h>

#define ENGINE "com/lormerex/issacweb/engine/IWAndroid"

#define FORWARD(rtype, call, name, sig, params, args) \
	JNIEXPORT rtype JNICALL Java_com_lormerex_issacweb_IssacWebAPI_##name params { \
		jclass c = (*env)->FindClass(env, ENGINE); \
		jmethodID m = c == NULL ? NULL : (*env)->GetStaticMethodID(env, c, #name, sig); \
		if (m == NULL) \
			return (rtype) 0; \
		return (rtype) (*env)->call args; \
	}

FORWARD(jint, CallStaticIntMethod, CheckVID, "([B[B[B)I", (JNIEnv *env, jclass cls, jbyteArray a0, jbyteArray a1, jbyteArray a2), (env, c, m, a0, a1, a2))
FORWARD(jbyteArray, CallStaticObjectMethod, CertCreate, "()[B", (JNIEnv *env, jclass cls), (env, c, m))
FORWARD(jint, CallStaticIntMethod, CertDelete, "([B)I", (JNIEnv *env, jclass cls, jbyteArray a0), (env, c, m, a0))
FORWARD(jint, CallStaticIntMethod, CertRead, "([B[BI)I", (JNIEnv *env, jclass cls, jbyteArray a0, jbyteArray a1, jint a2), (env, c, m, a0, a1, a2))
FORWARD(jstring, CallStaticObjectMethod, CertGetInfo, "([BI)Ljava/lang/String;", (JNIEnv *env, jclass cls, jbyteArray a0, jint a1), (env, c, m, a0, a1))
FORWARD(jbyteArray, CallStaticObjectMethod, Encrypt, "([BI[BII)[B", (JNIEnv *env, jclass cls, jbyteArray a0, jint a1, jbyteArray a2, jint a3, jint a4), (env, c, m, a0, a1, a2, a3, a4))
FORWARD(jbyteArray, CallStaticObjectMethod, Decrypt, "([BI[BII)[B", (JNIEnv *env, jclass cls, jbyteArray a0, jint a1, jbyteArray a2, jint a3, jint a4), (env, c, m, a0, a1, a2, a3, a4))
FORWARD(jbyteArray, CallStaticObjectMethod, GenerateRandom, "(I)[B", (JNIEnv *env, jclass cls, jint a0), (env, c, m, a0))
FORWARD(jbyteArray, CallStaticObjectMethod, EncryptEx, "([BI[BIII[BII)[B", (JNIEnv *env, jclass cls, jbyteArray a0, jint a1, jbyteArray a2, jint a3, jint a4, jint a5, jbyteArray a6, jint a7, jint a8), (env, c, m, a0, a1, a2, a3, a4, a5, a6, a7, a8))
FORWARD(jbyteArray, CallStaticObjectMethod, DecryptEx, "([BI[BIII[BII)[B", (JNIEnv *env, jclass cls, jbyteArray a0, jint a1, jbyteArray a2, jint a3, jint a4, jint a5, jbyteArray a6, jint a7, jint a8), (env, c, m, a0, a1, a2, a3, a4, a5, a6, a7, a8))
FORWARD(jbyteArray, CallStaticObjectMethod, PrvkeyCreate, "()[B", (JNIEnv *env, jclass cls), (env, c, m))
FORWARD(jint, CallStaticIntMethod, ReadCertFile, "([BLjava/lang/String;)I", (JNIEnv *env, jclass cls, jbyteArray a0, jstring a1), (env, c, m, a0, a1))
FORWARD(jint, CallStaticIntMethod, PrvkeyDelete, "([B)I", (JNIEnv *env, jclass cls, jbyteArray a0), (env, c, m, a0))
FORWARD(jint, CallStaticIntMethod, PrvkeyRead, "([B[BILjava/lang/String;)I", (JNIEnv *env, jclass cls, jbyteArray a0, jbyteArray a1, jint a2, jstring a3), (env, c, m, a0, a1, a2, a3))
FORWARD(jint, CallStaticIntMethod, WritePrvkeyFile, "(Ljava/lang/String;[BLjava/lang/String;)I", (JNIEnv *env, jclass cls, jstring a0, jbyteArray a1, jstring a2), (env, c, m, a0, a1, a2))
FORWARD(jint, CallStaticIntMethod, ReadPrvkeyFile, "([BLjava/lang/String;Ljava/lang/String;)I", (JNIEnv *env, jclass cls, jbyteArray a0, jstring a1, jstring a2), (env, c, m, a0, a1, a2))
FORWARD(jint, CallStaticIntMethod, WriteCertFile, "(Ljava/lang/String;[B)I", (JNIEnv *env, jclass cls, jstring a0, jbyteArray a1), (env, c, m, a0, a1))
FORWARD(jstring, CallStaticObjectMethod, GetRandNumFromPrvkey, "([B)Ljava/lang/String;", (JNIEnv *env, jclass cls, jbyteArray a0), (env, c, m, a0))
FORWARD(jstring, CallStaticObjectMethod, GetReadablePrvKey, "([B)Ljava/lang/String;", (JNIEnv *env, jclass cls, jbyteArray a0), (env, c, m, a0))
FORWARD(jstring, CallStaticObjectMethod, GetVersion, "()Ljava/lang/String;", (JNIEnv *env, jclass cls), (env, c, m))
FORWARD(jbyteArray, CallStaticObjectMethod, GetHashValue, "([BII)[B", (JNIEnv *env, jclass cls, jbyteArray a0, jint a1, jint a2), (env, c, m, a0, a1, a2))
FORWARD(jbyteArray, CallStaticObjectMethod, GetHashValueEx, "([BII)[B", (JNIEnv *env, jclass cls, jbyteArray a0, jint a1, jint a2), (env, c, m, a0, a1, a2))
FORWARD(jstring, CallStaticObjectMethod, Base64Encode, "([BI)Ljava/lang/String;", (JNIEnv *env, jclass cls, jbyteArray a0, jint a1), (env, c, m, a0, a1))
FORWARD(jbyteArray, CallStaticObjectMethod, Base64Decode, "(Ljava/lang/String;)[B", (JNIEnv *env, jclass cls, jstring a0), (env, c, m, a0))
FORWARD(jstring, CallStaticObjectMethod, MakeResponse, "(Ljava/lang/String;I[B[B)Ljava/lang/String;", (JNIEnv *env, jclass cls, jstring a0, jint a1, jbyteArray a2, jbyteArray a3), (env, c, m, a0, a1, a2, a3))
FORWARD(jbyteArray, CallStaticObjectMethod, MakeSignature, "([BI[B[BJ)[B", (JNIEnv *env, jclass cls, jbyteArray a0, jint a1, jbyteArray a2, jbyteArray a3, jlong a4), (env, c, m, a0, a1, a2, a3, a4))
FORWARD(jint, CallStaticIntMethod, VerifySignature, "([BI)I", (JNIEnv *env, jclass cls, jbyteArray a0, jint a1), (env, c, m, a0, a1))
FORWARD(jbyteArray, CallStaticObjectMethod, PrvkeyWrite, "([BLjava/lang/String;)[B", (JNIEnv *env, jclass cls, jbyteArray a0, jstring a1), (env, c, m, a0, a1))
