/*
 * Holds an error code string and a long rng value together. The getErrorString and setErrorString
 * pair reads and replaces the error_code field.
 */
package dto;

public class ErrorResponse {
    private String error_code;
    private long rng;

    public ErrorResponse(String error_code, long rng){
        this.error_code = error_code;
        this.rng = rng;
    }

    public String getErrorString() {
        return error_code;
    }

    public void setErrorString(String error_code) {
        this.error_code = error_code;
    }

    public long getRng() {
        return rng;
    }

    public void setRng(long rng) {
        this.rng = rng;
    }
}
