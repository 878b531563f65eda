/*
 * Builds and sends one HTTP request through Retrofit and reports the outcome to three abstract
 * hooks that a subclass fills in: call() supplies the Retrofit Call, and onSuccess or onFailure
 * receives the result. Each constructor stores the arguments (a JSONObject, a raw JSON string, or
 * JSON plus files) and then builds its own Retrofit and OkHttp client. The arguments must be
 * stored before that step, because the interceptor takes its copy of them at that point. Inside
 * call() a subclass typically uses create() for a service interface and getRequestBody() for the
 * body; make() then enqueues it. Response headers can update the shared NetManager token, and a
 * failed signature check becomes an onFailure.
 */
package au.com.valbera.customer.network.base;

import android.content.Context;
import android.text.TextUtils;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.bean.ErrorResponse;
import au.com.valbera.customer.event.BaseEvent;
import au.com.valbera.customer.event.EventType;
import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.util.AESUtils;
import au.com.valbera.customer.util.MyHttpsTrustManager;
import au.com.valbera.customer.util.Utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.CertificatePinner;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public abstract class RequestClient<M> {
    /**
     * The valbera.server system property overrides the base URL; when it is not set, the default
     * here is used.
     */
    public static final String API_BASE_URL = System.getProperty("valbera.server", "https://customer.payments.example");
    private static final String TAG = "Retrofit";
    private Retrofit mRetrofit;
    private Context mContext;
    private JSONObject mJsonArgs;
    private List<File> mFiles;
    /**
     * Set to this instance's hash code in createRetrofit and passed to the interceptor, so log
     * lines from one request share a label.
     */
    private String mTag = "";
    /**
     * Only the String constructor fills this, and mJsonArgs then stays null; getRequestBody and
     * getOkHttpClient fall back to this text whenever mJsonArgs is null.
     */
    private String mJsonArgsString;

    public RequestClient(Context context) {
        mContext = context;
        mJsonArgs = new JSONObject();
        mRetrofit = createRetrofit(context);
    }

    public RequestClient(Context context, JSONObject jsonArgs) {
        mContext = context;
        mJsonArgs = jsonArgs;
        mRetrofit = createRetrofit(context);
    }

    public RequestClient(Context context, JSONObject jsonArgs, List<File> files) {
        mContext = context;
        mJsonArgs = jsonArgs;
        // mFiles is assigned before createRetrofit so that the interceptor is told this is a
        // multipart request.
        mFiles = files;
        mRetrofit = createRetrofit(context);
    }

    public RequestClient(Context context, String jsonArgs) {
        mContext = context;
        mJsonArgsString = jsonArgs;
        mRetrofit = createRetrofit(context);
    }

    public abstract Call call();

    public abstract void onSuccess(M data);

    public abstract void onFailure(String status, String error);

    /**
     * Files take priority: when any are present the body is multipart and the encrypt flag has no
     * effect. Otherwise the JSON text is sent as-is under CONTENT_TYPE or, when encrypt is true,
     * AES-encrypted under CONTENT_TYPE_TEXT.
     */
    public RequestBody getRequestBody(boolean encrypt) {
        if (mFiles != null && !mFiles.isEmpty()) {
            return getFileBody();
        }
        String jsonArgs = mJsonArgs != null ? mJsonArgs.toString() : mJsonArgsString;
        Utils.log(TAG, "RequestBody.raw=" + jsonArgs);
        if (encrypt) {
            String encryptStr = AESUtils.encrypt(jsonArgs);
            return RequestBody.create(MediaType.parse(NetManager.CONTENT_TYPE_TEXT), encryptStr);
        } else {
            return RequestBody.create(MediaType.parse(NetManager.CONTENT_TYPE), jsonArgs);
        }
    }

    /**
     * Each top-level key becomes a text part holding its value's toString, so a nested object is
     * sent as JSON text, and a key whose lookup throws is logged and skipped. Every file is then
     * added under the same part name "file" with type image/jpg, whatever its real format.
     */
    private RequestBody getFileBody() {
        MultipartBody.Builder requestBuilder = new MultipartBody.Builder().setType(MediaType.parse(NetManager.MEDIA_PART_TYPE));
        if (mJsonArgs != null) {
            Iterator<String> keys = mJsonArgs.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    requestBuilder.addFormDataPart(key, mJsonArgs.get(key).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        for (int i = 0; i < mFiles.size(); i++) {
            File file = mFiles.get(i);
            Utils.log(TAG, "RequestBody.raw=" + file.getAbsolutePath() + ",format=image/jpg");
            requestBuilder.addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));
        }

        return requestBuilder.build();
    }

    public RequestBody getRequestBody() {
        return getRequestBody(false);
    }

    public <T> T create(Class<T> clazz) {
        return mRetrofit.create(clazz);
    }

    /**
     * The request is enqueued rather than run on the calling thread, so the hooks are called later
     * from Retrofit's callback.
     */
    public void make() {
        execute();
    }

    private void execute() {
        Callback<M> callback = new Callback<M>() {
            @Override
            public void onResponse(Call<M> call, Response<M> response) {
                try {
                    // Success needs a 2xx code and a non-null body. A 2xx with no body falls to
                    // the else branch, where errorBody is null for a successful response, so it
                    // ends as the "No available data" failure.
                    if (response != null && response.body() != null && response.isSuccessful()) {
                        printHeaders(response.headers());
                        // A non-empty X-Token replaces the shared NetManager.X_TOKEN for later
                        // requests; an absent or empty header keeps the old token.
                        String token = response.headers().get("X-Token");
                        if(!TextUtils.isEmpty(token)){
                            NetManager.X_TOKEN = token;
                        }
                        // RespInterceptor sets this to false when a required signature is missing
                        // or does not verify, and in that case the body is never delivered to
                        // onSuccess.
                        String sign = response.headers().get("X-Response-Sign-Valid");
                        if ("false".equalsIgnoreCase(sign)) {
                            RequestClient.this.onFailure(NetManager.STATUS_UNKNOWN, "No available data,signature error");
                        } else {
                            onSuccess(response.body());
                        }

                    } else {
                        if (response.errorBody() != null) {
                            // onFailure receives error_code, while status decides whether the
                            // token-failure event is posted, and that event is posted after the
                            // hook has run.
                            ErrorResponse errorResponse = parseErrorResponse(response.errorBody().string());
                            RequestClient.this.onFailure(errorResponse.getError_code(), errorResponse.getMessage());
                            if (NetManager.STATUS_TOKEN_FAIL.equals(errorResponse.getStatus())) {
                                EventBus.getDefault().post(new BaseEvent(EventType.WHAT_USER_TOKEN_FAIL));
                            }
                        } else {
                            RequestClient.this.onFailure(NetManager.STATUS_UNKNOWN, "No available data");
                        }
                    }
                } catch (IOException e) {
                    // Reading the error body with string() can throw; that is reported with
                    // STATUS_UNKNOWN and the exception message.
                    e.printStackTrace();
                    RequestClient.this.onFailure(NetManager.STATUS_UNKNOWN, e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<M> call, Throwable throwable) {
                Utils.log(TAG, "Response.onFailure=" + throwable.getMessage() + ",throwable=" + throwable);
                // A DNS lookup failure and a socket timeout are both reported as STATUS_TIMEOUT;
                // every other transport error is reported as STATUS_UNKNOWN.
                if (throwable instanceof UnknownHostException) {
                    RequestClient.this.onFailure(NetManager.STATUS_TIMEOUT, throwable.getMessage());
                } else if (throwable instanceof SocketTimeoutException) {
                    RequestClient.this.onFailure(NetManager.STATUS_TIMEOUT, throwable.getMessage());
                } else {
                    RequestClient.this.onFailure(NetManager.STATUS_UNKNOWN, throwable.getMessage());
                }
            }
        };
        call().enqueue(callback);
    }

    /**
     * Never returns null. Malformed JSON throws into the catch, and an empty body makes Gson
     * return null; both cases yield a placeholder with STATUS_UNKNOWN and "Data format error" as
     * both error and message.
     */
    private ErrorResponse parseErrorResponse(String errorBody) {
        ErrorResponse errorResponse;

        try {
            Gson gson = new GsonBuilder().create();
            errorResponse = gson.fromJson(errorBody, ErrorResponse.class);
            if (errorResponse == null) {
                errorResponse = new ErrorResponse();
                errorResponse.setStatus(NetManager.STATUS_UNKNOWN);
                errorResponse.setError("Data format error");
                errorResponse.setMessage(errorResponse.getError());
            }
        } catch (Exception e) {
            e.printStackTrace();
            errorResponse = new ErrorResponse();
            errorResponse.setStatus(NetManager.STATUS_UNKNOWN);
            errorResponse.setError("Data format error");
            errorResponse.setMessage(errorResponse.getError());
        }

        return errorResponse;
    }

    /**
     * mTag is set first so that getOkHttpClient passes the final tag to the interceptor. Converter
     * order matters because Retrofit asks each factory in turn and uses the first one that accepts
     * the type.
     */
    private Retrofit createRetrofit(Context context) {
        mTag = "" + hashCode();
        return new Retrofit.Builder().baseUrl(API_BASE_URL)
                .addConverterFactory(StringConverterFactory.create())// need add first
                .addConverterFactory(GsonConverterFactory.create())

                .client(getOkHttpClient(context)).build();
    }

    /**
     * Both timeouts are 20 seconds, and hitting one surfaces as SocketTimeoutException, which is
     * reported as STATUS_TIMEOUT. The interceptor gets the JSON text as it is now, so a later
     * change to mJsonArgs alters the body but not its X-Request-Sign.
     */
    private OkHttpClient getOkHttpClient(Context context) {
        OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
        httpClient.readTimeout(20, TimeUnit.SECONDS);
        httpClient.connectTimeout(20, TimeUnit.SECONDS);

        String jsonArgs = mJsonArgs != null ? mJsonArgs.toString() : mJsonArgsString; // 请求的数据
        boolean hasFiles = mFiles != null && !mFiles.isEmpty(); // 是否有文件
        httpClient.addInterceptor(new RespInterceptor(context, jsonArgs, hasFiles, mTag));
        return pinCertificate(httpClient);
    }

    /**
     * Trusts the certificate bundled as Const.CERT_FILE through MyHttpsTrustManager, and falls
     * back to the platform defaults when no trust object is returned.
     */
    private OkHttpClient trustBundledCertificate(OkHttpClient.Builder httpClient) {
        MyHttpsTrustManager.SSLTrust trust = MyHttpsTrustManager.getSSLTrust(mContext, Const.CERT_FILE);
        return trust == null ? httpClient.build() : httpClient.sslSocketFactory(trust.getSSLContext().getSocketFactory(), trust.getTrustManager()).build();
    }

    /**
     * Pins every host matching the wildcard pattern to a single SHA-256 key hash. A server chain
     * without that key fails the connection, and the failure reaches the callback as
     * STATUS_UNKNOWN.
     */
    private OkHttpClient pinCertificate(OkHttpClient.Builder httpClient) {
        CertificatePinner certificatePinner = new CertificatePinner.Builder()
                .add("*.payments.example", "sha256/kXLfCuJXeJjUrTWWyLdbrRw6Gw93QyHB6w1O0yPMey8=")
                .build();
        httpClient.certificatePinner(certificatePinner);
        return httpClient.build();
    }

    /**
     * Logs each header name with all its values, one header per line, under this request's tag.
     */
    private void printHeaders(Headers headers) {
        String headersStr = "";
        for (String name : headers.names()) {
            headersStr += name + "|" + headers.values(name).toString() + "\n";
        }
        Utils.log(mTag + "-->response.headers=" + headersStr);
    }
}
