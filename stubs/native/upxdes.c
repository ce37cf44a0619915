/*
 * upxdes.c - stand-in for the native cipher library libupxdes that util.XDesUtils loads (the
 * original can't be had). JNI methods of com.unionpay.client.mpos.util.XDesUtils, handing on to
 * OpenSSL's libcrypto.
 *
 * Cipher: AES-128-CBC with PKCS#7 padding and a fresh random 16-byte IV per message; the
 * cipher text is IV || encrypted bytes, passed as upper-case hex (input hex may be either case).
 * Plain text is the UTF-8 of the Java string.
 *
 * Keys (the server stand-in, com.unionpay.stub.server, does the same in Java):
 *   k(ptr)       makes a fresh random 16-byte transport key, drops any session key, returns the
 *                transport key as hex (the app sends it Base64-encoded as "skey").
 *   l(ptr, key)  installs the session key: key is 32 hex digits (16 bytes).
 *   m / n        encrypt / decrypt with the session key when one is installed, otherwise with the
 *                transport key; with neither they return null.
 *   o()          forgets both keys.
 * initJNIEnv and j(activity, flag) return the handle of the one key state (j returns -1 for a
 * null activity); the handle passed back in is not needed beyond being non-zero.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *          -o libupxdes.so stubs/native/upxdes.c -lcrypto
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/rand.h>

#define KEY_LEN 16
#define IV_LEN 16

struct xdes_state {
    int has_transport;
    unsigned char transport[KEY_LEN];
    int has_session;
    unsigned char session[KEY_LEN];
};

static struct xdes_state state;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int hex_value(char c)
{
    if (c >= '0' && c <= '9')
        return c - '0';
    if (c >= 'a' && c <= 'f')
        return c - 'a' + 10;
    if (c >= 'A' && c <= 'F')
        return c - 'A' + 10;
    return -1;
}

/* Returns the byte count, or -1 for text that is not whole hex bytes. */
static long hex_to_bytes(const char *hex, unsigned char **out)
{
    size_t len = strlen(hex);
    if (len % 2 != 0)
        return -1;
    unsigned char *buf = malloc(len / 2 + 1);
    if (buf == NULL)
        return -1;
    for (size_t i = 0; i < len / 2; i++) {
        int hi = hex_value(hex[2 * i]);
        int lo = hex_value(hex[2 * i + 1]);
        if (hi < 0 || lo < 0) {
            free(buf);
            return -1;
        }
        buf[i] = (unsigned char) (hi << 4 | lo);
    }
    *out = buf;
    return (long) (len / 2);
}

static jstring bytes_to_hex(JNIEnv *env, const unsigned char *bytes, size_t len)
{
    static const char digits[] = "0123456789ABCDEF";
    char *hex = malloc(2 * len + 1);
    if (hex == NULL)
        return NULL;
    for (size_t i = 0; i < len; i++) {
        hex[2 * i] = digits[bytes[i] >> 4];
        hex[2 * i + 1] = digits[bytes[i] & 0x0F];
    }
    hex[2 * len] = '\0';
    jstring result = (*env)->NewStringUTF(env, hex);
    free(hex);
    return result;
}

/* Copies the key in use into key; returns 0 when there is none. */
static int current_key(unsigned char *key)
{
    int found = 1;
    pthread_mutex_lock(&lock);
    if (state.has_session)
        memcpy(key, state.session, KEY_LEN);
    else if (state.has_transport)
        memcpy(key, state.transport, KEY_LEN);
    else
        found = 0;
    pthread_mutex_unlock(&lock);
    return found;
}

/* AES-128-CBC; returns the output length or -1. out must hold len + one block. */
static int aes_cbc(int encrypt, const unsigned char *key, const unsigned char *iv,
                   const unsigned char *in, int len, unsigned char *out)
{
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    int n1 = 0, n2 = 0, ok;
    if (ctx == NULL)
        return -1;
    ok = EVP_CipherInit_ex(ctx, EVP_aes_128_cbc(), NULL, key, iv, encrypt) == 1
            && EVP_CipherUpdate(ctx, out, &n1, in, len) == 1
            && EVP_CipherFinal_ex(ctx, out + n1, &n2) == 1;
    EVP_CIPHER_CTX_free(ctx);
    return ok ? n1 + n2 : -1;
}

static jlong state_handle(void)
{
    return (jlong) (intptr_t) &state;
}

JNIEXPORT jlong JNICALL
Java_com_unionpay_client_mpos_util_XDesUtils_initJNIEnv(JNIEnv *env, jobject self)
{
    return state_handle();
}

JNIEXPORT jlong JNICALL
Java_com_unionpay_client_mpos_util_XDesUtils_j(JNIEnv *env, jobject self, jobject activity,
                                               jboolean flag)
{
    if (activity == NULL)
        return -1;
    return state_handle();
}

