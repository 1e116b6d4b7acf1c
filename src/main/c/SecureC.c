/*
 * libSecureC: the native OTP engine behind com.elvalio.revetwofa.SecureWrapper.
 *
 * TOTP per RFC 6238 (T0 = 0) over HOTP per RFC 4226; HMAC comes from OpenSSL's libcrypto.
 * Accounts live in one process-wide table keyed by account id, because callers use many
 * SecureWrapper objects. createOtpUser runs on the UI thread and generateTOTP on a worker thread,
 * so every table access holds one mutex.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>

/* Returned by getOtpExpireTime for an unknown id: GenerateOTP sleeps this many seconds. */
#define DEFAULT_PERIOD 30

typedef struct otp_user {
    int id;
    const EVP_MD *md;
    unsigned char *key;
    int key_len;
    int digits;
    int period;
    int resync;
    struct otp_user *next;
} otp_user;

static otp_user *users;
static pthread_mutex_t users_lock = PTHREAD_MUTEX_INITIALIZER;

static const char B32[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

/* Caller holds users_lock. */
static otp_user **find_user(int id)
{
    otp_user **p = &users;
    while (*p && (*p)->id != id)
        p = &(*p)->next;
    return p;
}

/* Caller holds users_lock. */
static void remove_user(int id)
{
    otp_user **p = find_user(id);
    otp_user *u = *p;
    if (u) {
        *p = u->next;
        free(u->key);
        free(u);
    }
}

/* Algorithm numbers as the callers map them; 0 (a name no mapper knew) is SHA1, the RFC default. */
static const EVP_MD *algorithm_md(int algo)
{
    switch (algo) {
    case 0:
    case 1: return EVP_sha1();
    case 2: return EVP_sha256();
    case 3: return EVP_sha512();
    case 4: return EVP_md5();
    default: return NULL;
    }
}

/* Seconds since the start of the current time step, in 0..period-1. */
static long long step_offset(const otp_user *u, long long t)
{
    long long r = (t + u->resync) % u->period;
    return r < 0 ? r + u->period : r;
}

static int totp(const otp_user *u, long long t)
{
    unsigned long long counter = (unsigned long long)((t + u->resync - step_offset(u, t)) / u->period);
    unsigned char msg[8], mac[EVP_MAX_MD_SIZE];
    unsigned int mac_len = 0;
    int i, offset, mod = 1;

    for (i = 7; i >= 0; i--, counter >>= 8)
        msg[i] = (unsigned char)counter;
    if (!HMAC(u->md, u->key, u->key_len, msg, sizeof msg, mac, &mac_len))
        return -1;
    offset = mac[mac_len - 1] & 0x0F;
    if (offset > (int)mac_len - 4)      /* MD5's 16 bytes are too short for offsets above 12 */
        offset = mac_len - 4;
    for (i = 0; i < u->digits; i++)
        mod *= 10;
    return (int)((((unsigned long)mac[offset] & 0x7F) << 24 | (unsigned long)mac[offset + 1] << 16
                  | (unsigned long)mac[offset + 2] << 8 | mac[offset + 3]) % mod);
}

static int array_len(JNIEnv *env, jbyteArray a)
{
    return a ? (*env)->GetArrayLength(env, a) : 0;
}

JNIEXPORT void JNICALL Java_com_elvalio_revetwofa_SecureWrapper_initHashmap(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&users_lock);
    while (users)
        remove_user(users->id);
    pthread_mutex_unlock(&users_lock);
}

/*
 * By position the callers pass: account id, URI, URI length, 0, name, issuer, decoded secret,
 * its length, null, algorithm, digits, period, resync counter. Only the id and the last six
 * matter for the code. Returns 1 on success, 0 when the account cannot make codes.
 */
JNIEXPORT jint JNICALL Java_com_elvalio_revetwofa_SecureWrapper_createOtpUser(JNIEnv *env, jobject obj,
        jint id, jbyteArray uri, jint uri_len, jint zero, jbyteArray name, jbyteArray issuer,
        jbyteArray secret, jint secret_len, jbyteArray unused, jint algo, jint digits, jint period,
        jint resync)
{
    const EVP_MD *md = algorithm_md(algo);
    otp_user *u;

    if (secret_len > array_len(env, secret))
        secret_len = array_len(env, secret);
    if (secret_len <= 0 || !md || digits < 1 || digits > 9 || period <= 0)
        return 0;
    u = calloc(1, sizeof *u);
    if (!u || !(u->key = malloc(secret_len))) {
        free(u);
        return 0;
    }
    (*env)->GetByteArrayRegion(env, secret, 0, secret_len, (jbyte *)u->key);
    u->id = id;
    u->md = md;
    u->key_len = secret_len;
    u->digits = digits;
    u->period = period;
    u->resync = resync;

    pthread_mutex_lock(&users_lock);
    remove_user(id);
    u->next = users;
    users = u;
    pthread_mutex_unlock(&users_lock);
    return 1;
}

JNIEXPORT void JNICALL Java_com_elvalio_revetwofa_SecureWrapper_destroyOtpUser(JNIEnv *env, jobject obj, jint id)
{
    pthread_mutex_lock(&users_lock);
    remove_user(id);
    pthread_mutex_unlock(&users_lock);
}

