package org.zentelor.cookie;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zentelor.response.CookieSink;

/**
 * Provides rudimentary support for cookies. Doesn't support 'Path', 'Secure',
 * 'HttpOnly' or expiry string parsing.
 */
// 继承自Iterable，所以可以使用  for(String s : CookieHandler) 进行遍历
public class CookieHandler implements Iterable<String> {

    /**
     * 每一个Cookie用Name-Value进行存储
     */
    private final HashMap<String, String> cookies;

    /**
     * 待写出的 Cookie 队列
     */
    private final ArrayList<QueuedCookie> queue = new ArrayList<QueuedCookie>();

    /**
     * 此 Cookie 处理程序初始化连接上的 Cookie 标头。
     *
     * @param httpHeaders 包含从此连接读取的标头的映射。
     */
    public CookieHandler(Map<String, String> httpHeaders) {
        // The header is looked up only under the lower-case key "cookie"; without it the map is
        // created empty, never null.
        String raw = httpHeaders.get("cookie");
        // 同一个 Cookie 头中的各个 "Name=Value" 用 ";" 分隔
        if (raw != null) {
            String[] raws = raw.split(";");

            cookies = new HashMap<String, String>();  // 这个是具体的值了，map{name : value}

            for (String token : raws) {
                String trimmed = token.trim();
                // A token is kept only if it splits into exactly two parts. "a=b=c" gives three
                // parts and "a=" gives one, so both are dropped.
                String[] data = trimmed.split("=");
                if (data.length == 2) cookies.put( data[0], data[1] );
            }

        } else {
            cookies = new HashMap<String, String>();
        }

    }

    /**
     * 将队列中的 cookie 写入响应。
     *
     * @param response 接收 cookie 的对象。
     */
    public void writeTo(CookieSink response) {
        for (QueuedCookie c : queue) {
            response.add( c.getName() );
        }
    }

    /**
     * @return 所有 cookie 名称。
     */
    // 返回的是一个KeySet
    @Override
    public Iterator<String> iterator() {
        // Yields cookie names only, in HashMap order, not in header order.
        return cookies.keySet().iterator();
    }

}
