// Stand-in for WebViewJavascriptBridge's web view (wendu.webviewjavascriptbridge.WVJBWebView): a
// WebView with JavaScript on and a small bridge. After each page finishes it defines
// window.WebViewJavascriptBridge.callHandler(name, data, callback) in the page; a call reaches the
// handler registered under that name on the main thread, with the data as the page sent it (an
// object arrives as JSONObject, an array as JSONArray), and the handler's answer is passed back
// to the page's callback.
package wendu.webviewjavascriptbridge;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Map;

public class WVJBWebView extends WebView {

    public interface WVJBResponseCallback<T> {
        void onResult(T result);
    }

    public interface WVJBHandler<T, R> {
        void handler(T data, WVJBResponseCallback<R> callback);
    }

    static final String BRIDGE_JS = "(function(){if(window.WebViewJavascriptBridge)return;var cbs={},n=0;"
            + "window.WebViewJavascriptBridge={callHandler:function(name,data,cb){var id='';"
            + "if(typeof data==='function'){cb=data;data=null;}"
            + "if(cb){id='cb'+(++n);cbs[id]=cb;}"
            + "WVJBInterface.call(name,JSON.stringify(data===undefined?null:data),id);},"
            + "_answer:function(id,res){var cb=cbs[id];delete cbs[id];if(cb)cb(res);}};})();";

    private final Map<String, WVJBHandler<?, ?>> handlers = new HashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WVJBWebView(Context context) {
        super(context);
        init();
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void init() {
        getSettings().setJavaScriptEnabled(true);
        addJavascriptInterface(new Bridge(), "WVJBInterface");
        setWebViewClient(new WebViewClient());
    }

    public <T, R> void registerHandler(String name, WVJBHandler<T, R> handler) {
        handlers.put(name, handler);
    }

    /** The app's client keeps its callbacks; the bridge is defined after each page finishes. */
    @Override
    public void setWebViewClient(WebViewClient client) {
        super.setWebViewClient(new BridgeClient(client));
    }

    /** Runs a call from the page: the named handler gets the data; its answer goes to callbackId. */
    @SuppressWarnings("unchecked")
    void dispatch(String name, String json, final String callbackId) {
        WVJBHandler<Object, Object> handler = (WVJBHandler<Object, Object>) handlers.get(name);
        if (handler == null) {
            return;
        }
        Object data;
        try {
            data = json == null ? null : new JSONTokener(json).nextValue();
        } catch (JSONException e) {
            data = json;
        }
        if (data == JSONObject.NULL) {
            data = null;
        }
        handler.handler(data, new WVJBResponseCallback<Object>() {
            @Override
            public void onResult(final Object result) {
                if (callbackId == null || callbackId.isEmpty()) {
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        evaluateJavascript("WebViewJavascriptBridge._answer(" + JSONObject.quote(callbackId) + ","
                                + toJs(result) + ")", null);
                    }
                });
            }
        });
    }

    private static String toJs(Object result) {
        Object wrapped = JSONObject.wrap(result);
        if (wrapped == null || wrapped == JSONObject.NULL) {
            return "null";
        }
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : wrapped.toString();
    }

    /** Called by the page's script on the bridge thread; the handler runs on the main thread. */
    private class Bridge {
        @JavascriptInterface
        public void call(final String name, final String json, final String callbackId) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    dispatch(name, json, callbackId);
                }
            });
        }
    }

    /** Passes every callback the app's clients override on to the app's client. */
    private class BridgeClient extends WebViewClient {
        private final WebViewClient client;

        BridgeClient(WebViewClient client) {
            this.client = client;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return client.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            client.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            evaluateJavascript(BRIDGE_JS, null);
            client.onPageFinished(view, url);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            client.onReceivedSslError(view, handler, error);
        }
    }
}
