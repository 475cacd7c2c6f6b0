/*
 * Checks RaldeFenError.getFullErrorMessage: code 257 maps to its own text, and an unlisted code
 * such as 12345 gets a message that contains the number.
 */
package com.raldefen.api.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RaldeFenErrorTest {

    @Test
    public void knownCodeHasItsOwnMessage() {
        assertEquals("Connection lost.", RaldeFenError.getFullErrorMessage(257));
    }

    @Test
    public void unknownCodeGetsGenericMessageWithCode() {
        assertTrue(RaldeFenError.getFullErrorMessage(12345).contains("12345"));
    }
}
