/*
 * A checked exception with no fields and only the implicit no-argument constructor.
 */
package i.d.c;

public class a extends Exception {
}
