package com.ti.ccstudio.debug.internal;

import java.math.BigInteger;
import java.util.ArrayList;

/**
 * Singleton Class for storing recently 
 * used programs.
 * 
 * Recently used list is stored with the class
 * rather than a preference store, so that 
 * it does or does not persist between sessions.
 *
 */
public class MRUProgramsList {
	/** 
	 * Tagging to add symbol data into the path string
	 * #SYM_#(code,data)path=<program>
	 * 
	 * So data is:
	 *   #ADD_SYM#(code,data)path=<program>
	 *   
	 *   Add symbol vs load symbol are the same.  However, in the drop down, we
	 *   differentiate this.
	 */
	public static final String symTag = "#SYM_#"; 
	/**
	 * For example, SerializedData("a.out", true, true, "0x100", "0", [t1, t2]).toString() gives
	 * #ADD_SYM#(0x100,0)path=a.out#THREAD_IDS#t1#THREAD_IDS#t2.
	 */
	public static final String symTagAdd = "#ADD_SYM#"; 
	
	/** 
	 * Tagging to add thread ids into the path string.
	 * 
	 * <program>#THREAD_IDS#<thread id1>#THREAD_IDS#<thread id2>... 
	 */
	public static final String threadIdTag = "#THREAD_IDS#"; 
	
	/**
	 * Enforced only by addTop(). addBottom() never trims, so the list can grow past this.
	 */
	static int maxMRUEnties = 10;
	
	/**
	 * Index 0 is the most recent entry. A blank-path entry at index 0 stands for no entries.
	 */
	public ArrayList<SerializedData> mruOutFiles = new ArrayList<SerializedData>();
	
	private static MRUProgramsList s_instance;
	
	/**
	 * This class represents the loaded ELF files.
	 */
	public static class SerializedData {
		/** is this for symbol */
		boolean isSymbol;
		String codeOffset, dataOffset; 
		
		public String path;
		
		/** Symbol is ether added or loaded.  Only a UI concept (For now). */
		boolean isAdded;
		
		/** The thread IDs for the code offsets */
		ArrayList<String> threadIds = new ArrayList<String>();
		

		public SerializedData(String path, boolean isSymbol, boolean isAdded, String codeOffset, String dataOffset, ArrayList<String> threadIds) {
			this.path = path;
			this.isSymbol = isSymbol; //we need to make this a set in the future theres an ICONTAINER that handles symbol
			this.isAdded = isAdded;
			this.codeOffset = codeOffset;
			this.dataOffset = dataOffset;
			// The caller's list is kept, not copied, and later merging and purging change it in
			// place.
			this.threadIds = threadIds;
		}

		public SerializedData(String path, ArrayList<String> threadIds) {
			this(path, false, false, "0", "0", threadIds);
		}

		public SerializedData(String path, boolean isSymbol,boolean isAdded, BigInteger codeOffset, BigInteger dataOffset, ArrayList<String> threadIds) {
			// BigInteger.toString() is decimal, so offsets stored through this constructor never
			// carry the 0x prefix.
			this(path, isSymbol, isAdded, codeOffset.toString(), dataOffset.toString(), threadIds);
		}
		
		@Override
		public String toString() {
			String ret = "";
			if (isSymbol) {
				String tag = isAdded ? symTagAdd : symTag;
				ret += tag + "(" + codeOffset + ","
						+ dataOffset + ")path=";
			}
			ret += path;
			for (String t:threadIds) {
				ret += threadIdTag + t;
			}
			return ret;
		}

		/** gets the path.  use toString() to get the serialized form with the
		 * tags for symbol and thread ids.  This is used for copy / paste / clipboard scenarios */
		public String getPath() {
			return path;
		}
		
		public boolean isSymbol() {
			return isSymbol;
		}
		
		public boolean isAdded() {
			return isAdded;
		}
		public BigInteger getCodeOffset() {
			return parseLong(codeOffset);
		}
		public BigInteger getDataOffset() {
			return parseLong(dataOffset);
		}

		private BigInteger parseLong(String s) {
			BigInteger l;
			try {
				// Only a lowercase 0x prefix means hex: "0x1F" gives 31, while "0X1F", "1F" or
				// null give ZERO.
				if (s.startsWith("0x")) {
					l = new BigInteger(s.substring(2), 16);
				} else {
					l = new BigInteger(s);
				}
			} catch (Exception e) {
				//default case for whatever reason
				l = BigInteger.ZERO;
			}
			return l;
		}