JNIEXPORT jstring JNICALL
Java_com_unionpay_client_mpos_util_XDesUtils_k(JNIEnv *env, jobject self, jlong ptr)
{
    unsigned char key[KEY_LEN];
    if (ptr == 0 || RAND_bytes(key, KEY_LEN) != 1)
        return NULL;
    pthread_mutex_lock(&lock);
    memcpy(state.transport, key, KEY_LEN);
    state.has_transport = 1;
    OPENSSL_cleanse(state.session, KEY_LEN);
    state.has_session = 0;
    pthread_mutex_unlock(&lock);
    jstring result = bytes_to_hex(env, key, KEY_LEN);
    OPENSSL_cleanse(key, KEY_LEN);
    return result;
}

JNIEXPORT void JNICALL
Java_com_unionpay_client_mpos_util_XDesUtils_l(JNIEnv *env, jobject self, jlong ptr,
                                               jstring keyHex)
{
    if (ptr == 0 || keyHex == NULL)
        return;
    const char *hex = (*env)->GetStringUTFChars(env, keyHex, NULL);
    if (hex == NULL)
        return;
    unsigned char *key = NULL;
    long len = hex_to_bytes(hex, &key);
    (*env)->ReleaseStringUTFChars(env, keyHex, hex);
    if (len == KEY_LEN) {
        pthread_mutex_lock(&lock);
        memcpy(state.session, key, KEY_LEN);
        state.has_session = 1;
        pthread_mutex_unlock(&lock);
    }
    if (key != NULL) {
        OPENSSL_cleanse(key, (size_t) (len > 0 ? len : 0));
        free(key);
    }
}

JNIEXPORT jstring JNICALL
Java_com_unionpay_client_mpos_util_XDesUtils_m(JNIEnv *env, jobject self, jlong ptr,
                                               jstring plain)
{
    unsigned char key[KEY_LEN];
    if (ptr == 0 || plain == NULL || !current_key(key))
        return NULL;
    /* the UTF-8 bytes, through String.getBytes("UTF-8") */
    jclass stringClass = (*env)->GetObjectClass(env, plain);
    jmethodID getBytes = (*env)->GetMethodID(env, stringClass, "getBytes",
                                             "(Ljava/lang/String;)[B");
    jbyteArray array = (jbyteArray) (*env)->CallObjectMethod(env, plain, getBytes,
                                                             (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env) || array == NULL)
        return NULL;
    jsize len = (*env)->GetArrayLength(env, array);
    unsigned char *out = malloc(IV_LEN + (size_t) len + IV_LEN);
    jbyte *in = (*env)->GetByteArrayElements(env, array, NULL);
    jstring result = NULL;
    if (out != NULL && in != NULL && RAND_bytes(out, IV_LEN) == 1) {
        int n = aes_cbc(1, key, out, (unsigned char *) in, len, out + IV_LEN);
        if (n >= 0)
            result = bytes_to_hex(env, out, IV_LEN + (size_t) n);
    }
    if (in != NULL)
        (*env)->ReleaseByteArrayElements(env, array, in, JNI_ABORT);
    free(out);
    OPENSSL_cleanse(key, KEY_LEN);
    return result;
}

JNIEXPORT jstring JNICALL
Java_com_unionpay_client_mpos_util_XDesUtils_n(JNIEnv *env, jobject self, jlong ptr,
                                               jstring cipherHex)
{
    unsigned char key[KEY_LEN];
    if (ptr == 0 || cipherHex == NULL || !current_key(key))
        return NULL;
    const char *hex = (*env)->GetStringUTFChars(env, cipherHex, NULL);
    if (hex == NULL)
        return NULL;
    unsigned char *in = NULL;
    long len = hex_to_bytes(hex, &in);
    (*env)->ReleaseStringUTFChars(env, cipherHex, hex);
    jstring result = NULL;
    if (len > IV_LEN && (len - IV_LEN) % 16 == 0) {
        unsigned char *out = malloc((size_t) len);
        int n = out == NULL ? -1
                : aes_cbc(0, key, in, in + IV_LEN, (int) (len - IV_LEN), out);
        if (n >= 0) {
            /* new String(bytes, "UTF-8") */
            jclass stringClass = (*env)->FindClass(env, "java/lang/String");
            jmethodID init = (*env)->GetMethodID(env, stringClass, "<init>",
                                                 "([BLjava/lang/String;)V");
            jbyteArray array = (*env)->NewByteArray(env, n);
            if (array != NULL) {
                (*env)->SetByteArrayRegion(env, array, 0, n, (jbyte *) out);
                result = (jstring) (*env)->NewObject(env, stringClass, init, array,
                                                     (*env)->NewStringUTF(env, "UTF-8"));
            }
        }
        free(out);
    }
    free(in);
    OPENSSL_cleanse(key, KEY_LEN);
    return result;
}

JNIEXPORT void JNICALL
Java_com_unionpay_client_mpos_util_XDesUtils_o(JNIEnv *env, jobject self)
{
    pthread_mutex_lock(&lock);
    OPENSSL_cleanse(&state, sizeof(state));
    pthread_mutex_unlock(&lock);
}
