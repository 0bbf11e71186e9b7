/* Stand-in for CDT's DSF concurrency framework: written from this plug-in's callers. */
package org.eclipse.cdt.dsf.concurrent;

/** A runnable meant for a DSF executor. */
public abstract class DsfRunnable implements Runnable {
}