/* utc is in seconds (GenerateOTP divides milliseconds by 1000). Unknown id gives -1. */
JNIEXPORT jint JNICALL Java_com_elvalio_revetwofa_SecureWrapper_generateTOTP(JNIEnv *env, jobject obj,
        jint id, jlong utc)
{
    otp_user *u;
    int otp = -1;

    pthread_mutex_lock(&users_lock);
    if ((u = *find_user(id)))
        otp = totp(u, utc);
    pthread_mutex_unlock(&users_lock);
    return otp;
}

/* Seconds until the current code expires, 1..period; DEFAULT_PERIOD for an unknown id. */
JNIEXPORT jint JNICALL Java_com_elvalio_revetwofa_SecureWrapper_getOtpExpireTime(JNIEnv *env, jobject obj,
        jint id, jlong utc)
{
    otp_user *u;
    int left = DEFAULT_PERIOD;

    pthread_mutex_lock(&users_lock);
    if ((u = *find_user(id)))
        left = u->period - (int)step_offset(u, utc);
    pthread_mutex_unlock(&users_lock);
    return left;
}

JNIEXPORT void JNICALL Java_com_elvalio_revetwofa_SecureWrapper_printTOTPCode(JNIEnv *env, jobject obj,
        jint id, jint otp)
{
    otp_user *u;
    int digits = 0;

    pthread_mutex_lock(&users_lock);
    if ((u = *find_user(id)))
        digits = u->digits;
    pthread_mutex_unlock(&users_lock);
    printf("TOTP %d: %0*d\n", id, digits, otp);
    fflush(stdout);
}

/* RFC 4648 base32 with '=' padding. Returns the characters written, -1 if they do not fit. */
JNIEXPORT jint JNICALL Java_com_elvalio_revetwofa_SecureWrapper_base32Encode(JNIEnv *env, jobject obj,
        jbyteArray values, jbyteArray encoded, jint in_size, jint out_size)
{
    int in_len = in_size < array_len(env, values) ? in_size : array_len(env, values);
    int cap = out_size < array_len(env, encoded) ? out_size : array_len(env, encoded);
    int i, n = 0, bits = 0, need;
    unsigned int acc = 0;
    unsigned char *in;
    jbyte *out;

    if (in_len < 0)
        in_len = 0;
    need = (in_len + 4) / 5 * 8;
    if (need > cap)
        return -1;
    in = malloc(in_len + 1);
    out = malloc(need + 1);
    if (!in || !out) {
        free(in);
        free(out);
        return -1;
    }
    (*env)->GetByteArrayRegion(env, values, 0, in_len, (jbyte *)in);
    for (i = 0; i < in_len; i++) {
        acc = acc << 8 | in[i];
        for (bits += 8; bits >= 5; bits -= 5)
            out[n++] = B32[(acc >> (bits - 5)) & 31];
    }
    if (bits > 0)
        out[n++] = B32[(acc << (5 - bits)) & 31];
    while (n < need)
        out[n++] = '=';
    (*env)->SetByteArrayRegion(env, encoded, 0, n, out);
    free(in);
    free(out);
    return n;
}

/*
 * Every caller passes (encoded, decoded, decoded capacity, encoded length), whatever the declared
 * names say. Case-insensitive; '=' and spaces are skipped; leftover bits short of a byte are
 * dropped. Returns the bytes decoded, -1 on a bad character, -2 when the output does not fit.
 */
JNIEXPORT jint JNICALL Java_com_elvalio_revetwofa_SecureWrapper_base32Decode(JNIEnv *env, jobject obj,
        jbyteArray encoded, jbyteArray decoded, jint out_size, jint in_size)
{
    int in_len = in_size < array_len(env, encoded) ? in_size : array_len(env, encoded);
    int cap = out_size < array_len(env, decoded) ? out_size : array_len(env, decoded);
    int i, n = 0, bits = 0;
    unsigned int acc = 0;
    unsigned char *in, *out;
    const char *p;

    if (in_len < 0)
        in_len = 0;
    in = malloc(in_len + 1);
    out = malloc(in_len * 5 / 8 + 1);
    if (!in || !out) {
        free(in);
        free(out);
        return -2;
    }
    (*env)->GetByteArrayRegion(env, encoded, 0, in_len, (jbyte *)in);
    for (i = 0; i < in_len; i++) {
        int c = in[i];
        if (c == '=' || c == ' ')
            continue;
        if (c >= 'a' && c <= 'z')
            c -= 'a' - 'A';
        if (!c || !(p = strchr(B32, c))) {
            n = -1;
            break;
        }
        acc = acc << 5 | (unsigned int)(p - B32);
        bits += 5;
        if (bits >= 8) {
            bits -= 8;
            out[n++] = (unsigned char)(acc >> bits);
        }
    }
    if (n > cap)
        n = -2;
    if (n > 0)
        (*env)->SetByteArrayRegion(env, decoded, 0, n, (jbyte *)out);
    free(in);
    free(out);
    return n;
}
