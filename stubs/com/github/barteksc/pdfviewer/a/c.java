// Stand-in for the PDF viewer library's obfuscated load-complete listener, written for this
// project: PDFView calls a() on the main thread once a document is loaded.
package com.github.barteksc.pdfviewer.a;

public interface c {

    void a();
}
