/*
 * Small working replacement for DSBridge's DWebView (wendu.dsbridge, X5 build), which no registry serves:
 * a Tencent X5 WebView (com.tencent.smtt.sdk.WebView) with a JavaScript bridge. Objects given to
 * addJavascriptObject(object, namespace) are reached from the page through one interface, "_dsbridge":
 *   window._dsbridge.call("namespace.method", JSON.stringify({data: arg, _dscbstub: "callbackName"}))
 * (namespace "" means just "method"). It calls the object's @JavascriptInterface method
 * method(Object arg, CompletionHandler handler), arg being the JSON value of "data" (a JSONObject for a
 * JS object), and returns {"code":0,"data":value} as a string.
 */
package wendu.dsbridge;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONObject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DWebView extends WebView {
    private final Map<String, Object> objects = new HashMap<String, Object>();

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
            objects.put(namespace, object);
        }
    }

    private String dispatch(String methodName, String argStr) {
        JSONObject ret = new JSONObject();
        try {
            ret.put("code", -1);
            int dot = methodName.lastIndexOf('.');
            String namespace = dot < 0 ? "" : methodName.substring(0, dot);
            String name = methodName.substring(dot + 1);
            Object target = objects.get(namespace);
            if (target == null) {
                return ret.toString();
            }
            JSONObject args = argStr == null || argStr.isEmpty() ? new JSONObject() : new JSONObject(argStr);
            Object arg = args.opt("data");
            for (Method m : target.getClass().getMethods()) {
                if (!m.getName().equals(name) || m.getAnnotation(JavascriptInterface.class) == null) {
                    continue;
                }
                Class<?>[] types = m.getParameterTypes();
                m.setAccessible(true);
                // Only two-argument methods match in this stub, while DSBridge also calls
                // one-argument synchronous methods.
                if (types.length != 2 || types[1] != CompletionHandler.class) {
                    continue;
                }
                // This handler does nothing and _dscbstub is ignored, whereas DSBridge returns
                // async results to that page callback.
                Object result = m.invoke(target, arg, new CompletionHandler<Object>() {
                });
                ret.put("code", 0);
                ret.put("data", result == null ? "" : result);
                return ret.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }
}
