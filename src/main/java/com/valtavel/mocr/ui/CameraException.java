/*
 * Checked exception for camera failures, carrying either a message or an underlying cause.
 */
package com.valtavel.mocr.ui;

public class CameraException extends Exception {
	public CameraException(String message) {
		super(message);
	}

	public CameraException(Throwable cause) {
		super(cause);
	}

	static final private long serialVersionUID = 1;
}
