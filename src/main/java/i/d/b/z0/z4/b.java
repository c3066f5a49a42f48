package i.d.b.z0.z4;

import i.d.b.z0.j2;
import i.d.b.z0.q2;

public interface b {
    /**
     * Same shape as g in interface a: j2 in, q2 out.
     */
    q2 a(j2 name);
}
