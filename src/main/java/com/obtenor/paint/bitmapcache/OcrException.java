/*
 * A checked exception that carries no message and no cause.
 */
package com.obtenor.paint.bitmapcache;

public class OcrException extends Exception {

    public OcrException() {
        super();
    }

}
