package com.admixer.core;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.admixer.DisplayUtil;
import com.admixer.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Method;

/**
 * 광고뷰 클래스
 */
public class APAdView extends RelativeLayout implements APSingleEventListener {
    static final int AP_CMD_SET_LISTENER = 1;		//리스너 설정
    static final int AP_CMD_SET_PARENT_RECT = 2;	//부모영역 설정
    static final int AP_CMD_SET_LOAD_AD = 3;		//광고 요청
    static final int AP_CMD_STOP = 4;				//중지
    static final int AP_CMD_GET_AD_DATA = 5;		//광고 데이터 얻기
    /**
     * Returns the elapsed time as a string, or "-1" while a request has started but not finished.
     * With start 1000 and end 1350 it returns "350".
     */
    static final int AP_CMD_GET_AD_REQUEST_TIME = 6;//광고 요청 소요시간 얻기

    APAdLoader adLoader = null;		//광고 로더
    Rect rtParent;					//부모영역
    Object listener;				//리스너
    APAdInfo adInfo;				//광고 정보

    public APAdView(Context context) {
        super(context);
        this.setBackgroundColor(Color.TRANSPARENT);	//배경색 : 투명
    }

    /**
     * 외부 명령 수행
     * @param nCmd 명령아이디
     * @param objParam1 파라메터 1
     * @param objParam2 파라메터 2
     * @return  처리결과
     */
    public Object sendCommand(int nCmd, Object objParam1, Object objParam2) {
        // Unknown command ids and commands with no result fall through and return null.
        switch(nCmd) {
            case AP_CMD_SET_LISTENER :		//리스너 설정
                setListener(objParam1);
                break;
            case AP_CMD_SET_PARENT_RECT :	//부모영역 설정
                setParentRect((Rect)objParam1);
                break;
            case AP_CMD_SET_LOAD_AD :		//광고 요청
                loadAd((JSONObject) objParam1);
                break;
            case AP_CMD_STOP :				//중지
                stop();
                break;
            case AP_CMD_GET_AD_DATA :		//광고 데이터 얻기
                if (adLoader != null)
                    return adLoader.getResultData();
                break;
            case AP_CMD_GET_AD_REQUEST_TIME : //광고 요청 소요시간 얻기
                if (adInfo != null) {
                    // A zero end time with a nonzero start time means the request is still
                    // running, so the subtraction would give a large negative value.
                    if (adInfo.adRequestStartTime > 0 && adInfo.adRequestEndTime == 0)
                        return Long.toString(-1);
                    else
                        return Long.toString(adInfo.adRequestEndTime-adInfo.adRequestStartTime);
                }
                break;
        }
        return null;
    }

    /**
     * 리스너 설정
     * @param listener 리스너
     */
    void setListener(Object listener) {
        this.listener = listener;
    }

    /**
     * 부모영역 설정
     * @param rtParent 부모영역
     */
    void setParentRect(Rect rtParent) {
        this.rtParent = rtParent;
    }

    /**
     * 광고 요청
     * @param jsonParams 요청파라메터
     */
    void loadAd(JSONObject jsonParams) {
        // This builds a fresh info object on every call, but the overload below ignores it while a
        // loader already exists.
        APAdInfo adInfo = new APAdInfo();
        adInfo.isBanner = true;//뷰의 경우 전면 요청이 아닌 배너 요청
        adInfo.adShape = "1"; //사각 배너 요청

        try {
            adInfo.appCode = jsonParams.getString("app_code");
            // image_mode is read before the optional keys. If it or app_code is missing, the
            // JSONException skips every later key, and the request still goes out with defaults.
            adInfo.imageMode = jsonParams.getInt("image_mode");

            // 캠페인 타입 얻기
            if (jsonParams.has("rtb_type"))
                adInfo.rtbType = jsonParams.getInt("rtb_type");

            // 로그 레벨 설정
            if (jsonParams.has("log_level"))
                Logger.setLogLevel(Logger.LogLevel.values()[jsonParams.getInt("log_level")]);

            // 배너 높이 설정(proportional 인 경우 proportion 값도 얻음)
            if (jsonParams.has("banner_height")){
            	adInfo.bannerHeight = jsonParams.getString("banner_height");
            	// proportion is read only when the height is "proportional". Any other height
            	// keeps the default proportion.
            	if ( adInfo.bannerHeight.equals("proportional") && jsonParams.has("proportion") ){
                    adInfo.proportion = jsonParams.getInt("proportion");
            	}
            }
        }
        catch (JSONException e) {
            // JSONObject 에서 해당 key값에 대한 내용이 없는 경우 발생함
            e.printStackTrace();
        }
        loadAd(adInfo);
    }

    /**
     * 광고 요청
     * @param adInfo 광고 요청 파라메터
     */
    void loadAd(APAdInfo adInfo) {
        // Only one request runs per view. stop() must be called first to clear adLoader before
        // another load is accepted.
        if (adLoader != null) {
            Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Already Started");
            return;
        }

        // set basic config parameter
        adInfo.isBanner = true; //뷰의 경우 전면 요청이 아닌 배너 요청
        adInfo.adShape = "1" ;  //사각 배너 요청

        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Starting");
        
        this.adInfo = adInfo;
        adLoader = new APAdLoader(getContext(), adInfo);
        adLoader.setSingleEventListener(this);
        // rtParent must be set before loading. A parent rect set after this call never reaches the
        // loader.
        adLoader.setAdRect(this.rtParent);
        adLoader.startRequest();

        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Started");
    }

