/*
 * Checked exception built from a message string and nothing else.
 */
package fr.lanvatia.csopra.carboseq.semantifier.exceptions;

public class MultipleTypesForObservationException extends Exception{
    public MultipleTypesForObservationException(String message) {
        super(message);
    }
}
