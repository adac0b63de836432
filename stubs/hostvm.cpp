/* A plain stand-in for the host VM: a JVMTI agent, loaded with -agentpath:target/libhostvm.so,
   whose functions HotSpot binds to the sun.exactvm natives. */
#include <jvmti.h>
#include <unistd.h>
#include <string>
#include <vector>

static const jlong WORD = sizeof(void *);
static jvmtiEnv *jvmti;
static jobject heap;
static jint concurrency = sysconf(_SC_NPROCESSORS_ONLN);
static jlong collected, expanded;

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *, void *) {
    vm->GetEnv((void **) &jvmti, JVMTI_VERSION_1_2);
    jvmtiCapabilities caps = { .can_tag_objects = 1 };
    return jvmti->AddCapabilities(&caps);
}

static jobject call(JNIEnv *e, jobject o, const char *m, const char *sig, jint arg = 0) {
    return e->CallObjectMethod(o, e->GetMethodID(e->GetObjectClass(o), m, sig), arg);
}

static jlong callLong(JNIEnv *e, jobject o, const char *m) {
    return e->CallLongMethod(o, e->GetMethodID(e->GetObjectClass(o), m, "()J"));
}

static jobject factory(JNIEnv *e, const char *m, const char *sig = "()Ljava/util/List;") {
    jclass c = e->FindClass("java/lang/management/ManagementFactory");
    return e->CallStaticObjectMethod(c, e->GetStaticMethodID(c, m, sig));
}

static jint size(JNIEnv *e, jobject list) {
    return e->CallIntMethod(list, e->GetMethodID(e->GetObjectClass(list), "size", "()I"));
}

static jobject item(JNIEnv *e, jobject list, jlong i) {
    return call(e, list, "get", "(I)Ljava/lang/Object;", i);
}

static jstring name(JNIEnv *e, jobject bean) {
    return (jstring) call(e, bean, "getName", "()Ljava/lang/String;");
}

static jlong backPtr(JNIEnv *e, jobject o) {
    return e->GetLongField(o, e->GetFieldID(e->GetObjectClass(o), "backPtr", "J"));
}

static jobject collectors(JNIEnv *e) {
    return factory(e, "getGarbageCollectorMXBeans");
}

/** NewObject runs the field initialisers. */
static jobject make(JNIEnv *e, jclass c, jlong back) {
    jobject o = e->NewObject(c, e->GetMethodID(c, "<init>", "()V"));
    e->SetLongField(o, e->GetFieldID(c, "backPtr", "J"), back);
    return o;
}

static jobjectArray array(JNIEnv *e, jclass c, std::vector<jobject> items) {
    jobjectArray a = e->NewObjectArray(items.size(), c, 0);
    for (size_t i = 0; i < items.size(); i++)
	e->SetObjectArrayElement(a, i, items[i]);
    return a;
}

struct Usage { jlong init, used, committed, max; };

/** The heap's (backPtr -1) or a pool's usage, in words. */
static Usage usage(JNIEnv *e, jobject area) {
    const char *sig = "()Ljava/lang/management/MemoryUsage;";
    jlong i = backPtr(e, area);
    jobject u = i < 0 ? call(e, factory(e, "getMemoryMXBean", "()Ljava/lang/management/MemoryMXBean;"),
			     "getHeapMemoryUsage", sig)
	: call(e, item(e, factory(e, "getMemoryPoolMXBeans"), i), "getUsage", sig);
    auto words = [&](const char *m) { jlong v = callLong(e, u, m); return v < 0 ? v : v / WORD; };
    return { words("getInit"), words("getUsed"), words("getCommitted"), words("getMax") };
}

static jlong sum(JNIEnv *e, const char *m) {
    jobject l = collectors(e);
    jlong s = 0;
    for (jint i = 0; i < size(e, l); i++)
	s += callLong(e, item(e, l, i), m);
    return s;
}

struct Count { jlong instances, size; };

static jint JNICALL count(jlong classTag, jlong size, jlong *, jint, void *counts) {
    if (classTag > 0) {
	Count &c = ((Count *) counts)[classTag - 1];
	c.instances++;
	c.size += size;
    }
    return JVMTI_VISIT_OBJECTS;
}

/** self is the object, or the class of a static native. */
#define NATIVE(type, cls, method, ...) extern "C" JNIEXPORT type JNICALL \
    Java_sun_exactvm_##cls##_##method(JNIEnv *e, jobject self, ##__VA_ARGS__)
#define FIGURE(method, value) NATIVE(jlong, MemoryArea, method) { Usage u = usage(e, self); return value; }

NATIVE(jint, ExactVM, numCPUs) { return sysconf(_SC_NPROCESSORS_ONLN); }

NATIVE(jint, ExactVM, getConcurrency) { return concurrency; }

NATIVE(void, ExactVM, setConcurrency, jint n) { concurrency = n; }

NATIVE(void, MemoryArea, init) {
    heap = e->NewGlobalRef(make(e, e->FindClass("sun/exactvm/GCArea"), -1));
}

NATIVE(void, GCArea, init) {
}

NATIVE(jobjectArray, MemoryArea, topAreas) { return e->NewObjectArray(1, (jclass) self, heap); }

NATIVE(jobjectArray, MemoryArea, subAreas) {
    std::vector<jobject> subs;
    jclass c = e->FindClass("sun/exactvm/MemoryArea");
    if (backPtr(e, self) >= 0)
	return array(e, c, subs);
    jclass t = e->FindClass("java/lang/management/MemoryType");
    jobject type = e->GetStaticObjectField(t, e->GetStaticFieldID(t, "HEAP", "Ljava/lang/management/MemoryType;"));
    jobject pools = factory(e, "getMemoryPoolMXBeans");
    for (jint i = 0; i < size(e, pools); i++)
	if (e->IsSameObject(type, call(e, item(e, pools, i), "getType", "()Ljava/lang/management/MemoryType;")))
	    subs.push_back(make(e, c, i));
    return array(e, c, subs);
}

