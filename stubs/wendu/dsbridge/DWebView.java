/*
 * Small working replacement for DSBridge's DWebView (wendu.dsbridge, X5 build), which no registry serves:
 * a Tencent X5 WebView (com.tencent.smtt.sdk.WebView) with a JavaScript bridge. Objects given to
 * addJavascriptObject(object, namespace) are reached from the page through one interface, "_dsbridge":
 *   window._dsbridge.call("namespace.method", JSON.stringify({data: arg, _dscbstub: "callbackName"}))
 * (namespace "" means just "method"). It calls the object's @JavascriptInterface method
 * method(Object arg, CompletionHandler handler) or method(Object arg); arg is the JSON value of "data"
 * (a JSONObject for a JS object). A synchronous call returns {"code":0,"data":value} as a string; a
 * value given to the handler is passed to window[callbackName](value) in the page.
 */
package wendu.dsbridge;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {
    private final Map<String, Object> javaScriptNamespaceInterfaces = new HashMap<String, Object>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public DWebView(Context context) {
        super(context);
        init();
    }

    public DWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        getSettings().setJavaScriptEnabled(true);
        super.addJavascriptInterface(new Bridge(), "_dsbridge");
    }

    public class Bridge {
        @JavascriptInterface
        public String call(String methodName, String argStr) {
            return dispatch(methodName, argStr);
        }
    }

    public void addJavascriptObject(Object object, String namespace) {
        if (namespace == null) {
            namespace = "";
        }
        if (object != null) {
            javaScriptNamespaceInterfaces.put(namespace, object);
        }
    }

    private String dispatch(String methodName, String argStr) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("code", -1);
            int dot = methodName.lastIndexOf('.');
            String namespace = dot < 0 ? "" : methodName.substring(0, dot);
            String name = methodName.substring(dot + 1);
            Object target = javaScriptNamespaceInterfaces.get(namespace);
            if (target == null) {
                return ret.toString();
            }
            JSONObject args = argStr == null || argStr.isEmpty() ? new JSONObject() : new JSONObject(argStr);
            Object arg = args.opt("data");
            final String callback = args.optString("_dscbstub", null);
            for (Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(name) || m.getAnnotation(JavascriptInterface.class) == null) {
                    continue;
                }
                Class<?>[] types = m.getParameterTypes();
                m.setAccessible(true);
                Object result;
                if (types.length == 2 && types[1] == CompletionHandler.class) {
                    result = m.invoke(target, arg, new JsCallback(callback));
                } else if (types.length == 1) {
                    result = m.invoke(target, arg);
                } else {
                    continue;
                }
                ret.put("code", 0);
                ret.put("data", result == null ? "" : result);
                return ret.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }

    private class JsCallback implements CompletionHandler<Object> {
        private final String callback;

        JsCallback(String callback) {
            this.callback = callback;
        }

        @Override
        public void complete(Object retValue) {
            send(retValue, true);
        }

        @Override
        public void complete() {
            send(null, true);
        }

        @Override
        public void setProgressData(Object value) {
            send(value, false);
        }

        private void send(Object value, boolean done) {
            if (callback == null) {
                return;
            }
            final String script = "window[" + JSONObject.quote(callback) + "]&&window[" + JSONObject.quote(callback) + "]("
                    + (value == null ? "" : JSONObject.quote(String.valueOf(value))) + ");"
                    + (done ? "delete window[" + JSONObject.quote(callback) + "];" : "");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    loadUrl("javascript:" + script);
                }
            });
        }
    }
}
