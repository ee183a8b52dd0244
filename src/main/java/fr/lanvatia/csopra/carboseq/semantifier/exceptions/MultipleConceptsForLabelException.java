/*
 * Checked exception that holds nothing but the message it is given.
 */
package fr.lanvatia.csopra.carboseq.semantifier.exceptions;

public class MultipleConceptsForLabelException extends Exception{
    public MultipleConceptsForLabelException(String message) {
        super(message);
    }
}