NATIVE(jstring, MemoryArea, getName0) {
    jlong i = backPtr(e, self);
    return i < 0 ? e->NewStringUTF("heap") : name(e, item(e, factory(e, "getMemoryPoolMXBeans"), i));
}

FIGURE(totalWords, u.committed)
FIGURE(freeWords, u.committed - u.used)
FIGURE(minWords, u.init)
FIGURE(usableWords, (u.max < 0 ? u.committed : u.max) - u.used)

NATIVE(jlong, MemoryArea, maxWords) {
    jlong max = usage(e, self).max;
    jclass c = e->GetObjectClass(self);
    return max < 0 ? e->GetStaticLongField(c, e->GetStaticFieldID(c, "NO_LIMIT", "J")) : max;
}

NATIVE(jlong, MemoryArea, maxAllocation) {
    jobjectArray subs = Java_sun_exactvm_MemoryArea_subAreas(e, self);
    jlong max = e->GetArrayLength(subs) ? 0 : callLong(e, self, "freeWords");
    for (jsize i = 0; i < e->GetArrayLength(subs); i++)
	max = std::max(max, callLong(e, e->GetObjectArrayElement(subs, i), "freeWords"));
    return max;
}

NATIVE(jlong, MemoryArea, fragmentationPercent) {
    jlong free = callLong(e, self, "freeWords");
    return free ? 100 * (free - callLong(e, self, "maxAllocation")) / free : 0;
}

NATIVE(jstring, MemoryArea, status) {
    Usage u = usage(e, self);
    return e->NewStringUTF(u.used == 0 ? "empty" : u.used < u.committed ? "in use" : "full");
}

NATIVE(void, ExactVM, gc, jboolean, jboolean) {
    jclass g = e->FindClass("sun/exactvm/GCArea");
    jobject lock = e->GetStaticObjectField(g, e->GetStaticFieldID(g, "lock", "Ljava/lang/Object;"));
    Usage before = usage(e, heap);
    jvmti->ForceGarbageCollection();
    Usage after = usage(e, heap);
    collected = std::max(0L, before.used - after.used);
    expanded = std::max(0L, after.committed - before.committed);
    e->MonitorEnter(lock);
    e->CallVoidMethod(lock, e->GetMethodID(e->GetObjectClass(lock), "notifyAll", "()V"));
    e->MonitorExit(lock);
}

NATIVE(jlong, GCArea, gcCount) { return sum(e, "getCollectionCount"); }

NATIVE(jboolean, GCArea, getNextHistoryEntry0, jobject entry) {
    const char *fields[] = { "gcCount", "gcTime", "wordsCollected", "wordsExpanded" };
    jlong values[] = { sum(e, "getCollectionCount"), sum(e, "getCollectionTime"), collected, expanded };
    for (int k = 0; k < 4; k++)
	e->SetLongField(entry, e->GetFieldID(e->GetObjectClass(entry), fields[k], "J"), values[k]);
    return JNI_TRUE;
}

NATIVE(jstring, GCArea, policyName0) {
    jobject l = collectors(e);
    std::string names;
    for (jint i = 0; i < size(e, l); i++) {
	jstring n = name(e, item(e, l, i));
	const char *chars = e->GetStringUTFChars(n, 0);
	names += (i ? " + " : "") + std::string(chars);
	e->ReleaseStringUTFChars(n, chars);
    }
    return e->NewStringUTF(names.c_str());
}

NATIVE(jobjectArray, GCArea, processes0) {
    jclass c = e->FindClass("sun/exactvm/GCProcess");
    std::vector<jobject> processes(size(e, collectors(e)));
    for (size_t i = 0; i < processes.size(); i++)
	processes[i] = make(e, c, i);
    return array(e, c, processes);
}

NATIVE(jobjectArray, GCArea, describeContents0) {
    jint n;
    jclass *classes;
    jvmti->GetLoadedClasses(&n, &classes);
    for (jint i = 0; i < n; i++)
	jvmti->SetTag(classes[i], i + 1);
    std::vector<Count> counts(n);
    jvmtiHeapCallbacks callbacks = { count };
    jvmti->IterateThroughHeap(0, 0, &callbacks, counts.data());
    std::vector<jobject> infos;
    jclass c = e->FindClass("sun/exactvm/GCArea$GCAreaInfo");
    jmethodID info = e->GetMethodID(c, "<init>", "(Lsun/exactvm/GCArea;Ljava/lang/Class;JJ)V");
    for (jint i = 0; i < n; i++)
	if (counts[i].instances)
	    infos.push_back(e->NewObject(c, info, self, classes[i], counts[i].instances, counts[i].size / WORD));
    jvmti->Deallocate((unsigned char *) classes);
    return array(e, c, infos);
}

NATIVE(jstring, GCProcess, getName0) { return name(e, item(e, collectors(e), backPtr(e, self))); }

NATIVE(jstring, GCProcess, status) {
    jobject b = item(e, collectors(e), backPtr(e, self));
    return e->NewStringUTF(e->CallBooleanMethod(b, e->GetMethodID(e->GetObjectClass(b), "isValid", "()Z"))
			   ? "active" : "inactive");
}

NATIVE(jlong, GCProcess, limit) {
    Usage u = usage(e, heap);
    return u.max < 0 ? u.committed : u.max;
}

NATIVE(jlong, GCProcess, toDo) { return usage(e, heap).used; }
