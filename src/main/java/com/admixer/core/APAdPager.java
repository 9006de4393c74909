/*
 * Shows an APAdLoader's WebViews as stacked pages in a FrameLayout, with one page visible at a
 * time. setAdLoader has to run after the loader has finished: it reads the impression type and
 * size, adds one page per WebView sized by getScaleRatio and tagged "page" plus its index, and
 * hides every page but the first. next() hides the current page, moves forward with wrap-around,
 * shows the new page and asks the loader for that page's HTML if it is still in Init.
 */
package com.admixer.core;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

public class APAdPager extends FrameLayout {
    int pageCount;
    int currentPage;
    APAdLoader.ImpType impType;
    APAdLoader adLoader;
    Rect displayFrame;

    int goodsWidth, goodsHeight;
    public APAdPager(Context context, Rect displayFrame){
        super(context);
        this.displayFrame = displayFrame;
    }

    /**
     * Only page 0 requests its HTML while the pages are built, matching the first page that
     * handleRequestAd already started loading.
     */
    public void setAdLoader(APAdLoader adLoader){
        this.adLoader = adLoader;
        impType = adLoader.getImpType();
        goodsWidth = adLoader.getWidth();
        goodsHeight = adLoader.getHeight();
        currentPage = 0;
        pageCount = getPageCount(impType);
        for (int i = 0; i < pageCount; i++) {
            View v = getPageView(impType, i);
            addView(v);
            if(i != 0){
                v.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Band keeps its size. FrontFull and Half fit the goods size into displayFrame, then take 85%
     * for their own popup subtype; e.g. goods 320x480 (0.667) in a 1080x1920 frame (0.5625) scales
     * by 1080/320 = 3.375, or about 2.87 as a popup.
     */
    public float getScaleRatio(APAdLoader.ImpType impType) {
        switch (impType){
            case Band:
                return 1.0f;
            case FrontFull:
                float wr = goodsWidth * 1.0f;
                float hr = goodsHeight * 1.0f;
                float adWhRatio = (wr / hr);
                float dfWhRatio = (displayFrame.width() * 1.0f/ displayFrame.height());
                float scale;
                if (adWhRatio > dfWhRatio) {
                    scale = displayFrame.width() / wr;
                } else {
                    scale = displayFrame.height() / hr;
                }
                if(impType.equals(APAdLoader.ImpType.FrontFull) && adLoader.adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Popup)){
                    scale *= 0.85;
                    return scale;
                }else if(impType.equals(APAdLoader.ImpType.Half) && adLoader.adInfo.halfAdType.equals(APAdInfo.HalfAdType.Popup)){
                    scale *= 0.85;
                    return scale;
                }

                return scale;
            case Half:
                float wr2 = goodsWidth * 1.0f;
                float hr2 = goodsHeight * 1.0f;
                float adWhRatio2 = (wr2 / hr2);
                float dfWhRatio2 = (displayFrame.width() * 1.0f / displayFrame.height());
                float scale2;
                scale2 = adWhRatio2 > dfWhRatio2 ? (displayFrame.width() * 1.0f) / wr2 : (displayFrame.height() * 1.0f) / hr2;
                if(adLoader.adInfo.halfAdType.equals(APAdInfo.HalfAdType.Popup)){
                    scale2 *= 0.85;
                    return scale2;
                }
                return scale2;
        }
        return 1.0f;
    }

    /**
     * With one WebView per page for every type, the page count equals the WebView count.
     */
    public int getPageCount(APAdLoader.ImpType impType){
        switch (impType){
            case Band:
                return adLoader.getWebViewCount();
            case FrontFull:
                return adLoader.getWebViewCount();
            case Half:
                return adLoader.getWebViewCount();
        }
        return 0;
    }

    public int getCurrentPage(){
        return currentPage;
    }

    public void next(){
        // Does nothing with fewer than two pages; from the last page it wraps to 0, e.g. with
        // three pages 2 goes to 0.
        if(!canNext()) return;
        View v = findPageView(currentPage);
        if(v == null) return;
        v.setVisibility(View.INVISIBLE);
        currentPage++;
        if(currentPage >= pageCount){
            currentPage = 0;
        }
        v = findPageView(currentPage);
        if(v == null) return;
        v.setVisibility(View.VISIBLE);

        // With pageSize 1 this loads only WebView currentPage, and any index past the WebView
        // count is skipped.
        int webViewCount = adLoader.getWebViewCount();
        int pageSize = adLoader.getPageSize();
        int startWebViewIdx = currentPage * pageSize;
        for (int i = 0; i < pageSize; i++, startWebViewIdx++) {
            if(startWebViewIdx >= webViewCount) break;
            adLoader.getWebView(startWebViewIdx, true);
        }
    }

    public boolean canPrev(){
        return currentPage > 0;
    }

    public boolean canNext(){
        return pageCount >= 2;
    }

    /**
     * Looks pages up by the tag set in getFrontFullView, so the two tag formats have to stay the
     * same.
     */
    View findPageView(int pageNo){
        return findViewWithTag("page" + pageNo);
    }

    /**
     * Every impression type gets one WebView page, at the size getScaleRatio gives it.
     */
    View getPageView(APAdLoader.ImpType impType, int pageNo) {
        int width = goodsWidth;
        int height = goodsHeight;
        float scale = getScaleRatio(impType);
        switch (impType){
            case Band:
            case FrontFull:
                return getFrontFullView((pageNo == 0), pageNo, width, height, scale);
            case Half:
                return getFrontFullView(pageNo == 0, pageNo, width, height, scale);
        }
        return null;

    }

    /**
     * The layout size is the goods size times scale, truncated to int, e.g. 320x480 at 3.375 gives
     * 1080x1620.
     */
    View getFrontFullView(boolean loadHtml, int pageNo, int width, int height, float scale){
        View cv = adLoader.getWebView(pageNo, loadHtml);
        cv.setLayoutParams(new LayoutParams((int)(width * scale), (int)(height * scale)));
        cv.setTag("page" + pageNo);
        return cv;
    }
}
