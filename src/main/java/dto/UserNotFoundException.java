/*
 * A checked exception with no fields or message of its own, identified only by its type.
 */
package dto;

public class UserNotFoundException extends Exception {

}
