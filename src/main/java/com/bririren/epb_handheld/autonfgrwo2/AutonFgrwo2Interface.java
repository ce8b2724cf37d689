/*
 * Callback with a single onComplete notification that takes no arguments.
 */
package com.bririren.epb_handheld.autonfgrwo2;

public interface AutonFgrwo2Interface  {
	public void onComplete();
}
