package com.admixer.core;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

/** Test access to an APAdHalf's page WebViews and to views inside a dialog. */
public class Pages {
    public static WebView page(APAdHalf h, int i) {
        APAdLoader l = h.adLoader;
        // Null until the loader exists and holds more than i WebViews, so callers can poll it.
        return l == null || l.getWebViewCount() <= i ? null : l.webViewItems.get(i).webView;
    }

    /** Plays page 1's onPageFinished once the loader has its WebViews. */
    public static boolean finish(APAdHalf h) {
        WebView w = page(h, 0);
        if (w != null) w.getWebViewClient().onPageFinished(w, "http://localhost");
        return w != null;
    }

    /**
     * Depth-first in child order, with v itself first when it matches.
     */
    public static <T extends View> List<T> views(View v, Class<T> c) {
        List<T> out = new ArrayList<>();
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(views(((ViewGroup) v).getChildAt(i), c));
        return out;
    }
}
