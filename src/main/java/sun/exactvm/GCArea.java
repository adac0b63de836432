/*
 * Tracks a growing history of collections for a GC-managed memory area. A daemon thread, started
 * after native init, waits on a shared lock; each time it wakes, it walks every top-level area and
 * calls updateHistory. Each entry is filled in natively and appended to an array that grows on
 * demand. getHistory reads under the same lock.
 */
package sun.exactvm;

public final class GCArea extends MemoryArea {
    private GCHistoryEntry history[];
    private int historyLength;
    private String _policyName = DEFAULT_NAME;

    public class GCAreaInfo {
	public Class cls;
	public long instanceCount, wordCount;

	public GCAreaInfo(Class cls, long instances, long words) {
	    this.cls = cls;
	    this.instanceCount = instances;
	    this.wordCount = words;
	}
    }

    public class GCHistoryEntry {
     	public long gcCount;
     	public long gcTime;
     	public long wordsCollected, wordsExpanded;
    }

    private GCArea() {}

    /**
     * Capacity is grown before the write, so index historyLength - 1 always exists; the native
     * call fills the new entry.
     */
    private void addHistory() {
	System.err.println("add history");
	ensureCapacityHelper(++historyLength);
	GCHistoryEntry entry = new GCHistoryEntry();
	getNextHistoryEntry0(entry);
	history[historyLength - 1] = entry;
    }

    public GCAreaInfo[] describeContents() {
	return describeContents0();
    }

    private native GCAreaInfo[] describeContents0();
    /**
     * New capacity is double the old length, or minCapacity if that is larger; for example, null
     * becomes 1, then 2, then 4. Old entries are copied to the front.
     */
    private void ensureCapacityHelper(int minCapacity) {
	if (history == null || minCapacity > history.length) {
	    GCHistoryEntry oldData[] = history;
	    int newCapacity = (oldData == null) ? 0 : (oldData.length * 2);
	    if (newCapacity < minCapacity) newCapacity = minCapacity;
	    history = new GCHistoryEntry[newCapacity];
	    if (oldData != null)
		System.arraycopy(oldData, 0, history, 0, oldData.length);
	}
    }

    public native long gcCount();
    public GCHistoryEntry getHistory(int entry) {
	synchronized (lock) {
	    return history[entry];
	}
    }

    private native boolean getNextHistoryEntry0(GCHistoryEntry g);
    private static native void init();
    public int numHistories() {
	return historyLength;
    }

    public String policyName() {
	// The first call fetches the policy name natively and later calls reuse it.
	if (_policyName == DEFAULT_NAME)
	    _policyName = policyName0();
	return _policyName;
    }

    private native String policyName0();
    public GCProcess[] processes() {
	return processes0();
    }

    private native GCProcess[] processes0();
    public String toString() {
	// policyName() may return null from the native call; that case drops the policy from the text.
	if (policyName() != null)
	    return "GCArea[" + name() + ": " + policyName() + "]";
	else
	    return "GCArea[" + name() + "]";
    }

    void updateHistory() {
	// An entry is added only when none exist or the native count differs from the last recorded
	// one, so wake-ups with no new collection add nothing.
	if (historyLength == 0 || history[historyLength - 1].gcCount != gcCount()) {
	    addHistory();
	    // Sub-areas are updated only when this area records a new entry.
	    MemoryArea regions[] = subAreas();
	    for (int i = 0; i < regions.length; i++) {
		regions[i].updateHistory();
	    }
	    System.err.println("history["+(historyLength - 1)+"].gcCount = " +
			       history[historyLength - 1].gcCount);
	}
    }

    /**
     * The handler holds this lock for a whole update pass, so getHistory waits until that pass
     * ends.
     */
    private static Object lock = new Object();

    static {
	init();

	// Start the GC-history update thread
	ThreadGroup tg = Thread.currentThread().getThreadGroup();
	Thread t = new GCHistoryHandler(tg, "GC History Handler");
	t.setDaemon(true);
	t.start();
    }

    private static class GCHistoryHandler extends Thread {
	GCHistoryHandler(ThreadGroup threadGroup, String name) {
	    super(threadGroup, name);
	}

	/**
	 * Waits to be notified on the lock, then updates the histories
	 * of all top-level memory areas and their sub-areas.
	 */
	public void run() {
	    while (true) {
		synchronized (lock) {
		    try {
			// An interrupt is swallowed and still leads to an update pass, just like a notify.
			lock.wait();
		    } catch (InterruptedException e) {
		    }
		    System.out.println("Updating GC histories.");
		    MemoryArea regions[] = MemoryArea.topAreas();
		    for (int i = 0; i < regions.length; i++) {
			regions[i].updateHistory();
		    }
		}
	    }
	}
    }
}
