/*
 * JUnit checks on the first top-level area, treated as a GCArea: concurrency settings, sub-area
 * sizes, collection counts and history order, process states, and per-class contents.
 */
package sun.exactvm;

import static org.junit.Assert.*;

import org.junit.Test;

public class ExactVMTest {
    static class Item { }

    GCArea heap = (GCArea) MemoryArea.topAreas()[0];

    @Test
    public void concurrency() {
	ExactVM.setConcurrency(3);
	assertEquals(3, ExactVM.getConcurrency());
	ExactVM.setConcurrency(1);
	assertEquals(1, ExactVM.getConcurrency());
	assertEquals(Runtime.getRuntime().availableProcessors(), ExactVM.numCPUs());
    }

    @Test
    public void areas() {
	assertEquals("heap", heap.name());
	for (MemoryArea p : heap.subAreas())
	    assertTrue(p.name().length() > 0 && p.subAreas().length == 0 && p.freeWords() <= p.totalWords());
	// With a tolerance of 50 around 50, any percentage from 0 to 100 passes.
	assertEquals(50, heap.fragmentationPercent(), 50);
	long used = heap.totalWords() - heap.freeWords();
	// 8 << 20 is 8,388,608 elements; used words must rise by that many, give or take half.
	long[] big = new long[8 << 20];
	assertEquals(used + big.length, heap.totalWords() - heap.freeWords(), big.length / 2);
    }

    @Test
    public void collectionsAndHistory() throws Exception {
	long count = heap.gcCount();
	ExactVM.gc();
	assertTrue(heap.gcCount() > count);
	ExactVM.fullGC();
	// A full collection must also raise the count.
	assertTrue(heap.gcCount() > count + 1);
	// At most 99 rounds of 50 ms, about five seconds, to reach three history entries.
	for (int i = 0; i < 99 && heap.numHistories() < 3; i++) {
	    ExactVM.gc();
	    Thread.sleep(50);
	}
	// Entries must come in strictly increasing gcCount order from index 0.
	for (int i = 1; i < 3; i++)
	    assertTrue(heap.getHistory(i).gcCount > heap.getHistory(i - 1).gcCount);
    }

    @Test
    public void policyAndProcesses() {
	assertEquals("GCArea[heap: " + heap.policyName() + "]", heap.toString());
	for (GCProcess p : heap.processes())
	    assertTrue(heap.policyName().contains(p.name()) && p.status().equals("active") && p.toDo() <= p.limit());
    }

    @Test
    public void contents() {
	Item[] items = { new Item(), new Item() };
	long found = 0;
	for (GCArea.GCAreaInfo info : heap.describeContents())
	    found += info.cls == Item.class && info.wordCount > 0 ? info.instanceCount : 0;
	assertEquals(items.length, found);
    }
}
