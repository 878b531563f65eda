package au.com.valbera.customer.bean;

/**
 * Reply to a send-code step: the token of the flow, where the code went, and the links of the
 * next step.
 */
public class VerifyInfo extends LinkInfo {
    private String token;
    private String mobile;
    private String email;

    public String getToken() {
        return token;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEmail() {
        return email;
    }
}
