/*
 * Stand-in for the RadaeePDF SDK's PDFVPage, a page of a PDF view.
 */
package com.radaee.view;

public class PDFVPage {
}
