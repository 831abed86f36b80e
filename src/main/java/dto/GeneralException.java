/*
 * A checked exception that carries only a text message, which it passes to Exception.
 */
package dto;

public class GeneralException extends Exception {

    public GeneralException(String message) {
        super(message);
    }
}
