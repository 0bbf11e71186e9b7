/*
 * Writes typed attributes into an Eclipse launch-configuration working copy only when the stored
 * value differs, and returns whether a write happened. Each type (boolean, int, String, List, Map,
 * Set) has two overloads: one compares against the stored value read with a fixed fallback, and
 * the other also takes a default so that an absent attribute equal to that default stays absent.
 * The default-aware String, List, Map and Set overloads store null rather than a value equal to
 * the default when the stored value differs. If reading throws CoreException, the value is written
 * anyway and reported as changed.
 */
package com.ti.ccstudio.debug.launch;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;

public class AttributeUtil {

	//boolean
	public static boolean set( ILaunchConfigurationWorkingCopy config,
							   String attribute,
							   boolean value ) {		
		// The returned flag is true only when setAttribute is called, so callers can use it to
		// decide whether the configuration changed.
		boolean isChanged = false;
		try {
			// An absent attribute reads as false, so setting false on a missing attribute writes
			// nothing and returns false.
			boolean current = config.getAttribute( attribute, false );
			if( current != value ) {
				isChanged = true;
				config.setAttribute( attribute, value );
			}
		} catch ( CoreException e ) {
			// A failed read cannot be compared, so the value is written anyway and counted as a
			// change.
			isChanged = true;
			config.setAttribute( attribute, value );
		}
		
		return isChanged;
	}
	
	public static boolean set( ILaunchConfigurationWorkingCopy config,
			   String attribute,
			   boolean value, 
			   boolean mydefault) {		
		boolean isChanged = false;
		try {
			// An absent attribute is treated as holding mydefault; for example value=true with
			// mydefault=true leaves it absent and returns false, while value=false writes false.
			if(!config.hasAttribute(attribute)){
				if(value != mydefault){
					isChanged = true;
					config.setAttribute( attribute, value );
				}
			}else{
				boolean current = config.getAttribute( attribute, mydefault );
				if( current != value ) {
					isChanged = true;
					config.setAttribute( attribute, value );
				}
			}

		} catch ( CoreException e ) {
			isChanged = true;
			config.setAttribute( attribute, value );
		}
		return isChanged;
	}

	//int
	public static boolean set( ILaunchConfigurationWorkingCopy config,
							   String attribute,
							   int value ) {	
		boolean isChanged = false;
		try {
			// An absent int reads as 0, so setting 0 on a missing attribute writes nothing.
			int current = config.getAttribute( attribute, 0 );
			if( current != value ) {
				isChanged = true;
				config.setAttribute( attribute, value );
			}
		} catch ( CoreException e ) {
			isChanged = true;
			config.setAttribute( attribute, value );
		}
		
		return isChanged;
	}
	
	public static boolean set( ILaunchConfigurationWorkingCopy config,
			String attribute,
			int value,
			int mydefault ) {	
		boolean isChanged = false;
		try {
			// Same rule as the boolean overload: value 5 with mydefault 5 on a missing attribute
			// returns false without writing.
			if(!config.hasAttribute(attribute)){
				if(value != mydefault){
					isChanged = true;
					config.setAttribute( attribute, value );
				}
				
			}else{
				int current = config.getAttribute( attribute, mydefault );
				if( current != value ) {
					isChanged = true;
					config.setAttribute( attribute, value );
				}
			}
		} catch ( CoreException e ) {
			isChanged = true;
			config.setAttribute( attribute, value );
		}
		return isChanged;
	}
	
	//String
	public static boolean set( ILaunchConfigurationWorkingCopy config,
			   String attribute,
			   String value ) {	
		boolean isChanged = false;
		try {
			// The (String) cast selects the String overload of getAttribute, and the null fallback
			// makes an absent attribute read as null.
			String current = config.getAttribute( attribute, (String)null );
			// The reference test skips the write when both are null or are the same object; equal
			// contents are caught by equals, and a null value over a non-null current stores null.
			if(current != value) {
				if(current == null || !current.equals(value) ) {
					isChanged = true;
					config.setAttribute( attribute, value );
				}
			}
		} catch ( CoreException e ) {
			isChanged = true;
			config.setAttribute( attribute, value );
		}
		
		return isChanged;
	}
	
	public static boolean set( ILaunchConfigurationWorkingCopy config,
			   String attribute,
			   String value,
			   String mydefault) {	
		boolean isChanged = false;
		try {
			String current = config.getAttribute( attribute, (String)null );
			// A null current is written only for a non-null value unlike mydefault, so "a" with
			// default "a" leaves the attribute absent.
			if(current == null){
				if(value != null){
					if(!value.equals(mydefault)){
						isChanged = true;
						config.setAttribute( attribute, value );
					}
				}
			}else{
				if(!current.equals(value)){
					// A new value equal to mydefault is stored as null rather than as the default
					// text; for example current "b", value "a" and default "a" store null.
					if(mydefault != null && mydefault.equals(value)){
						isChanged = true;
						config.setAttribute( attribute, (String)null );
					}else{
						isChanged = true;
						config.setAttribute( attribute, value );
					}
				}
				
			}
		} catch ( CoreException e ) {
			// With no readable current value, the same default rule chooses between storing null
			// and storing value, and either way it counts as a change.
			if(mydefault != null && mydefault.equals(value)){
				isChanged = true;
				config.setAttribute( attribute, (String)null );
			}else{
				isChanged = true;
				config.setAttribute( attribute, value );
			}
			
		}
		
		return isChanged;
	}
	//List
	public static boolean set( ILaunchConfigurationWorkingCopy config,
							   String attribute,
							   List<String> value ) {	
		boolean isChanged = false;
		try {
			// The typed null local selects the List overload of getAttribute; a bare null would be
			// ambiguous between the String, List, Map and Set overloads.
			List<String> current = null;
			current = config.getAttribute( attribute, current );
			if(current != value) {
				if(current == null || !current.equals(value) ) {
					isChanged = true;
					config.setAttribute( attribute, value );
				}
			}
		} catch ( CoreException e ) {
			isChanged = true;
			config.setAttribute( attribute, value );
		}
		
		return isChanged;
	}
	
