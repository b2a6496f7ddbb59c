/*
 * Stand-in for the controller runtime's com.integpg.comm.UnsupportedCommOperationException.
 */
package com.integpg.comm;

public class UnsupportedCommOperationException extends Exception {
}
