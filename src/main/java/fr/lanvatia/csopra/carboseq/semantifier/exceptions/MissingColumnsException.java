/*
 * Checked exception built from a message alone, with no extra state.
 */
package fr.lanvatia.csopra.carboseq.semantifier.exceptions;

public class MissingColumnsException extends Exception {
    public MissingColumnsException(String message) {
        super(message);
    }
}
