/*
 * Builds an ad request URL from APAdInfo and device data, sends it through a JSONCommand, and
 * turns the response's html_code_N entries into a list of APAdWebView items. startRequest has to
 * run first. onCommandCompleted then calls handleRequestAd, which creates one item per HTML entry
 * and loads only the first getPageSize() of them, while getWebView loads the others when asked.
 * Each item moves Init, Loading, Loaded, and the WebViewClient callbacks report through
 * sendSingleEvent, with isEventFired allowing at most one success or WebView-error event. A user
 * click on a link is sent as event CID_REQUEST_AD+1 with its URL, and stopRequest cancels the
 * command, blanks and drops every WebView and clears the listener.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.admixer.Command;
import com.admixer.Common;
import com.admixer.DisplayUtil;
import com.admixer.JSONCommand;
import com.admixer.Logger;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

class APAdLoader extends APSingleEventHandler implements Command.OnCommandCompletedListener {
    /**
     * Tag of the request command and event id of its result; the click event uses this value plus
     * one.
     */
    final static int CID_REQUEST_AD = 1;
    Context context;
    /**
     * Owned copy set by setAdRect; non-banners take their size from it, and handleRequestAd
     * overwrites it with the response width and height.
     */
    Rect adRect;
    APAdInfo adInfo;
    /**
     * Init: created, no HTML given yet; Loading: HTML handed to the WebView; Loaded: page finished
     * or failed.
     */
    enum WebViewStatus{
        Init,
        Loading,
        Loaded
    }

    class WebViewItem {
        APAdWebView webView;
        APAdLoader.WebViewStatus status;
    }

    String sspAdNet;
    /**
     * Blocks a second startRequest and makes stopRequest do nothing before any request has
     * started.
     */
    boolean isRequesting = false;
    JSONCommand jsonCommand = null;
    ArrayList<WebViewItem> webViewItems = new ArrayList<>();
    /**
     * Response body, set by handleRequestAd and again by getWebView; getTitle and getImpType read
     * it, so they need a completed request.
     */
    JSONObject resultData;
    String title;
    Rect displayFrame;
    /**
     * Set once the load result has been sent and never cleared, so later page finishes only send
     * beacons.
     */
    boolean isEventFired;

    public APAdLoader(Context context, APAdInfo adInfo){
        this.adInfo = adInfo;
        this.context = context;
    }

    /**
     * Copies the Rect so that the set() in handleRequestAd never changes the caller's object.
     */
    public void setAdRect(Rect adRect){
        if(adRect == null){
            this.adRect = null;
        }else {
            this.adRect = new Rect(adRect);
        }
    }

    public void setDisplayFrame(Rect frame){
        if(frame == null){
            displayFrame = null;
        }else {
            displayFrame = new Rect(frame);
        }
    }

    /**
     * Any failure, such as no response yet or a missing key, returns a fixed default title.
     */
    public String getTitle(){
        try {
            return this.resultData.getString("title");
        }catch (Throwable ignored){}
        return "오늘의 추천";
    }

    /**
     * Banner height is proportion percent of the display height, raised to at least 50dp; e.g.
     * display 2000px and proportion 8 gives (int)(2000*0.08) = 160px.
     */
    public int getHeight(){
        int resultHeight;
        if(adInfo.isBanner){
            int displayHeight = DisplayUtil.getDisplayHeight(context);
            resultHeight = (int)(displayHeight * (adInfo.proportion * 0.01));
            int minHeight = DisplayUtil.PixelFromDP(context, 50);
            if(resultHeight < minHeight){
                resultHeight = minHeight;
            }
        }else {
            // Non-banners need adRect to be set before this is called.
            resultHeight = adRect.height();
        }
        return  resultHeight;
    }

    public int getWidth(){
        if(adInfo.isBanner){
            return DisplayUtil.getDisplayWidth(context);
        }
        return adRect.width();
    }

    public void startRequest(){
        if(isRequesting == true) return;
        isRequesting = true;
        StringBuilder sb = new StringBuilder(Common.AP_AD_REQUEST_URL);
        // NCPI ads use another base URL with the same query parameters.
        if(adInfo.rtbType == APAdInfo.RTB_TYPE_NCPI) {
            sb = new StringBuilder(Common.AP_AD_NCPI_REQUEST_URL);
        }
        sb.append("?ax_key=" + adInfo.appCode);
        sb.append("&platform=" + Common.PLATFORM);
        sb.append("&sdk=" + Common.PLATFORM);
        // Shape codes "1", "2" and "3" map to banner, interstitial and half; any other value sends
        // no ad_shape.
        if(adInfo.adShape.equals("1")) {
            sb.append("&ad_shape=banner");
        }
        else if(adInfo.adShape.equals("2")) {
            sb.append("&ad_shape=interstitial");
        }
        else if(adInfo.adShape.equals("3")) {
            sb.append("&ad_shape=half");
        }
        sb.append("&device_model=" + Common.getDeviceModel());
        sb.append("&os_version=" + Common.getOSVersion());
        sb.append("&sdk_version=1.4.7");
        sb.append("&module_version=0.624");

        sb.append("&network=" + Common.getNetworkType(context));
        sb.append("&lang=" + Locale.getDefault().getLanguage());

        // Only interstitial and half shapes carry a subtype, basic or popup.
        if(adInfo.adShape.equals("2")) {
            sb.append(
                    adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Basic) ?
                            "&interstitial_ad_type=basic" :
                            "&interstitial_ad_type=popup");
        }else if(adInfo.adShape.equals("3")) {
            sb.append(adInfo.halfAdType.equals(APAdInfo.HalfAdType.Basic) ?
                    "&half_ad_type=basic" :
                    "&half_ad_type=popup");
        }

        // Size is sent only for banners that have a rect: proportional banners send their computed
        // pixel size converted to dp, and all others send 320x50.
        if(adRect != null && adInfo.isBanner){
            if(adInfo.bannerHeight.equals("proportional")){
                sb.append("&width=" + DisplayUtil.DPFromPixel(context, getWidth()));
                sb.append("&height=" + DisplayUtil.DPFromPixel(context, getHeight()));
            }else {
                sb.append("&width=320");
                sb.append("&height=50");
            }
        }

        // The advertising id is added when one is available; udid_use separately sends 0 when ad
        // tracking is limited and 1 otherwise.
        String adId = Common.getAndroidAdId(context);
        if(adId != null){
            sb.append("&udid=" + adId);
        }

        if(Common.getAdIdLimited()){
            sb.append("&udid_use=0");
        }else {
            sb.append("&udid_use=1");
        }

        sb.append("&carrier=" + Common.getCarrier(context));
        sb.append("&pack_name=" + Common.getPackageName(context));
        // The tag lets onCommandCompleted recognize this command, and the start time is recorded
        // just before execute so the end time taken on completion brackets the request.
        jsonCommand = new JSONCommand(context, sb.toString());
        jsonCommand.setOnCommandResult(this);
        jsonCommand.setTag(CID_REQUEST_AD);
        adInfo.setAdRequestStartTime();
        jsonCommand.execute();
    }

    /**
     * Builds a sample response in the shape handleRequestAd parses, with imp_type values that
     * getImpType accepts and a single html_code_1 page. A JSONException is only printed, so the
     * returned object can be partial.
     */
    String getTestResult(){
        JSONObject jo = new JSONObject();
        try {
            jo.put("error_code", 0);
            jo.put("error_msg", "OK");

            JSONObject jsonBody = new JSONObject();
            jsonBody.put("app_key", "YOUR_APP_KEY");

            if(adInfo.adShape.equals("1")) {
                jsonBody.put("ads_type", "banner");
            }
            else if(adInfo.adShape.equals("2")) {
                jsonBody.put("ads_type", "interstitial");
            }
            else if(adInfo.adShape.equals("3")) {
                jsonBody.put("ads_type", "half");
            }
            jsonBody.put("ads_id", 1234);
            jsonBody.put("imp_id", "1234");

            jsonBody.put("ssp_adnet", "axxx");
            jsonBody.put("width", 300);
            jsonBody.put("height", 250);

            switch (Integer.parseInt(adInfo.adShape)) {
                case 1:
                    jsonBody.put("imp_type", "band");
                    break;
                case 2:
                    jsonBody.put("imp_type", "frontfull");
                    break;
                case 3:
                    jsonBody.put("imp_type", "half");
                    break;
            }
            JSONObject htmlObject = new JSONObject();
            htmlObject.put("html_code_1", "<div style='width:100%;height:100px;background-color:white;'><a href='tscheme://thost?t=t'>딥링크 테스트</a></div>");

            jsonBody.put("html", htmlObject);
            jo.put("body", jsonBody);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        return jo.toString();
    }

    public void stopRequest(){
        // Returns early unless a request was started, so calling it twice does nothing the second
        // time.
        if(isRequesting == false) return;
        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Stop Request");
        isRequesting = false;
        if(jsonCommand != null){
            jsonCommand.cancel();
            jsonCommand = null;
        }

        // Each item is taken out of the list, then its WebView is blanked and stopped and loses
        // the loader's client, so that WebView can no longer reach these callbacks.
        while (webViewItems.size() > 0) {
            WebViewItem wi = webViewItems.get(0);
            webViewItems.remove(0);
            wi.webView.loadUrl("about:blank");
            wi.webView.stopLoading();
            wi.webView.setWebViewClient(null);
            wi.webView = null;
        }
        Logger.writeLog(Logger.LogLevel.Debug, "Request Stopped");
        singleEventListener = null;
    }

    public JSONObject getResultData(){
        return resultData;
    }

    enum ImpType {
        Band,
        FrontFull,
        Half
    }

    /**
     * Matches imp_type without regard to case; an unknown value or a missing imp_type gives
     * FrontFull.
     */
    @SuppressLint("DefaultLocale")
    public ImpType getImpType() {
        try {
            String impType = resultData.getString("imp_type").toLowerCase();
            if("band".equals(impType)) {
                return ImpType.Band;
            }else if("frontfull".equals(impType)) {
                return ImpType.FrontFull;
            }else if("half".equals(impType)){
                return ImpType.Half;
            }
        }catch (JSONException e){
            e.printStackTrace();
        }
        return ImpType.FrontFull;
    }

    /**
     * With loadHtml set, an item still in Init gets html_code_(index+1) loaded, so index 0 reads
     * html_code_1; items already Loading or Loaded come back unchanged. A failure is printed and
     * the WebView is returned without HTML.
     */
    public WebView getWebView(int index, boolean loadHtml) {
        WebViewItem wi = webViewItems.get(index);

        if(loadHtml && wi.status == APAdLoader.WebViewStatus.Init){
            int pageNo = index + 1;
            resultData = jsonCommand.getBody();
            try {
                loadHtmlWithWebView(wi, resultData.getJSONObject("html").getString("html_code_" + pageNo));
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return wi.webView;
    }

    public int getWebViewCount(){
        return webViewItems.size();
    }

    @Override
    public void onCommandCompleted(Command c) {
        if(c.getTag() == CID_REQUEST_AD){
            adInfo.setAdRequestEndTime();
            handleRequestAd();
        }
    }

    /**
     * Every known impression type has one WebView per page, so pages and WebViews map one to one.
     */
    public int getPageSize(){
        switch (getImpType()) {
            case Band:
                return 1;
            case FrontFull:
                return 1;
            case Half:
                return 1;
        }
        return 0;
    }

    void handleRequestAd(){
        int errorCode = jsonCommand.getErrorCode();
        if(errorCode == APConfig.ERR_SUCCESS){
            // The page loop below ends on an exception; when that leaves no WebView at all (a
            // missing field, no html_code_1, a banner without adRect), a failure is sent.
            resultData = jsonCommand.getBody();
            try {
                sspAdNet = resultData.getString("ssp_adnet");
                int width, height;
                width = resultData.getInt("width");
                height = resultData.getInt("height");
                // A zero or negative width or height leaves adRect as setAdRect set it.
                if(width > 0 && height > 0) {
                    // adRect must be non-null here or the catch below reports the failure.
                    adRect.set(0, 0, width, height);
                }
                JSONObject htmlObject = resultData.getJSONObject("html");
                // Items past loopCount stay in Init until getWebView loads them; e.g. with
                // html_code_1 to html_code_3 and loopCount 1, three items are made and one starts
                // loading.
                int loopCount = getPageSize();
                // Runs until the next html_code_N is missing and getString throws
                for (int i = 0; ; i++) {
                    String html = htmlObject.getString("html_code_" + (i + 1));
                    Logger.writeLog(Logger.LogLevel.Debug, "Html" + (i + 1) + " : "  + html);
                    WebViewItem wi = createWebViewItem();
                    if(i < loopCount) {
                        Logger.writeLog(Logger.LogLevel.Debug, "Initial HTML Loading");
                        loadHtmlWithWebView(wi, html);
                    }
                }
            } catch (Throwable e) {
                // Once at least one WebView exists, the exception only ends the loop, and the
                // result comes later from the WebView callbacks.
                if(webViewItems.isEmpty()) sendSingleEvent(CID_REQUEST_AD, APConfig.ERR_PACKET_ERROR, 0, "Invalid Protocol");
            }
        }else {
            // Server or transport errors pass on the command's own code and message.
            sendSingleEvent(CID_REQUEST_AD, errorCode, 0, jsonCommand.getErrorMsg());
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    WebViewItem createWebViewItem(){
        WebViewItem wi = new WebViewItem();

        webViewItems.add(wi);
        wi.status = WebViewStatus.Init;
        wi.webView = new APAdWebView(this.context);
        wi.webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebViewItem wi = findWebViewItem(view);
                // The first finish or error marks the item Loaded, and any later callbacks for it
                // are ignored.
                if(wi.status == WebViewStatus.Loaded) return;
                wi.status = WebViewStatus.Loaded;
                wi.webView.initOnTouchListener();
                // Until the result is sent, every finish checks whether any item is still Loading;
                // after that, a finished non-banner page calls the beacon script instead.
                if(!isEventFired) {
                    checkAllLoaded();
                }else{
                    if(!adInfo.isBanner) {
                        sendBeacon(view);
                    }
                }

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                WebViewItem wi = findWebViewItem(view);
                if(wi.status == WebViewStatus.Loaded) return;
                wi.status = WebViewStatus.Loaded;
                // An error before any result is sent once as a WebView error; after the result, it
                // only marks the item Loaded.
                if(!isEventFired) {
                    isEventFired = true;
                    sendSingleEvent(CID_REQUEST_AD, APConfig.ERR_WEBVIEW_ERROR, 0, "WebView Error");
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                APAdWebView wv = (APAdWebView) view;
                if(wv.wasClicked()){
                    sendSingleEvent(CID_REQUEST_AD+1, 0, 0, url);
                    wv.resetUserClick();
                    return true;
                }

                return false;
            }
        });

        return wi;
    }

    /**
     * Runs a page function through the javascript: scheme, so the loaded HTML must define
     * Nas.setSendBeacon.
     */
    void sendBeacon(WebView wv){
        wv.loadUrl("javascript:Nas.setSendBeacon()");
    }

    void loadHtmlWithWebView(WebViewItem item, String html){
        Logger.writeLog(Logger.LogLevel.Debug, html);
        // For non-banners, a script setting Device.width and Device.height is put before the HTML.
        // It holds the scaled ad size in dp, e.g. a 300x250 ad scaled by 2 gives 600x500px before
        // conversion, so displayFrame must be set.
        if(!adInfo.isBanner) {
            int width = adRect.width();
            int height = adRect.height();
            float scale = getScaleRatio(width, height);
            html = "<script type=\"text/javascript\">Device = {}; Device.width = " + DisplayUtil.DPFromPixel(context, (int) (width * scale)) + ";Device.height = " + DisplayUtil.DPFromPixel(context, (int) (height * scale)) + ";" + "</script>" + html;
        }
        // Set to Loading before the load begins, so checkAllLoaded waits for this page.
        item.status = WebViewStatus.Loading;
        item.webView.loadDataWithBaseURL("http://localhost", html, "text/html", "utf-8", null);
    }

    WebViewItem findWebViewItem(WebView webView){
        WebViewItem wi;
        for (int i = 0; i < webViewItems.size(); i++) {
            wi = webViewItems.get(i);
            if(wi.webView == webView){
                return wi;
            }
        }
        return null;
    }

    /**
     * Items still in Init count as done, so only pages whose load has started hold back success;
     * e.g. item 0 Loaded with items 1 and 2 in Init fires at once.
     */
    void checkAllLoaded(){
        int i, count = webViewItems.size();
        for (i = 0; i < count; i++) {
            WebViewItem wi = webViewItems.get(i);
            if(wi.status == WebViewStatus.Loading) return;
        }
        isEventFired = true;
        sendSingleEvent(CID_REQUEST_AD, APConfig.ERR_SUCCESS);
    }

    /**
     * Fits the ad into displayFrame at its own aspect ratio: an ad wider than the frame scales to
     * the frame width, any other to its height. E.g. 300x250 (1.2) in 1080x1920 (0.5625) gives
     * 1080/300 = 3.6, then 85% when either popup subtype is set.
     */
    public float getScaleRatio(int w, int h) {
        float wr = w * 1.0f;
        float hr = h * 1.0f;
        float adWhRatio = (wr / hr);
        float dfWhRatio = (displayFrame.width() * 1.0f/ displayFrame.height());
        float scale;
        if(adWhRatio > dfWhRatio) {
            scale = displayFrame.width() / wr;
        }else {
            scale = displayFrame.height() / hr;
        }

        if(adInfo.interstitialAdType.equals(APAdInfo.InterstitialAdType.Popup) || adInfo.halfAdType.equals(APAdInfo.HalfAdType.Popup)){
            scale *= 0.85;
        }

        return scale;
    }

    public class VideoManager {
        @JavascriptInterface
        public void onReady() {
        }
        public void onPlay() {
        }
        public void onPause() {
        }
        public void onReach() {
        }
        public void onMute() {
        }
        public void onClose(String oper) {
        }
        public void onEnd() {
        }
    }
}
