package com.ti.ccstudio.debug.internal;

import java.math.BigInteger;

/**
 * Represents methods for 
 * 
 * Program load and symbol adding
 * 
 */
public interface IContainerSymbol {

	/**
	 * Returns true if at least one container can load a program or symbols
	 * @return
	 */
	boolean canAnyLoadProgramOrSymbol();

	/**
	 * Returns true if at least one container can load a program
	 * @return
	 */
	boolean canAnyLoadProgram();

    /**
     * Loads the program at the given path.
     */
    String loadProgram(String path);
    
    
    /**
     * reloads the program. Determines what elf was loaded at the last program load.
     * 
     * @return
     */
    boolean canAnyReloadProgram();
    /**
     * Check canAnyReloadProgram() first. The program comes from the last load, not from a path
     * argument.
     */
    String reloadProgram();
    
	
    /**
     * if in debug mode
     * 1) check if cpu is halted.  Sync Halt if not (sync halt means will be halted the earlier, need to setup resume list. use sync
     * 2) delete all BP's
     * 3 remove all remaining symbol data (removes existing one)
     * 4) add the symbol info to engine
     * 5) place BP at main
     * 6) if cpu originally running, resume cpu. (return halt event first of course.
     * @return
     */
    boolean canAnyLoadSymbol();
    /**
     * The numbered steps above describe this call. Offsets are BigInteger, matching
     * SerializedData.getCodeOffset() and getDataOffset() in MRUProgramsList.
     */
    String loadSymbol(String path, BigInteger codeOffset, BigInteger dataOffset);

    boolean canAnyReloadSymbol();
    /**
     * Takes no path; check canAnyReloadSymbol() first.
     */
    String reloadSymbol();

    /**
     * Gates addSymbol(). Per its comment, addSymbol skips info that was just loaded, whereas
     * loadSymbol() first removes existing symbol data.
     */
    boolean canAnyAddSymbol();
    
    
    /**
     * informs us if this particular container has symbols loaded. 
     * From asymbol point of view, all threads are equal.  However, in 
     * multithreaded an thread may be loading symbol at same time.
     * Don't add the same symbol, remove the symbol first.
     * </p>
     * From psudo user experience point of view.  This tells us if one or more cpus have had a symbol/program loaded and
     * this container is ready.
     * 
     * @return
     */
    boolean hasAnySymbolLoaded();

    /**adds the symbol informattion to the memory
     * context.  If info just loaded, will skip.
     * @return 
     */
    String addSymbol(String path, BigInteger codeOffset, BigInteger dataOffset);
    void runToMain();


    /**
     * Gates removeAllSymbols(), which acts on every CPU in the container.
     */
    boolean canAnyRemoveAllSymbols();
    /**
     * remove all the symbols for all cpu's in the container
     * @return 
     */
    String removeAllSymbols();

	/** Verifies the given program is still loadable. You can find out why it won't be loadable from the string result */
	String verifyProgram(String path);

	/** Returns true if any loads can be verified, even if just a verification as a No-Op */
	boolean canAnyVerifyProgram();

	/** List of all the programs that can be loaded into the debugger to give to loadSymbol(), addSymbol(), or loadProgram() API */
	String[] getProgramsToReload();
	
}
