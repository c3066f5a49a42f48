/*
 * Stand-in for the old support library's android.support.v4.app.FragmentManager (not on Maven
 * Central), named in Glide 3.7.0's RequestManagerRetriever fields and signatures.
 */
package android.support.v4.app;

public abstract class FragmentManager {
}
