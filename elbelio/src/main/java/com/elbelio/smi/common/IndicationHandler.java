/*
 * Lets a handler report, as strings, the indications it supports.
 */
package com.elbelio.smi.common;

public interface IndicationHandler {
	String[] getSupportedIndications();
}
