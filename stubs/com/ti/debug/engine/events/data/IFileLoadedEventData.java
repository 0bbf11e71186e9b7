/* Stand-in for the debug engine (a simulated target): written from this plug-in's callers. */
package com.ti.debug.engine.events.data;

/** Sent by IDspUser.onFileLoaded after a program load; it carries nothing. */
public interface IFileLoadedEventData {
}
