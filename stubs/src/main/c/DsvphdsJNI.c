/*
 * Plain stand-in of the native maintenance library DsvphdsJNI for this project: only the native
 * methods of com.elbelio.smi.maintenance.common.MaintenanceUtils. Every call answers from the plain
 * key=value data file named by the system property "smi.maintenance.data"
 * (stubs/data/maintenance.properties describes the keys); the file is read again on each call.
 * Build: gcc -shared -fPIC -I$JDK/include -I$JDK/include/linux -o libDsvphdsJNI.so DsvphdsJNI.c
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define FN(name) JNICALL Java_com_elbelio_smi_maintenance_common_MaintenanceUtils_##name
#define INSTR "com/elbelio/smi/maintenance/instrumentation/"
#define LINE 4096

typedef struct { char *buf; char **key; char **val; int n; } Data;

/* System.getProperty(name) as a malloc'd C string, or NULL. */
static char *property(JNIEnv *env, const char *name)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring v = (jstring) (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
    const char *s;
    char *ret;
    if (v == NULL) return NULL;
    s = (*env)->GetStringUTFChars(env, v, NULL);
    ret = strdup(s);
    (*env)->ReleaseStringUTFChars(env, v, s);
    return ret;
}

static char *trim(char *s)
{
    char *e;
    while (*s == ' ' || *s == '\t') s++;
    e = s + strlen(s);
    while (e > s && (e[-1] == ' ' || e[-1] == '\t' || e[-1] == '\r' || e[-1] == '\n')) *--e = '\0';
    return s;
}

/* Reads the data file; on failure throws IllegalStateException and returns 0. */
static int load(JNIEnv *env, Data *d)
{
    char *path = property(env, "smi.maintenance.data"), *line, *next, *eq, msg[512];
    FILE *f = path ? fopen(path, "rb") : NULL;
    long size;
    memset(d, 0, sizeof(*d));
    if (f == NULL) {
        snprintf(msg, sizeof(msg), "DsvphdsJNI stand-in: cannot read the data file named by system property smi.maintenance.data (%s)", path ? path : "not set");
        free(path);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), msg);
        return 0;
    }
    free(path);
    fseek(f, 0, SEEK_END);
    size = ftell(f);
    fseek(f, 0, SEEK_SET);
    d->buf = calloc(size + 1, 1);
    size = (long) fread(d->buf, 1, size, f);
    fclose(f);
    d->key = calloc(size + 1, sizeof(char *));
    d->val = calloc(size + 1, sizeof(char *));
    for (line = d->buf; line != NULL; line = next) {
        next = strchr(line, '\n');
        if (next != NULL) *next++ = '\0';
        line = trim(line);
        eq = strchr(line, '=');
        if (*line == '#' || *line == '!' || eq == NULL) continue;
        *eq = '\0';
        d->key[d->n] = trim(line);
        d->val[d->n++] = trim(eq + 1);
    }
    return 1;
}

static void unload(Data *d)
{
    free(d->buf);
    free(d->key);
    free(d->val);
}

static const char *get(Data *d, const char *key)
{
    int i;
    for (i = 0; i < d->n; i++) {
        if (strcmp(d->key[i], key) == 0) return d->val[i];
    }
    return NULL;
}

/* Splits a copy (copy holds LINE chars) of list at sep into at most max trimmed items; returns the count. */
static int split(const char *list, char sep, char *copy, char **items, int max)
{
    int n = 0;
    char *p = copy, *q;
    snprintf(copy, LINE, "%s", list);
    while (n < max) {
        q = strchr(p, sep);
        if (q != NULL) *q = '\0';
        items[n++] = trim(p);
        if (q == NULL) break;
        p = q + 1;
    }
    return n;
}

