/*
 * Checked exception that carries only a message, with no cause.
 */
package fr.lanvatia.csopra.carboseq.semantifier.exceptions;

public class ColumnOutOfIndexException extends Exception{
    public ColumnOutOfIndexException(String message) {
        super(message);
    }
}
