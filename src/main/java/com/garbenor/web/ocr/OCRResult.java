/*
 * Target type built from the OCR JSON response, declaring no fields here.
 */
package com.garbenor.web.ocr;

public class OCRResult {
}
