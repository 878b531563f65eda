package au.com.valbera.customer.bean;

/**
 * Reply to a file upload: the URL of the stored file.
 */
public class FileUploadResult {
    private String url;

    public String getUrl() {
        return url;
    }
}
