/*
 * Java view of a native memory region, with sizes, status and sub-areas read natively. Areas form
 * a tree reached from topAreas().
 */
package sun.exactvm;

public class MemoryArea {
    protected static final String DEFAULT_NAME = "";
    protected MemoryArea() { }
    private String _name = DEFAULT_NAME;
    private long backPtr;

    static {
	init();
    }

    public static final long NO_LIMIT = 1;

    public native long fragmentationPercent();
    public native long freeWords();
    private native String getName0();
    private static native void init();
    public native long maxAllocation();
    public native long maxWords();
    public native long minWords();
    public String name() {
	// The name is compared by reference, so only the shared DEFAULT_NAME instance counts as not
	// yet fetched.
	if (_name == DEFAULT_NAME)
	    _name = getName0();
	return _name;
    }

    public native String status();
    public native MemoryArea[] subAreas();

    public String toString() {
	return "MemoryArea[" + name() + "]";
    }

    public static native MemoryArea[] topAreas();
    public native long totalWords();
    /**
     * A plain area records no history, so it only recurses into every sub-area.
     */
    void updateHistory() {
	MemoryArea regions[] = subAreas();
	for (int i = 0; i < regions.length; i++) {
	    regions[i].updateHistory();
	}
    }

    public native long usableWords();
}
