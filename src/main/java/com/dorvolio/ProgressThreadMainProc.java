/*
 * Supplies the job that a ProgressThread runs between showing and dismissing its dialog.
 */
package com.dorvolio;

public abstract interface ProgressThreadMainProc {
	
	public abstract boolean work();

}
