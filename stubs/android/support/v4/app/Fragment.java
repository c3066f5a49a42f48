/*
 * Stand-in for the old support library's android.support.v4.app.Fragment (not on Maven Central).
 * Glide 3.7.0 names it in overloads of Glide.with(...) and RequestManagerRetriever.get(...); the app
 * only calls Glide.with(Context), so the class just has to exist for the compiler and the class loader.
 */
package android.support.v4.app;

public class Fragment {
}
