/*
 * Extends c with a boolean query a and an int-returning d.
 */
package i.d.b.z0.z4;

public interface d_2 extends c {
    boolean a();
    int d();
}