		/**
		 * determines if we can merge into the passed data elf.</br>
		 * See @mergeThreadNames</br>
		 * <br/> IGNORES THREAD NAMES</br>
		 * 
		 * If CAN be merged means that this SerializedData is newer and more up to date.  The other one can be dumped.</br> 
		 * 
		 * @param n
		 */
		private boolean canMergeTo(SerializedData n) {

			if (!this.path.equals(n.path)) {
				return false;
			}
			if (this.isSymbol != n.isSymbol) return false;

			if (this.isAdded != n.isAdded) return false;
			// Offsets compare as numbers, so "0x10" and "16" match.
			if (! this.getCodeOffset().equals(n.getCodeOffset())) return false;
			if (! this.getDataOffset().equals(n.getDataOffset())) return false;

			return true;
		}

		/** determines if the given thread id is in this data
		 * @param threadName
		 * @return
		 */
		private boolean hasThreadId(String threadName) {
			for (String s : this.threadIds) {
				if (s.equals(threadName)) return true;
			}
			return false;
		}

		/** removes the IDs */
		private void removeThreadId(String threadName) {
			// ArrayList.remove(Object) drops only the first occurrence, so this loops until none
			// is left.
			while (this.threadIds.contains(threadName)) {
				this.threadIds.remove(threadName);
			}
		}
		/**
		 * merges with the given object.  the other object is assumed to be older. </br>
		 * The ones that are not yet in "this"
		 */
		private void mergeThreadNames(SerializedData n) {
			//append threads to old from new
			for (String s: n.threadIds) {
				// Keeps this entry's order and appends the other entry's missing ids at the end.
				if (! this.hasThreadId(s)) {
					this.threadIds.add(s);
				}
			}
		}


	}
	
	
	/**
	 * returns the single instance of MRUProgramsList
     * @return
     */
    public synchronized static MRUProgramsList instance() {
		if (s_instance == null) {
			s_instance = new MRUProgramsList();
		}
		return s_instance;
	}
	
	
	/**
	 * Adds to the top of the list
	 */
	public void addTop(SerializedData o) {
		add(o, true);
	}

	/**
	 * Adds to the bottom of the list
	 */
	public void addBottom(SerializedData o) {
		add(o, false);
    }
	// --------------------------------------------------
    // Private methods
    // --------------------------------------------------
	

	private void add(SerializedData o, boolean top) {
		//remove the empty in situ
		if (mruOutFiles.size() > 0 && mruOutFiles.get(0).path.trim().length() == 0) {
			// A blank placeholder at the front is dropped before every add.
			mruOutFiles.remove(0);
		}
		
		
		//Delete an already used one if it has a different code/data offset combinations, merging loaded threads
		for (int i=0; i < mruOutFiles.size(); i++) {
			SerializedData n = mruOutFiles.get(i);
			if (! o.canMergeTo(n)) {
				continue;
			}
			
			//after this poit, there is a match!
			o.codeOffset = n.codeOffset;
			o.dataOffset = n.dataOffset;
			o.mergeThreadNames(n);
			
			// On a top add, the old entry is removed and o takes the front. On a bottom add, the
			// existing entry wins: nothing is inserted, purged or trimmed.
			if (top) {
				//remove it
				mruOutFiles.remove(i);
				break;
			} else {
				return;
			}
		}
		// A blank path is stored only when the list is empty.
		if (o.getPath().trim().length() > 0) {
			if (top) {
				mruOutFiles.add(0, o);
			} else {
				mruOutFiles.add(o);
			}
		} else if (mruOutFiles.size() == 0) {
			//many programs get saved in situ but there are no recently used, so add to front (front and back are same object)
			mruOutFiles.add(o);
		}
		// Removes o's thread ids from every other entry with the same path, so each thread id sits
		// under only one entry per path.
		purgeThreadIds(o);
		
		//Trim the oldest from size:
		if (top) {
			while (mruOutFiles.size() > this.getMaxEntries()) {
				mruOutFiles.remove(mruOutFiles.size()-1);
			}
		} else {
			//initially we are always inserting in the top.
			//this is incase we have to move a program to later
			//for example when merging the cores.
		}
	}
	
	private void purgeThreadIds(SerializedData o) {
		
		//also after add, iterate all and remove any threads in old that are the same in new
		for (SerializedData n: mruOutFiles) {
			if (o == n) continue;
			
			if (o.path.equals(n.path)) {
				//remove threads
				for (String t: o.threadIds) {
					n.removeThreadId(t);
				}
			}
		}

	}
	
	public int getMaxEntries() {
		return maxMRUEnties;
	}
	
	/**
	 * Returns if this object has any entries
	 * @return
	 */
	public boolean hasEntries() {
		// A blank placeholder at the front counts as no entries.
		if (mruOutFiles.size() > 0 && mruOutFiles.get(0).path.trim().length() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public SerializedData get(String path, String threadId) {
		for (SerializedData d : mruOutFiles) {
			if (d.path.equals(path)) {
				// Needs an exact path match that also holds the thread id; returns null if there
				// is none.
				if (d.threadIds.contains(threadId)) {
					return d;
				}
			}
		}
		return null;
	}
	
	
	
}
