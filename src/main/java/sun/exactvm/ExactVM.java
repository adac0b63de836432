/*
 * Static entry points to native VM controls: both gc() and fullGC() call the native gc without
 * clearing soft references.
 */
package sun.exactvm;

public final class ExactVM {
    private ExactVM() { }

    public static void fullGC() {
	gc(true, false);
    }

    public static void gc() {
	gc(false, false);
    }

    public static native void gc(boolean full, boolean clearSoftRefs);
    public static native int getConcurrency();
    public static native int numCPUs();
    public static native void setConcurrency(int numThreads);
}
