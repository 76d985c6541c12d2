// Stand-in for the PDF viewer library's obfuscated page-shown listener, written for this project:
// PDFView calls a() on the main thread after the load-complete listener, once the first page shows.
package com.github.barteksc.pdfviewer.a;

public interface d {

    void a();
}
