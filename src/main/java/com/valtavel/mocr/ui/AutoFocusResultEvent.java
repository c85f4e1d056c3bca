/*
 * Event object that carries whether an auto-focus attempt succeeded, along with the object that
 * raised it.
 */
package com.valtavel.mocr.ui;

public class AutoFocusResultEvent
extends java.util.EventObject {
	public AutoFocusResultEvent(Object source, boolean success) {
		super(source);
		_success = success;
	}
	private boolean _success;
	
	public final boolean getSuccess() {
		return _success;
	}
	
	static final private long serialVersionUID = 1;
}
