/*
 * Orders files by last-modified time, oldest first; a null argument throws at the !! operator.
 */
package com.obtenor.paint

import java.io.File
import java.util.Comparator

internal object LastModifiedComparator : Comparator<File> {
        override fun compare(lhs: File?, rhs: File?): Int {
            return lhs!!.lastModified().compareTo(rhs!!.lastModified())
        }
    }
