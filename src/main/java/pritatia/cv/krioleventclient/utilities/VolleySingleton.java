package pritatia.cv.krioleventclient.utilities;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * One RequestQueue for the whole app. When the system property "vibra.server" is set (e.g.
 * "http://127.0.0.1:43210/"), every request goes to that base URL instead of the scheme, host and
 * port the request names; the path and query stay.
 */
public class VolleySingleton {
    private static VolleySingleton mInstance;
    private RequestQueue mRequestQueue;

    private VolleySingleton(Context context) {
        HurlStack stack = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                return urlDoServidor(originalUrl);
            }
        });
        mRequestQueue = Volley.newRequestQueue(context.getApplicationContext(), stack);
    }

    public static synchronized VolleySingleton getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new VolleySingleton(context);
        }
        return mInstance;
    }

    public RequestQueue getRequestQueue() {
        return mRequestQueue;
    }

    public <T> void addToRequestQueue(Request<T> request) {
        mRequestQueue.add(request);
    }

    /** The URL to call for url: unchanged, or on the "vibra.server" base URL when that is set (Glide's pictures too, see VibraGlideModule). */
    public static String urlDoServidor(String url) {
        String server = System.getProperty("vibra.server");
        if (server == null || server.isEmpty()) {
            return url;
        }
        return mudarServidor(url, server);
    }

    private static String mudarServidor(String url, String server) {
        int inicioHost = url.indexOf("://");
        if (inicioHost < 0) {
            return url;
        }
        inicioHost += 3;
        int fimHost = url.length();
        for (char c : new char[]{'/', '?', '#'}) {
            int i = url.indexOf(c, inicioHost);
            if (i >= 0 && i < fimHost) {
                fimHost = i;
            }
        }
        String base = server.endsWith("/") ? server.substring(0, server.length() - 1) : server;
        String resto = url.substring(fimHost);
        if (!resto.startsWith("/")) {
            resto = "/" + resto;
        }
        return base + resto;
    }
}