/* String[] of the comma list (at least min slots); empty items and unfilled slots are null. */
static jobjectArray strings(JNIEnv *env, const char *list, int min)
{
    char copy[LINE], *items[64];
    int i, n = split(list, ',', copy, items, 64);
    jobjectArray ret = (*env)->NewObjectArray(env, n > min ? n : min, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (i = 0; i < n; i++) {
        if (*items[i] != '\0') (*env)->SetObjectArrayElement(env, ret, i, (*env)->NewStringUTF(env, items[i]));
    }
    return ret;
}

static int hex(int c)
{
    return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

static jobject newList(JNIEnv *env, jmethodID *add)
{
    jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
    *add = (*env)->GetMethodID(env, cls, "add", "(Ljava/lang/Object;)Z");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

/* Writes text to a fresh <tmpdir>/DsvphdsJNI-XXXXXX (the caller deletes it), or, when fixed, to
   <tmpdir>/DsvphdsJNI-indexlist-<pid>.txt (the caller keeps it); returns the path as a Java string. */
static jstring tempFile(JNIEnv *env, const char *text, int fixed)
{
    char *dir = property(env, "java.io.tmpdir"), path[1024];
    FILE *f;
    if (fixed) {
        snprintf(path, sizeof(path), "%s/DsvphdsJNI-indexlist-%d.txt", dir ? dir : "/tmp", (int) getpid());
        f = fopen(path, "w");
    } else {
        snprintf(path, sizeof(path), "%s/DsvphdsJNI-XXXXXX", dir ? dir : "/tmp");
        int fd = mkstemp(path);
        f = fd < 0 ? NULL : fdopen(fd, "w");
    }
    free(dir);
    if (f == NULL) return NULL;
    fputs(text, f);
    fclose(f);
    return (*env)->NewStringUTF(env, path);
}

/* Appends "NAME<TAB>VERSION" lines for the "NAME:VERSION,..." list to out. */
static void microcodeLines(const char *list, char *out, size_t size)
{
    char copy[LINE], *items[64], *colon;
    int i, n = split(list, ',', copy, items, 64);
    for (i = 0; i < n; i++) {
        colon = strchr(items[i], ':');
        if (colon != NULL) *colon++ = '\0';
        snprintf(out + strlen(out), size - strlen(out), "%s\t%s\n", trim(items[i]), colon ? trim(colon) : "");
    }
}

JNIEXPORT jobjectArray FN(call_1dsvp_1GetBatteryInfo)(JNIEnv *env, jclass cls)
{
    Data d;
    const char *v;
    jobjectArray ret = NULL;
    if (!load(env, &d)) return NULL;
    if ((v = get(&d, "battery.info")) != NULL) ret = strings(env, v, 0);
    unload(&d);
    return ret;
}

JNIEXPORT void FN(call_1dsvp_1GetPowerSupplyInfo)(JNIEnv *env, jclass cls, jobject psb)
{
    jclass c = (*env)->GetObjectClass(env, psb);
    jmethodID setDkc = (*env)->GetMethodID(env, c, "setDkcPwrSupply", "([Ljava/lang/String;)V");
    jmethodID setDku = (*env)->GetMethodID(env, c, "setDkuPwrSupply", "(I[Ljava/lang/String;)V");
    jmethodID setBat = (*env)->GetMethodID(env, c, "setDkcBattery", "(I[Ljava/lang/String;)V");
    jmethodID setValid = (*env)->GetMethodID(env, c, "setBatteryLifeValid", "(IZ)V");
    jmethodID setInstall = (*env)->GetMethodID(env, c, "setBatteryLifeInstallDay", "(ILjava/lang/String;)V");
    jmethodID setUsed = (*env)->GetMethodID(env, c, "setBatteryLifeUsedDay", "(II)V");
    jmethodID setSim = (*env)->GetMethodID(env, c, "setBatteryLifeSIMReportDay", "(II)V");
    char copy[LINE], *items[4];
    Data d;
    const char *v;
    int i;
    if (!load(env, &d)) return;
    if ((v = get(&d, "dkc.powersupply")) != NULL) {
        (*env)->CallVoidMethod(env, psb, setDkc, strings(env, v, 8));
    }
    for (i = 0; i < d.n && !(*env)->ExceptionCheck(env); i++) {
        if (strncmp(d.key[i], "dku.powersupply.", 16) == 0) {
            (*env)->CallVoidMethod(env, psb, setDku, atoi(d.key[i] + 16), strings(env, d.val[i], 0));
        } else if (strncmp(d.key[i], "dkc.battery.", 12) == 0) {
            (*env)->CallVoidMethod(env, psb, setBat, atoi(d.key[i] + 12), strings(env, d.val[i], 0));
        } else if (strncmp(d.key[i], "battery.life.", 13) == 0 && split(d.val[i], ',', copy, items, 4) == 4) {
            /* valid, install day (CIM datetime), used days, SIM report day */
            jint slot = atoi(d.key[i] + 13);
            (*env)->CallVoidMethod(env, psb, setValid, slot, (jboolean) (strcmp(items[0], "true") == 0));
            if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, psb, setInstall, slot, (*env)->NewStringUTF(env, items[1]));
            if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, psb, setUsed, slot, atoi(items[2]));
            if (!(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, psb, setSim, slot, atoi(items[3]));
        }
    }
    unload(&d);
}

JNIEXPORT jlong FN(call_1dsvp_1GetSMCapacity)(JNIEnv *env, jclass cls)
{
    Data d;
    const char *v;
    jlong ret = 0;
    if (!load(env, &d)) return 0;
    if ((v = get(&d, "sm.capacity")) != NULL) ret = strtoll(v, NULL, 0);
    unload(&d);
    return ret;
}

JNIEXPORT void FN(call_1dsvp_1GetSystemInfo)(JNIEnv *env, jclass cls, jintArray vals)
{
    static const char *keys[4] = { "system.recovering.mode", "system.correction.copy", "system.dynamic.sparing", "system.disk.copy.pace" };
    Data d;
    const char *v;
    jint i, x;
    if (!load(env, &d)) return;
    for (i = 0; i < 4; i++) {
        if ((v = get(&d, keys[i])) != NULL) {
            x = atoi(v);
            (*env)->SetIntArrayRegion(env, vals, i, 1, &x);
        }
    }
    unload(&d);
}

JNIEXPORT jobject FN(call_1dsvp_1GetCMModuleSize)(JNIEnv *env, jclass cls, jobject cpm, jshort index)
{
    jclass c = (*env)->FindClass(env, INSTR "CachePackageMaintenanceInstrumentation$CMModuleSize");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(L" INSTR "CachePackageMaintenanceInstrumentation;SLjava/lang/String;Ljava/lang/String;)V");
    jmethodID add;
    jobject list, item;
    char copy[LINE], *items[2];
    Data d;
    int i;
    jshort idx;
    if (!load(env, &d)) return NULL;
    list = newList(env, &add);
    /* cache.module.<index 0..15>=<CMG size>,<cache size>; index -1 asks for all */
    for (i = 0; i < d.n && !(*env)->ExceptionCheck(env); i++) {
        if (strncmp(d.key[i], "cache.module.", 13) != 0 || split(d.val[i], ',', copy, items, 2) != 2) continue;
        idx = (jshort) atoi(d.key[i] + 13);
        if (index != -1 && index != idx) continue;
        item = (*env)->NewObject(env, c, init, cpm, idx, (*env)->NewStringUTF(env, items[0]), (*env)->NewStringUTF(env, items[1]));
        if (item != NULL) (*env)->CallBooleanMethod(env, list, add, item);
    }
    unload(&d);
    return list;
}

JNIEXPORT jobjectArray FN(call_1GetComputerSystemInfo)(JNIEnv *env, jclass cls)
{
    Data d;
    const char *mode, *type;
    jobjectArray ret = NULL;
    if (!load(env, &d)) return NULL;
    mode = get(&d, "svp.mode");
    type = get(&d, "svp.type");
    if (mode != NULL && type != NULL) {
        ret = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
        (*env)->SetObjectArrayElement(env, ret, 0, (*env)->NewStringUTF(env, mode));
        (*env)->SetObjectArrayElement(env, ret, 1, (*env)->NewStringUTF(env, type));
    }
    unload(&d);
    return ret;
}

JNIEXPORT jobject FN(call_1dsvp_1GetFMMicroVersion)(JNIEnv *env, jclass cls, jobject fmv, jshort mpNum)
{
    jclass c = (*env)->FindClass(env, INSTR "FlashMemoryMicrocodeVersionMaintenanceInstrumentation$FMMicroVersion");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(L" INSTR "FlashMemoryMicrocodeVersionMaintenanceInstrumentation;ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
    jmethodID add;
    jobject list, item;
    jstring s[7];
    char copy[LINE], *items[7];
    Data d;
    int i, k, mp;
    if (!load(env, &d)) return NULL;
    list = newList(env, &add);
    /* fm.version.<MP>=DKC,HTP,DKAF,FCDG,RAMBOOT,ROMBOOT,FCHF; mpNum -1 asks for all */
    for (i = 0; i < d.n && !(*env)->ExceptionCheck(env); i++) {
        if (strncmp(d.key[i], "fm.version.", 11) != 0 || split(d.val[i], ',', copy, items, 7) != 7) continue;
        mp = atoi(d.key[i] + 11);
        if (mpNum != -1 && mpNum != mp) continue;
        for (k = 0; k < 7; k++) s[k] = (*env)->NewStringUTF(env, items[k]);
        item = (*env)->NewObject(env, c, init, fmv, (jint) mp, s[0], s[1], s[2], s[3], s[4], s[5], s[6]);
        if (item != NULL) (*env)->CallBooleanMethod(env, list, add, item);
    }
    unload(&d);
    return list;
}

JNIEXPORT jobject FN(call_1dsvp_1GetSpareDriveInfo)(JNIEnv *env, jclass cls, jobject sdm, jint cdev, jint rdev)
{
    jclass c = (*env)->FindClass(env, INSTR "SpareDriveMaintenanceInstrumentation$SpareDriveInfo");
    jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(L" INSTR "SpareDriveMaintenanceInstrumentation;IILjava/lang/String;)V");
    jmethodID add;
    jobject list, item;
    char copy[LINE], *items[3];
    Data d;
    int i, cd, rd;
    if (!load(env, &d)) return NULL;
    list = newList(env, &add);
    /* spare.drive.<n>=<CDEV>,<RDEV>,<status>; -1 matches any number */
    for (i = 0; i < d.n && !(*env)->ExceptionCheck(env); i++) {
        if (strncmp(d.key[i], "spare.drive.", 12) != 0 || split(d.val[i], ',', copy, items, 3) != 3) continue;
        cd = atoi(items[0]);
        rd = atoi(items[1]);
        if ((cdev != -1 && cdev != cd) || (rdev != -1 && rdev != rd)) continue;
        item = (*env)->NewObject(env, c, init, sdm, (jint) cd, (jint) rd, (*env)->NewStringUTF(env, items[2]));
        if (item != NULL) (*env)->CallBooleanMethod(env, list, add, item);
    }
    unload(&d);
    return list;
}

JNIEXPORT jstring FN(call_1dsvp_1List_1Microcode)(JNIEnv *env, jclass cls)
{
    char text[16384] = "";
    Data d;
    int i;
    if (!load(env, &d)) return NULL;
    for (i = 0; i < d.n; i++) {
        if (strncmp(d.key[i], "microcode.file.", 15) == 0) microcodeLines(d.val[i], text, sizeof(text));
    }
    unload(&d);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jobject FN(call_1dsvp_1List_1MicrocodeEx)(JNIEnv *env, jclass cls)
{
    char text[16384];
    jmethodID add;
    jobject list;
    jstring path;
    Data d;
    int i;
    if (!load(env, &d)) return NULL;
    list = newList(env, &add);
    /* one fresh file per microcode.file.<n> key; the caller reads and deletes each */
    for (i = 0; i < d.n; i++) {
        if (strncmp(d.key[i], "microcode.file.", 15) != 0) continue;
        text[0] = '\0';
        microcodeLines(d.val[i], text, sizeof(text));
        if ((path = tempFile(env, text, 0)) != NULL) (*env)->CallBooleanMethod(env, list, add, path);
    }
    unload(&d);
    return list;
}

static jlong equip(JNIEnv *env, const char *key)
{
    Data d;
    const char *v;
    jlong ret = -1;
    if (!load(env, &d)) return -1;
    if ((v = get(&d, key)) != NULL) ret = strtoll(v, NULL, 0);
    unload(&d);
    return ret;
}

JNIEXPORT jlong FN(call_1dsvp_1GetDKUEquipInfo)(JNIEnv *env, jclass cls)
{
    return equip(env, "dku.equip");
}

JNIEXPORT jlong FN(call_1dsvp_1GetDKCEquipInfo)(JNIEnv *env, jclass cls)
{
    return equip(env, "dkc.equip");
}

JNIEXPORT jlongArray FN(call_1dsvp_1GetLocalModeTable)(JNIEnv *env, jclass cls)
{
    char copy[LINE], *items[256];
    jlong vals[256];
    jlongArray ret = NULL;
    Data d;
    const char *v;
    int i, n;
    if (!load(env, &d)) return NULL;
    if ((v = get(&d, "local.mode.table")) != NULL) {
        n = split(v, ',', copy, items, 256);
        for (i = 0; i < n; i++) vals[i] = strtoll(items[i], NULL, 0);
        ret = (*env)->NewLongArray(env, n);
        (*env)->SetLongArrayRegion(env, ret, 0, n, vals);
    }
    unload(&d);
    return ret;
}

JNIEXPORT jboolean FN(call_1dsvp_1ReadLogPointer)(JNIEnv *env, jclass cls, jstring controlBlockName, jint recordSize, jint index, jbyteArray retData)
{
    const char *name = (*env)->GetStringUTFChars(env, controlBlockName, NULL), *base, *v, *p;
    char key[256];
    jbyte *rec;
    jint n = 0, len = (*env)->GetArrayLength(env, retData);
    int h, hi = -1;
    Data d;
    /* c:\dkc200\log\sim.log record 3 is key log.sim.3: hex bytes, zero-filled to recordSize */
    for (base = p = name; *p != '\0'; p++) {
        if (*p == '\\' || *p == '/') base = p + 1;
    }
    snprintf(key, sizeof(key), "log.%.*s.%d", (int) strcspn(base, "."), base, (int) index);
    (*env)->ReleaseStringUTFChars(env, controlBlockName, name);
    if (!load(env, &d)) return JNI_FALSE;
    v = get(&d, key);
    if (v != NULL) {
        rec = calloc(recordSize > 0 ? recordSize : 1, 1);
        for (p = v; *p != '\0' && n < recordSize; p++) {
            if ((h = hex(*p)) < 0) continue;
            if (hi < 0) hi = h;
            else { rec[n++] = (jbyte) (hi * 16 + h); hi = -1; }
        }
        (*env)->SetByteArrayRegion(env, retData, 0, recordSize < len ? recordSize : len, rec);
        free(rec);
    }
    unload(&d);
    return v != NULL ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring FN(call_1dsvp_1GetStorageDataIndexList)(JNIEnv *env, jclass cls)
{
    char copy[LINE], *items[256], text[8192] = "";
    Data d;
    const char *v;
    jstring ret = NULL;
    int i, n;
    if (!load(env, &d)) return NULL;
    if ((v = get(&d, "storage.index")) != NULL) {
        n = split(v, ',', copy, items, 256);
        for (i = 0; i < n; i++) snprintf(text + strlen(text), sizeof(text) - strlen(text), "%s\n", items[i]);
        ret = tempFile(env, text, 1);
    }
    unload(&d);
    return ret;
}

JNIEXPORT jstring FN(call_1dsvp_1GetStorageData)(JNIEnv *env, jclass cls, jstring indexName)
{
    const char *name = (*env)->GetStringUTFChars(env, indexName, NULL), *v;
    char key[512], text[8192];
    jstring ret = NULL;
    Data d;
    snprintf(key, sizeof(key), "storage.data.%s", name);
    (*env)->ReleaseStringUTFChars(env, indexName, name);
    if (!load(env, &d)) return NULL;
    /* a fresh file the caller reads and deletes */
    if ((v = get(&d, key)) != NULL) {
        snprintf(text, sizeof(text), "%s\n", v);
        ret = tempFile(env, text, 0);
    }
    unload(&d);
    return ret;
}
