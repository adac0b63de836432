/*
 * Prints the first top-level memory area and its nested sub-areas with free and total words, then
 * lists that area's collector processes. It then forces collections until at least three history
 * entries exist and prints each one.
 */
import sun.exactvm.*;

public class Example {
    public static void main(String[] args) throws Exception {
	GCArea heap = (GCArea) MemoryArea.topAreas()[0];
	print(heap);
	for (GCProcess p : heap.processes())
	    System.out.println(p.name() + " " + p.status() + ", limit " + p.limit() + ", to do " + p.toDo());
	// Each pass requests a normal and a full collection, then sleeps 50 ms; there is no upper
	// bound on passes.
	while (heap.numHistories() < 3) {
	    ExactVM.gc();
	    ExactVM.fullGC();
	    Thread.sleep(50);
	}
	for (int i = 0; i < heap.numHistories(); i++) {
	    GCArea.GCHistoryEntry h = heap.getHistory(i);
	    System.out.println("gc " + h.gcCount + ", " + h.gcTime + " ms, " + h.wordsCollected + " freed");
	}
    }

    /**
     * Walks depth-first, printing a parent before its children.
     */
    static void print(MemoryArea a) {
	System.out.println(a + " " + a.status() + ", " + a.freeWords() + "/" + a.totalWords() + " free");
	for (MemoryArea sub : a.subAreas())
	    print(sub);
    }
}
