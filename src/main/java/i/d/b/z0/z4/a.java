/*
 * Declares j2-keyed access to q2 values: g reads one, r stores one, v returns a HashMap.
 */
package i.d.b.z0.z4;

import i.d.b.z0.j2;
import i.d.b.z0.q2;

import java.util.HashMap;

public interface a {

    void b(j2 parent);

    q2 g(j2 name);

    i.d.b.a getId();

    void i(i.d.b.a id);
    
    boolean isInline();
    j2 q();
    void r(j2 key,q2 value);
    HashMap<j2, q2> v();
}
