/*
 * Names three flash settings: on, off and automatic.
 */
package com.valtavel.mocr.ui;

public enum Flash
{
			ON, OFF, AUTO
}
