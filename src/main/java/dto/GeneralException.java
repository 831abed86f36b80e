package dto;

public class GeneralException extends Exception {

    public GeneralException(String toString) {
        super(toString);
    }
}
