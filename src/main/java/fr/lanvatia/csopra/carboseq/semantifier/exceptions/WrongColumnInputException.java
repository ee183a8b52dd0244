/*
 * Checked exception that carries a message and no other data.
 */
package fr.lanvatia.csopra.carboseq.semantifier.exceptions;

public class WrongColumnInputException extends Exception{
    public WrongColumnInputException(String message) {
        super(message);
    }
}
