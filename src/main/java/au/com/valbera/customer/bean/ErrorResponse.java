/*
 * Parsed error body; status, error and message have setters so the app can fill one itself, while
 * error_code has no setter and keeps the parsed value or null.
 */
package au.com.valbera.customer.bean;

/**
 * Error body of a failed call. status and error_code are separate fields.
 */
public class ErrorResponse {
    private String status;
    private String error;
    private String message;
    private String error_code;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getError_code() {
        return error_code;
    }
}
