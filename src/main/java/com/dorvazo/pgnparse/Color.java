package com.dorvazo.pgnparse;

/**
 * Representation of the colors in Chess.
 * 
 */
public enum Color {
    
    /**
     * Declaration order gives white ordinal 0 and black ordinal 1.
     */
    white,
    black;
    
}
