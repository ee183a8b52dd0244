/*
 * Checked exception that carries only a message, with no cause or fields.
 */
package fr.lanvatia.csopra.carboseq.semantifier.exceptions;

public class EmptyFileException extends Exception{
    public EmptyFileException(String message) {
        super(message);
    }

}
