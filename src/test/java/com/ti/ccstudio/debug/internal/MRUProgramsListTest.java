/*
 * Tests MRUProgramsList, a most-recently-used list of program entries, each a path with optional
 * symbol flags and offsets plus thread ids. Entries are built as SerializedData and read back
 * through the package-visible mruOutFiles list in their toString form, so every expectation is
 * written in that serialized shape. The cases cover ordering, merging of duplicates, trimming to
 * getMaxEntries, lookup by path and thread, blank entries and offset parsing.
 */
package com.ti.ccstudio.debug.internal;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.ti.ccstudio.debug.internal.MRUProgramsList.SerializedData;

public class MRUProgramsListTest {
	/**
	 * Gives each entry its own mutable ArrayList rather than the immutable list from List.of.
	 */
	private static ArrayList<String> ids(String... ids) {
		return new ArrayList<String>(List.of(ids));
	}

	private static List<String> paths(MRUProgramsList l) {
		return l.mruOutFiles.stream().map(SerializedData::toString).toList();
	}

	@Test
	void addTopKeepsNewestFirstWithoutDuplicatesAndTrims() {
		MRUProgramsList l = new MRUProgramsList();
		// Twelve adds into a list capped at getMaxEntries; the later size check of 10 shows the
		// cap, so p0 and p1 fall off and p2 ends at index 9.
		for (int i = 0; i < 12; i++)
			l.addTop(new SerializedData("p" + i, ids("t")));
		assertEquals(l.getMaxEntries(), l.mruOutFiles.size());
		assertEquals("p11#THREAD_IDS#t", paths(l).get(0));
		assertEquals("p2#THREAD_IDS#t", paths(l).get(9));

		// The same entry again moves to the top, keeping the threads of the old one after its own.
		l.addTop(new SerializedData("p5", ids("u")));
		assertEquals(10, l.mruOutFiles.size());
		assertEquals("p5#THREAD_IDS#u#THREAD_IDS#t", paths(l).get(0));
		// The old p5 entry is removed rather than kept next to the new one: exactly one entry
		// starts with "p5#".
		assertEquals(1, paths(l).stream().filter(p -> p.startsWith("p5#")).count());

		// Offsets compare as numbers; other offsets make another entry, and the thread moves to it.
		l.addTop(new SerializedData("s", true, false, "0x10", "0", ids("t")));
		// "0x10" and 16 name the same code offset, so this merges with the entry above, giving u
		// first and then t.
		l.addTop(new SerializedData("s", true, false, BigInteger.valueOf(16), BigInteger.ZERO, ids("u")));
		assertEquals("#SYM_#(0x10,0)path=s#THREAD_IDS#u#THREAD_IDS#t", paths(l).get(0));
		// The added flag and offsets 32 and 8 differ, so this is a new entry; thread t moves to it
		// and the 0x10 entry keeps only u.
		l.addTop(new SerializedData("s", true, true, "32", "8", ids("t")));
		assertEquals("#ADD_SYM#(32,8)path=s#THREAD_IDS#t", paths(l).get(0));
		assertEquals("#SYM_#(0x10,0)path=s#THREAD_IDS#u", paths(l).get(1));
		assertEquals(BigInteger.valueOf(32), l.get("s", "t").getCodeOffset());
		assertTrue(l.get("s", "u").isSymbol() && !l.get("s", "u").isAdded());
		// Lookup needs both path and thread to match, and the path comparison is case-sensitive,
		// so "S" finds nothing.
		assertNull(l.get("s", "v"));
		assertNull(l.get("S", "t"));
	}

	@Test
	void addBottomAppendsAndKeepsAnExistingEntryInPlace() {
		MRUProgramsList l = new MRUProgramsList();
		l.addTop(new SerializedData("a", ids("t")));
		l.addTop(new SerializedData("b", ids("t")));
		l.addBottom(new SerializedData("c", ids("u")));
		l.addBottom(new SerializedData("b", ids("t")));
		assertEquals(List.of("b#THREAD_IDS#t", "a#THREAD_IDS#t", "c#THREAD_IDS#u"), paths(l));
		for (int i = 0; i < 10; i++)
			l.addBottom(new SerializedData("x" + i, ids("t")));
		// addBottom does not trim: 3 existing plus 10 appended gives 13, above the cap of 10.
		assertEquals(13, l.mruOutFiles.size());
	}

	@Test
	void aBlankEntryStandsForNoEntries() {
		MRUProgramsList l = new MRUProgramsList();
		assertFalse(l.hasEntries());
		// A blank path with no threads takes a slot but hasEntries stays false; the next real
		// addTop leaves only "a", so the blank entry is dropped.
		l.addTop(new SerializedData(" ", ids()));
		assertEquals(1, l.mruOutFiles.size());
		assertFalse(l.hasEntries());
		l.addTop(new SerializedData("a", ids("t")));
		assertEquals(List.of("a#THREAD_IDS#t"), paths(l));
		assertTrue(l.hasEntries());
	}

	@Test
	void offsetsParseHexAndDecimal() {
		// The code offset "0x1F" reads as 31 while the data offset "0X1F" reads as zero; toString
		// keeps both texts as given, and a null data offset also reads as zero.
		SerializedData d = new SerializedData("a.out", true, true, "0x1F", "0X1F", ids("t1", "t2"));
		assertEquals("#ADD_SYM#(0x1F,0X1F)path=a.out#THREAD_IDS#t1#THREAD_IDS#t2", d.toString());
		assertEquals(BigInteger.valueOf(31), d.getCodeOffset());
		assertEquals(BigInteger.ZERO, d.getDataOffset());
		assertEquals(BigInteger.ZERO, new SerializedData("a", true, false, "16", null, ids()).getDataOffset());
		assertEquals("a#THREAD_IDS#t", new SerializedData("a", ids("t")).toString());
	}
}
