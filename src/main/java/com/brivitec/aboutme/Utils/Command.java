/*
 * Defines one operation that yields a T and may throw IOException.
 */
package com.brivitec.aboutme.Utils;

import java.io.IOException;

public interface Command<T> {

    T execute() throws IOException;
}