	public static boolean set( ILaunchConfigurationWorkingCopy config,
			   String attribute,
			   List<String> value,
			   List<String> mydefault) {	
		boolean isChanged = false;
		try {
			if(!config.hasAttribute(attribute)){
				// A missing attribute is written only for a non-null list unlike mydefault; a null
				// value on a missing attribute does nothing.
				if(value != null && !value.equals(mydefault)){
					isChanged = true;
					config.setAttribute( attribute, value );
				}
				
			}else{
				List<?> current = config.getAttribute( attribute, mydefault );
				if( !current.equals( value ) ) {
					// As in the String overload, a value equal to mydefault replaces the stored
					// list with null.
					if(mydefault != null && mydefault.equals(value)){
						isChanged = true;
						config.setAttribute( attribute, (List<String>)null );
					}else{
						isChanged = true;
						config.setAttribute( attribute, value );
					}
				}
			}

		} catch ( CoreException e ) {
			if(mydefault != null && mydefault.equals(value)){
				isChanged = true;
				config.setAttribute( attribute, (List<String>)null );
			}else{
				isChanged = true;
				config.setAttribute( attribute, value );
			}
		}
		return isChanged;
	}

	//Map<String,String>
	public static boolean set( ILaunchConfigurationWorkingCopy config,
							   String attribute,
							   Map<String,String> value ) {	
		boolean isChanged = false;
		try {
			Map<String,String> current = null;
			// The typed null local selects the Map overload, as in the List version.
			current = config.getAttribute( attribute, current );
			if(current != value) {
				if(current == null || !current.equals(value) ) {
					isChanged = true;
					config.setAttribute( attribute, value );
				}
			}
		} catch ( CoreException e ) {
			isChanged = true;
			config.setAttribute( attribute, value );
		}
		
		return isChanged;
	}
	
	public static boolean set( ILaunchConfigurationWorkingCopy config,
			   String attribute,
			   Map<String, String> value,
			   Map<String, String> mydefault) {	
		boolean isChanged = false;
		try {
			if(!config.hasAttribute(attribute)){
				// Maps compare by entries, so a new map with the same entries as mydefault leaves
				// a missing attribute missing.
				if(value != null && !value.equals(mydefault)){
					isChanged = true;
					config.setAttribute( attribute, value );
				}
				
			}else{
				Map<String, String> current = config.getAttribute( attribute, mydefault );
				if( !current.equals( value ) ) {
					if(mydefault != null && mydefault.equals(value)){
						isChanged = true;
						config.setAttribute( attribute, (Map<String, String>)null );
					}else{
						isChanged = true;
						config.setAttribute( attribute, value );
					}
				}
			}

		} catch ( CoreException e ) {
			if(mydefault != null && mydefault.equals(value)){
				isChanged = true;
				config.setAttribute( attribute, (Map<String, String>)null );
			}else{
				isChanged = true;
				config.setAttribute( attribute, value );
			}
		}
		return isChanged;
	}
	
	public static boolean set( ILaunchConfigurationWorkingCopy config,
			   String attribute,
			   Set<String> value ) {	
		boolean isChanged = false;
		try {
			// The typed null local selects the Set overload of getAttribute.
			Set<String> current = null;
			current = config.getAttribute( attribute, current );
			if(current != value) {
				if(current == null || !current.equals(value) ) {
					isChanged = true;
					config.setAttribute( attribute, value );
				}
			}
		} catch ( CoreException e ) {
			isChanged = true;
			config.setAttribute( attribute, value );
		}
		
		return isChanged;
	}
	
	public static boolean set( ILaunchConfigurationWorkingCopy config,
			   String attribute,
			   Set<String> value,
			   Set<String> mydefault) {	
		boolean isChanged = false;
		try {
			if(!config.hasAttribute(attribute)){
				// Sets compare by elements regardless of order, so any set holding the same
				// strings as mydefault leaves a missing attribute missing.
				if(value != null && !value.equals(mydefault)){
					isChanged = true;
					config.setAttribute( attribute, value );
				}
				
			}else{
				Set<?> current = config.getAttribute( attribute, mydefault );
				if( !current.equals( value ) ) {
					if(mydefault != null && mydefault.equals(value)){
						isChanged = true;
						config.setAttribute( attribute, (Set<String>)null );
					}else{
						isChanged = true;
						config.setAttribute( attribute, value );
					}
				}
			}

		} catch ( CoreException e ) {
			// As in the other default-aware overloads, a failed read still collapses a value equal
			// to mydefault to null.
			if(mydefault != null && mydefault.equals(value)){
				isChanged = true;
				config.setAttribute( attribute, (Set<String>)null );
			}else{
				isChanged = true;
				config.setAttribute( attribute, value );
			}
		}
		return isChanged;
	}
	
}
