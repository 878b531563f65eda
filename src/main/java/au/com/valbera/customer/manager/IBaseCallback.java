/*
 * Callback delivering a typed result or an error code and message.
 */
package au.com.valbera.customer.manager;

public interface IBaseCallback<T> {
    void onFailure(String errorCode, String errorMessage);

    void onSuccess(T result);
}
