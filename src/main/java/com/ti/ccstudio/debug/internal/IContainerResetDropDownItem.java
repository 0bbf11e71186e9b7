package com.ti.ccstudio.debug.internal;

/**
 * Represents an item in the Reset Dropdown menu for a container that can be reset.
 * 
 */
public interface IContainerResetDropDownItem {

	/** The name of the item within the drop down menu */
	public String getName();

	/** A description of what the action does */
	public String getDescription();

	/** Returns if the action should be allowed. Think to disable the action on grayed out target buttons */
	public boolean isAllowed();

	/** Issue the reset to the engine */
	public void issueReset();

	/** Returns true if the action is chosen by default */
	public boolean isDefault();
	
}
