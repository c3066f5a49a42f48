/*
 * Declares a boolean query b and c, which takes an int index and an Object.
 */
package i.d.b.z0.z4;

public interface c {
    boolean b();
    void c(int index,Object value );
}
