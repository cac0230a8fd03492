/*
 * Serializable holder of two public strings, label and value; the fixed serialVersionUID keeps
 * stored copies readable.
 */
package com.dorvinex.analysis;

import java.io.Serializable;

/**
 * An opening as EcoDatabase keeps it in res/raw/eco: its ECO code and its name.
 */
public class AnalysisResult implements Serializable {

    private static final long serialVersionUID = 1L;

    public String label;
    public String value;
}
