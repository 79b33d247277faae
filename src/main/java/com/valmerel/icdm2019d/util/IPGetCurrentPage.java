package com.valmerel.icdm2019d.util;

import android.graphics.pdf.PdfRenderer;

public interface IPGetCurrentPage {
    /**
     * Callback that receives a PdfRenderer page through getCurrentPage.
     */
    void getCurrentPage(PdfRenderer.Page currentPage);
}
