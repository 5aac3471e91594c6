/*
 * Stand-in for the native library libkica-auth.so (loaded by
 * com.ellazo.android.exp.fido.authenticator.kernel.KernelUtil): each of its three native methods
 * is handed to the static Java method of the same name in kica.standin.KicaAuth (stubs/), which
 * does the work. FindClass runs in the class loader of KernelUtil, so the Java side is the one
 * beside it. A Java exception thrown there reaches the caller of the native method.
 *
 * Build: gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
 *        stubs/native/kica-auth.c -o target/native/libkica-auth.so
 */
#include <jni.h>

#define STANDIN "kica/standin/KicaAuth"

static jmethodID find(JNIEnv *env, jclass *c, const char *name, const char *sig) {
	*c = (*env)->FindClass(env, STANDIN);
	return *c == NULL ? NULL : (*env)->GetStaticMethodID(env, *c, name, sig);
}

JNIEXPORT jbyteArray JNICALL Java_com_ellazo_android_exp_fido_authenticator_kernel_KernelUtil_getWooriSecretKey(
		JNIEnv *env, jobject self, jobject context, jbyteArray key, jbyteArray data) {
	jclass c;
	jmethodID m = find(env, &c, "getWooriSecretKey", "(Landroid/content/Context;[B[B)[B");
	return m == NULL ? NULL : (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, context, key, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_ellazo_android_exp_fido_authenticator_kernel_KernelUtil_getWooriSecretKeyDevice(
		JNIEnv *env, jobject self, jobject context, jbyteArray key, jbyteArray data, jstring deviceId) {
	jclass c;
	jmethodID m = find(env, &c, "getWooriSecretKeyDevice", "(Landroid/content/Context;[B[BLjava/lang/String;)[B");
	return m == NULL ? NULL : (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, context, key, data, deviceId);
}

JNIEXPORT jbyteArray JNICALL Java_com_ellazo_android_exp_fido_authenticator_kernel_KernelUtil_getAttPriKey(
		JNIEnv *env, jobject self, jbyteArray key, jbyteArray data) {
	jclass c;
	jmethodID m = find(env, &c, "getAttPriKey", "([B[B)[B");
	return m == NULL ? NULL : (jbyteArray) (*env)->CallStaticObjectMethod(env, c, m, key, data);
}
