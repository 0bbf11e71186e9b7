package com.ti.ccstudio.debug.service.contexts.modules;

/**
 * Leaf node for a local of a function.
 */
public class LocalElement extends Element {
	LocalElement(String name, Element parent) {
		super(name, parent);
	}
}
