/*
 * Contract for objects that restore their state from a DataReader, returning a boolean.
 */
package com.obtenor.paint.stream;

import java.io.IOException;

public interface PageStateHolder {

    public boolean readObject(DataReader reader) throws IOException;
}
