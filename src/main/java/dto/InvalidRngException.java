/*
 * A checked exception that records a sent and a received long number and builds its message from
 * them.
 */
package dto;

public class InvalidRngException extends Exception {

    long sentNumber;
    long receivedNumber;

    public InvalidRngException(long sentNumber, long receivedNumber) {
        this.sentNumber = sentNumber;
        this.receivedNumber = receivedNumber;
    }

    /**
     * Built on each call, received first: sent 7 and received 5 give
     * "InvalidRngException(received: 5, sent: 7)".
     */
    @Override
    public String getMessage() {
        return "InvalidRngException(received: " + receivedNumber + ", sent: " + sentNumber + ")";
    }
}
