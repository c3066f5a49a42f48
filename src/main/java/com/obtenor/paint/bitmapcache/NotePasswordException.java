/*
 * Because it is an IOException, it passes through reading code that handles I/O failures. Catch it
 * before IOException to ask the user for a password.
 */
package com.obtenor.paint.bitmapcache;

import java.io.IOException;

/**
 * Thrown while reading a note head when the note has a password and none, or a wrong one, was
 * given.
 */
public class NotePasswordException extends IOException {

    public NotePasswordException() {
        super("note password required or wrong");
    }
}
