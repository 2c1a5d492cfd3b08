/*
 * Stand-in for the replica library's ArgumentNullException: an argument that is null.
 */
package com.lanvebex.pprgenericws.pprreplica.exceptions;

public class ArgumentNullException extends Exception {
    public ArgumentNullException() {
        super();
    }
}
