/*
 * Implements h_2 by appending the name to a fixed path, opening it through m_2.a, parsing it with
 * l_2.f and wrapping the result in g4, then n0.
 */
package i.d.b.z0.y4.b;

import i.d.b.x0.l_2;
import i.d.b.x0.m_2;
import i.d.b.z0.g4;
import i.d.b.z0.n0;

import java.io.IOException;
import java.io.InputStream;

public class j_2 implements h_2 {
    @Override
    public n0 a(String name) throws IOException {

        String resource = "com/itextpdf/text/pdf/fonts/cmaps/" + name;
        InputStream inputStream = m_2.a(resource);
        // A missing resource becomes an IOException rather than a null result.
        if (inputStream == null) {
            throw new IOException(i.d.b.v0.a.b("the.cmap.1.was.not.found", resource));
        }

        return new n0(new g4(new l_2().f(inputStream)));
    }
}
