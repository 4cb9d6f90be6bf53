/*
 * Stand-in for the native library "stlport_shared", the C++ runtime the PDF library was linked
 * against on Android. PDFViewShowActivity loads it before com_pelviro_PDFLib; the stand-in PDF
 * library (com_pelviro_PDFLib.c) needs nothing from it, so it is empty.
 */
