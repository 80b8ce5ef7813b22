/*
 * Checked exception that carries only a message string, which it passes straight to the Exception
 * constructor.
 */
package com.renlenor.otg_verify.Sim;

public class GeminiMethodNotFoundException extends Exception {
	
	private static final long serialVersionUID = -996812356902545308L;

	public GeminiMethodNotFoundException(String info) {
        super(info);
    }
}
