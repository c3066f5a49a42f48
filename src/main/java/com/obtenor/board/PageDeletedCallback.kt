/*
 * Subclass of Snackbar.b with an empty body, attached to the page-deleted snackbar in
 * PadNoteChangedListener.
 */
package com.obtenor.board

import com.google.android.material.snackbar.Snackbar

class PageDeletedCallback : Snackbar.b()
