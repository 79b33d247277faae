/*
 * Callback contract for handing a rendered PdfRenderer page to a listener.
 */
package com.valmerel.encoreseoul2019d.util;

import android.graphics.pdf.PdfRenderer;

public interface IPGetCurrentPage {

    public void getCurrentPage(PdfRenderer.Page page);
}
