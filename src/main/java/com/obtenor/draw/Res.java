/*
 * Declares an empty class with no members in this package.
 */
package com.obtenor.draw;

public class Res {

}
