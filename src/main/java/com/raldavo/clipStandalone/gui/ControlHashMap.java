/*
 * Maps names to SWT controls and records each name looked up through get(String), so callers can
 * later ask which controls were used.
 */
package com.raldavo.clipStandalone.gui;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.swt.widgets.Control;

/**
 * HashMap of controls where you can query for which controls have been actually used by the hashmap
 *
 */
public class ControlHashMap extends HashMap<String, Control>{
	private Set<String> usedControlsNames = new HashSet<String>();
	private static final long serialVersionUID = 1L;

	/**
	 * Records the key even when no control is mapped to it; this overloads rather than overrides
	 * HashMap.get(Object), so lookups made through a Map reference or an Object-typed key are not
	 * recorded.
	 */
	public Control get(String key) {
		usedControlsNames.add(key);
		return super.get(key);
	}
	
	@Override
	public Control put(String key, Control value) {
		return super.put(key, value);
	}
	
	/**
	 * Returns the set itself, not a copy.
	 */
	public Set<String> getUsedControls(){
		return usedControlsNames;
	}
}