    /**
     * 중지
     * 광고 로딩을 중지하고, 내부 정보를 초기화한다.
     * 상위클래스에서 해제 명령 발생되면 호출한다.
     */
    void stop() {
        if (adLoader == null)
            return;

        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Stopping");

        // 광고 로더의 모든 동작 중지
        adLoader.stopRequest();
        // Clearing the loader lets a later loadAd start again. Clearing the listener mutes any
        // event that arrives late.
        adLoader = null;
        listener = null;
        removeAllViews();

        Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Stopped");
    }

    /**
     * 이벤트 발생시킴
     * @param strMethod 이벤트명
     * @param nParam1 정수 파라메터
     * @param objParam2 객체 파라메터
     */
    void fireEvent(String strMethod, int nParam1, Object objParam2) {
        if (listener == null)
            return;

        try {
            // The listener is looked up reflectively by method name and signature, so any object
            // with a public handleAdPackBannerEvent(Object, String, Integer, Object) works.
            // nParam1 is autoboxed to Integer to match. Failures are only printed.
            Method m = listener.getClass().getMethod("handleAdPackBannerEvent", Object.class, String.class, Integer.class, Object.class);
            m.invoke(listener, this,strMethod, nParam1, objParam2);
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * <pre>
     * 	APSingleEventListener 구현
     * 	이벤트 처리
     * </pre>
     */
    @Override
    public void handleSingleEvent(int nType, int nParam1, int nParam2, Object objParam3) {
        switch (nType) {
            case APAdLoader.CID_REQUEST_AD : // 광고 로드 완료
                handleLoadCompleted(nParam1, (String)objParam3);
                break;

            case APAdLoader.CID_REQUEST_AD + 1 : // 광고 클릭시 랜딩 URL 오픈
                // The click event fires only when a browser activity was actually started.
                if (APConfig.openUrl(getContext(), (String)objParam3)) {
                    fireEvent("onClickedAd", 0, null);
                }
                break;
            default :
                break;
        }
    }

    void handleLoadCompleted(int errorCode, String errorMsg) {
        if (errorCode == APConfig.ERR_SUCCESS) {
            // 광고 로딩 성공 처리
            Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Loaded");
            
            try {
                // ext_color is read as "RRGGBB" hex, e.g. "FF8000" gives rgb(255,128,0). A missing
                // or malformed value is ignored and the background stays transparent.
                String strColor = adLoader.resultData.getString("ext_color");
                if (strColor != null && strColor.length() > 0) {
                    this.setBackgroundColor(Color.rgb(Integer.parseInt(strColor.substring(0, 2), 16)
                            , Integer.parseInt(strColor.substring(2, 4), 16)
                            , Integer.parseInt(strColor.substring(4, 6), 16)));
                }
            }
            catch (Throwable e) {}

            // 웹뷰 크기 결정
            int nWidth, nHeight;
            // Proportional height applies only to the adpacker and adspoon networks. Every other
            // SSP gets a fixed 320x50 dp box.
            if (adLoader.sspAdNet.toLowerCase().equals("adpacker") || adLoader.sspAdNet.toLowerCase().equals("adspoon")) {//애드팩커나 애드스푼 , 자사 기준 
            	
            	if ( adLoader.adInfo.bannerHeight.equals("proportional")  ){//사이즈 비율에 따른 위치 조정
	            	nWidth = adLoader.getWidth();
	                nHeight = adLoader.getHeight();
            	}
            	else{  
            		// 높이는 50dp 고정
	                nWidth = adLoader.getWidth();
	                nHeight = DisplayUtil.PixelFromDP(getContext(), 50);
            	}
            }
            else { // 그 외 SSP
            	// 항상 320*50로 사각 배너 강제
                nWidth = DisplayUtil.PixelFromDP(getContext(), 320);
                nHeight = DisplayUtil.PixelFromDP(getContext(), 50);
            }

            LayoutParams layoutWeb = new LayoutParams(nWidth, nHeight);
            // 배너 위치 정렬 모드
            switch (adInfo.imageMode) {
                case 1 :
                    layoutWeb.addRule(RelativeLayout.CENTER_IN_PARENT); // 중앙 정렬
                    break;
                case 0 :
                    layoutWeb.addRule(RelativeLayout.ALIGN_PARENT_TOP); // 상단 정렬
                    layoutWeb.addRule(RelativeLayout.CENTER_HORIZONTAL); // 좌우 중앙 정렬
                    break;
                case 2 :
                    layoutWeb.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM); // 하단 정렬
                    layoutWeb.addRule(RelativeLayout.CENTER_HORIZONTAL); // 좌우 중앙 정렬
                    break;
            }
            // The web view is added last, so it sits on top of any earlier children.
            this.addView(adLoader.getWebView(0, true), layoutWeb); // 광고 뷰를 최상단으로...

            // 광고 수신 이벤트 호출
            fireEvent("onReceivedAd", 0, null);
        }
        else {
            // 광고 로딩 실패 처리
            Logger.writeLog(Logger.LogLevel.Debug, "AdPack Banner Load Failed : errorCode - " + errorCode + ", errorMsg : " + errorMsg);
            
            // 광고 실패 이벤트 호출
            fireEvent("onFailedToReceiveAd", errorCode, errorMsg);
        }
    }
}
