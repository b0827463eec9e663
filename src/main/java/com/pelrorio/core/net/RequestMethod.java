/*
 * The HTTP methods a loader request can use.
 */
package com.pelrorio.core.net;

public enum RequestMethod {
    GET,
    POST
}
