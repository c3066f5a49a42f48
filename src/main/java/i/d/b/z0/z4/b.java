/*
 * Declares one method, a, that maps a PdfName to a PdfObject.
 */
package i.d.b.z0.z4;

import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfObject;

public interface b {
    PdfObject a(PdfName name);
}
