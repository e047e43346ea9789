package com.dorlero.farfaria.support;

public class ErrorReporter {
	// Forwards the exception to the crash logger
	public static void report(Exception e) {

		try {
			throw e;
		} catch (Exception reportException) {
			c.b.a.a_2.a(reportException);
		}

	}
}
