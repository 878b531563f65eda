/*
 * OkHttp interceptor that prepares each outgoing request and checks each response for a single
 * RequestClient. Before sending, it replaces the headers with NetManager's set, adds an RSA
 * signature of the request JSON, and logs them. After the response arrives, it buffers the whole
 * body, substitutes "{}" for an empty one, and checks the response signature. A failed check is
 * marked with the X-Response-Sign-Valid header, which RequestClient turns into onFailure.
 */
package au.com.valbera.customer.network.base;

import android.content.Context;
import android.text.TextUtils;

import au.com.valbera.customer.manager.NetManager;
import au.com.valbera.customer.util.RSAUtil;
import au.com.valbera.customer.util.Utils;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class RespInterceptor implements Interceptor {
    private Context mContext;
    private String mRequestEntity;
    private String mTag;
    private boolean mMediaPartRequest;

    public RespInterceptor(Context context, String entity, boolean mediaPartRequest, String tag) {
        mTag = tag;
        mContext = context;
        mRequestEntity = entity;
        mMediaPartRequest = mediaPartRequest;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // header
        HashMap<String, String> headers = NetManager.getRequestHeaders(mContext, mMediaPartRequest);
        Request request = chain.request();
        // headers() replaces whatever headers Retrofit set, so X-Request-Sign has to come after
        // it; an empty entity yields an empty signature value.
        request = request.newBuilder()
                .headers(Headers.of(headers))
                .header("X-Request-Sign", signRequestBody())
                .method(request.method(), request.body())
                .build();
        mTag = request.url().toString() + "->" + mTag;
        Utils.log("Retrofit", mTag + "->create");
        printHeaders(request.headers());

        Response response = chain.proceed(request);

        // body
        byte[] bodyBytes = response.body().bytes();
        // A response body can be read only once, so it is buffered here and a new ResponseBody is
        // built from the text. The signature is checked against the raw bytes, not against the
        // "{}" substitute.
        String responseStr = new String(bodyBytes);
        if (TextUtils.isEmpty(responseStr)) {
            responseStr = "{}";
        }
        Utils.log("Retrofit", mTag + "->response=\r\n" + responseStr);

        ResponseBody body = ResponseBody.create(response.body().contentType(), responseStr);

        // verify sign; once registered (X-Device-Id comes with the server key) a response must be signed
        String responseSign = response.headers().get("X-Response-Sign");
        // Verification runs when the server sent a signature or the request carried X-Device-Id;
        // then a missing or wrong signature flags the response. Otherwise the response passes
        // through unchecked.
        if (!TextUtils.isEmpty(responseSign) || request.header("X-Device-Id") != null) {
            if (TextUtils.isEmpty(responseSign) || !RSAUtil.checkSign(mContext, bodyBytes, responseSign)) {
                response = response.newBuilder()
                        .addHeader("X-Response-Sign-Valid", "false")
                        .body(body)
                        .build();
            } else {
                response = response.newBuilder().body(body).build();
            }
        } else {
            response = response.newBuilder().body(body).build();
        }

        return response;
    }

    private void printHeaders(Headers headers) {
        String headersStr = "";
        for (String name : headers.names()) {
            headersStr += name + "|" + headers.values(name).toString() + "\n";
        }
        Utils.log(mTag + "-->request.headers=" + headersStr);
    }


    private String signRequestBody() {
        // Signs the JSON text captured at construction, so for encrypted or multipart requests the
        // signature covers the plain JSON, not the bytes actually sent.
        if (TextUtils.isEmpty(mRequestEntity)) return "";
        return RSAUtil.sign(mRequestEntity.getBytes());
    }
}
