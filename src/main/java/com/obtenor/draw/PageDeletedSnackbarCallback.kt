/*
 * An empty Snackbar.Callback subclass that keeps the base class's callback behavior.
 */
package com.obtenor.draw

import com.google.android.material.snackbar.Snackbar

class PageDeletedSnackbarCallback : Snackbar.Callback()
