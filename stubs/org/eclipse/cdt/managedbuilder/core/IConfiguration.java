/* Stand-in for CDT's managed build model: written from this plug-in's callers. */
package org.eclipse.cdt.managedbuilder.core;

/** A build configuration of a project. */
public interface IConfiguration {
}
