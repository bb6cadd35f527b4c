package com.dorvazo.pgnparse;

/**
 * The base exception of PGN Parser.
 * 
 */
public class PGNParseException extends Exception {

    /**
     * A fixed serial version keeps serialized instances compatible across recompiles. Since the
     * exception is checked, callers must catch or declare it.
     */
    private static final long serialVersionUID = -2253519940443925317L;

    /**
     * Basic constructor.
     */
    public PGNParseException() {
        super();        
    }

    /**
     * Basic constructor.
     */
    public PGNParseException(String message) {
        super(message);        
    }

    /**
     * Basic constructor.
     */
    public PGNParseException(Throwable cause) {
        super(cause);        
    }

    /**
     * Basic constructor.
     */
    public PGNParseException(String message, Throwable cause) {
        super(message, cause);        
    }

}
