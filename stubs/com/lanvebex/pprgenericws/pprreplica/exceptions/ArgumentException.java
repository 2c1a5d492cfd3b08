/*
 * Stand-in for the replica library's ArgumentException: an argument that cannot be used.
 */
package com.lanvebex.pprgenericws.pprreplica.exceptions;

public class ArgumentException extends Exception {
    public ArgumentException(String message) {
        super(message);
    }
}
