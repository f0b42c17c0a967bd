/*
 * Soft assertions. A failed check creates and throws a RuntimeException, catches it at once and
 * reports it through BugSenseHandler. The caller never sees an exception and keeps running.
 * Creating the exception inside the assert method records a stack trace that includes the calling
 * code.
 */
package com.quavoria.utils;

import com.bugsense.trace.BugSenseHandler;

public class CineAssert {

	public static void assertEquals(int expected, int actual) {
        if(expected != actual) {
        	try {
				throw new RuntimeException("Assert failed!");
			} catch (Exception e) {
				BugSenseHandler.sendException(e);
			}
        }
    }

	public static void assertEquals(boolean expected, boolean actual) {
        if(expected != actual){
        	try {
				throw new RuntimeException("Assert failed!");
			} catch (Exception e) {
				BugSenseHandler.sendException(e);
			}
        }
    }

	public static void assertTrue(boolean condition) {
        if(!condition){
        	try {
				throw new RuntimeException("Assert failed!");
			} catch (Exception e) {
				BugSenseHandler.sendException(e);
			}
        }
    }

	public static void assertEquals(Object expected, Object actual) {
		try {
	        // A null expected throws NullPointerException inside the try. That is reported the
	        // same way as a failed check, even when actual is also null.
	        if(!expected.equals(actual)){
	            throw new RuntimeException("Assert failed!");
	        }
		} catch (Exception e) {
			BugSenseHandler.sendException(e);
		}
    }
	
	public static void assertEquals(String expected, String actual) {
		try {
	        // This has the same null handling as the Object overload.
	        if(!expected.equals(actual))
	            throw new RuntimeException("Assert failed!");
		} catch (Exception e) {
			BugSenseHandler.sendException(e);
		}
    }

	public static void assertFalse(boolean condition) {
        if(condition){
        	try {
				throw new RuntimeException("Assert failed!");
			} catch (Exception e) {
				BugSenseHandler.sendException(e);
			}
        }
    }

	public static void assertNotNull(Object object) {
        if(object == null){
        	try {
				throw new RuntimeException("Assert failed!");
			} catch (Exception e) {
				BugSenseHandler.sendException(e);
			}
        }
    }
}
