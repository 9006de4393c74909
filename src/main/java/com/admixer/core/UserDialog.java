/*
 * Queues and shows popup dialogs set up by server config over an Activity, building each dialog's
 * views in code on a 720x1280 reference grid scaled to the screen. One shared instance is set up
 * by startUserDialog and fed JSON by pushServerConfigData, which queues dialogs marked "start";
 * checkIssuePage queues dialogs tied to a named page, and stopUserDialog tears everything down.
 * Each candidate must pass orientation, version, daily-block and show-count filters in addDialog
 * before it enters waitingDialogs. popupNext shows one dialog at a time, and onDismiss moves on to
 * the next. Lifecycle events reach the listener object through a handleDialogEvent method found by
 * reflection.
 */
package com.admixer.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.Shape;
import android.net.Uri;
import android.os.Build;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.admixer.AppUtil;
import com.admixer.DLTime;
import com.admixer.DisplayUtil;
import com.admixer.Logger;
import com.admixer.Logger.LogLevel;
import com.admixer.PrefUtil;
import com.admixer.core.LangResManager.MsgId;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the dismiss, cancel, click and check-change listener for every view it builds, so all
 * callbacks go through the shared state fields below.
 */
public class UserDialog implements DialogInterface.OnDismissListener,View.OnClickListener, CompoundButton.OnCheckedChangeListener, DialogInterface.OnCancelListener {

    /**
     * Event ids passed to the listener: STARTED once per initialisation when the first usable
     * config arrives, WILL_SHOW and SHOW around each show, WILL_CLOSE before closeDialog
     * dismisses, CLOSE after dismissal, and NO_DIALOG when the parsed config holds no dialogs.
     */
    final static int EVT_ID_STARTED = 1;
    final static int EVT_ID_WILL_SHOW = 2;
    final static int EVT_ID_SHOW = 3;
    final static int EVT_ID_WILL_CLOSE = 4;
    final static int EVT_ID_CLOSE = 5;
    final static int EVT_ID_NO_DIALOG = 6;
    
    /**
     * View ids read by onClick. The corner close button and the cancel button both take ID_CLOSE,
     * so either one closes the dialog in the same way.
     */
    final static int ID_CLOSE = 1;
    final static int ID_ACTION = 2;
    
    /**
     * Draws the close button as a rounded square inset by CLOSE_BUTTON_PADDING scaled units,
     * crossed by two rounded bars. The inverse flag swaps the square and cross colours and is used
     * for the pressed state.
     */
    @SuppressLint("NewApi")
    class CloseShape extends Shape {

        int shapeColor;
        int crossColor;
        float widthRatio;
        float heightRatio;
        
        boolean inverse;
        
        RectF myRect = new RectF(0,0,0,0);
        RectF lineRect = new RectF(0,0,0,0);
        
        public CloseShape(int color,float width_ratio,float height_ratio,boolean inverse) {
            shapeColor = color;
            widthRatio = width_ratio;
            heightRatio = height_ratio;
            this.inverse = inverse;
            // The cross contrasts with the fill: it is black when DisplayUtil reports a fill
            // brightness above 0.8, and white otherwise.
            boolean light = DisplayUtil.getColorBrightness(color) > 0.8;
            crossColor = light ? Color.BLACK : Color.WHITE;
        }
        
        @Override
        public void draw(Canvas canvas, Paint paint) {

            paint.setColor(inverse ? crossColor : shapeColor);
            
            // Right and bottom subtract the inset twice so the box stays centred. Example at width
            // ratio 1.5 on a 100 px wide button: left is 22.5 and right is 22.5 + 100 - 45 = 77.5,
            // giving a 55 px square.
            myRect.left = CLOSE_BUTTON_PADDING*widthRatio;
            myRect.top = CLOSE_BUTTON_PADDING*heightRatio;  
            myRect.right = myRect.left + getWidth() - myRect.left*2;
            myRect.bottom = myRect.top + getHeight() - myRect.top*2;
            
            canvas.drawRoundRect(myRect, 8*widthRatio, 8*heightRatio, paint);
            
            float lineWidth = 3 *widthRatio;
            // Each bar stops offset short of both ends: 7/37 of 55 px is about 10.4 px. With
            // lineWidth 4.5, a bar is 9 px thick, since lineWidth extends above and below the
            // centre line.
            float offset = myRect.width()*7f/37f;
            
            lineRect.set(myRect.left+offset, myRect.top + myRect.height()/2 - lineWidth, 
                    myRect.right - offset, myRect.top + myRect.height()/2 + lineWidth);
            
            // Rotating about the shape centre by 45 and then by -90 draws the same horizontal bar
            // along both diagonals, which forms the cross.
            canvas.rotate(45, getWidth()/2, getHeight()/2);
            paint.setColor(inverse ? shapeColor : crossColor);
            canvas.drawRoundRect(lineRect, lineWidth, lineWidth, paint);
   
            canvas.rotate(-90, getWidth()/2, getHeight()/2);
            paint.setColor(inverse ? shapeColor : crossColor);
            canvas.drawRoundRect(lineRect, lineWidth, lineWidth, paint);
            
        }
    }
    
    /**
     * Inset of the close shape in reference units, multiplied by the width and height ratios when
     * drawn.
     */
    static final int CLOSE_BUTTON_PADDING = 15;
    /**
     * Upper bound on the shown dialog plus queued dialogs; addDialog drops further candidates.
     */
    static final int MAX_SERIAL_DIALOG_COUNT = 3;
    

    /**
     * Created lazily by getInstance and reused across init and stop cycles; every static entry
     * point goes through it.
     */
    static UserDialog instance;
    
    Activity mainActivity;
    String axKey;
    boolean initialized;
    Object dialogListener;
    /**
     * Value of last_app_version from the config, or 0 when it is absent. Update dialogs are queued
     * only when the installed version code is below it.
     */
    int lastAppVersion;
    /**
     * Requested orientation saved before a dialog forces portrait; it is restored on dismissal or
     * stop.
     */
    int lastOrientation;
    
    /**
     * True only after a config was received and its dialogs array parsed; checkPoint ignores pages
     * until then.
     */
    boolean configReady;
    /**
     * Parsed dialogs sorted by ascending priority. The whole list is replaced on each config push.
     */
    ArrayList<DialogInfo> dialogList;
    /**
     * First-in, first-out list of dialogs that passed addDialog's filters; popupNext always takes
     * index 0.
     */
    ArrayList<DialogInfo> waitingDialogs;
    /**
     * The one dialog on screen. popupNext shows nothing while currentDialog is non-null.
     */
    DialogInfo currentDialogInfo;
    Dialog currentDialog;
    /**
     * Mirrors the "not today" checkbox of the dialog on screen. popupNext resets it for each new
     * dialog, and onDismiss writes a block stamp when it is set.
     */
    boolean todayBlockCheck;
    /**
     * Makes sure STARTED and the start dialogs fire only once per initialisation, even if config
     * is pushed again.
     */
    boolean startDialogChecked;
    /**
     * Cached reflective handle to the listener's handleDialogEvent, looked up on the first
     * fireEvent.
     */
    Method eventFireMethod;
    
    
    /**
     * Binds the activity, key and listener. No dialog can appear until config is pushed.
     */
    public static void startUserDialog(Activity activity,String ax_key,Object listener) {
        UserDialog.getInstance().initUserDialog(activity,ax_key,listener);
    }

    public static void stopUserDialog() {
        UserDialog.getInstance().stop();
        
    }
    
    /**
     * Queues dialogs whose issuePoint is "page" and whose issuePage equals pageName. Has no effect
     * before config arrives.
     */
    public static void checkIssuePage(Activity activity,String pageName) {
        UserDialog.getInstance().checkPoint(activity,pageName);
    }
    
    /**
     * The first push that parses successfully also queues the "start" dialogs.
     */
    public static void  pushServerConfigData(JSONObject configData) {
        UserDialog.getInstance().updateServerConfigData(configData);
    }

    static UserDialog getInstance() {
        if(instance == null) {
            instance = new UserDialog();
        }
        return instance;
    }
    
    /**
     * A second call while initialised only logs a warning, so the first activity and listener stay
     * in place until stop. The activity stored here supplies preferences, version lookups and
     * orientation control for all later dialogs.
     */
    void initUserDialog(Activity activity,String ax_key,Object listener) {

        if(this.initialized) {
            Logger.writeLog(Logger.LogLevel.Warn, "User Dialog Already Initialized");
            return;
        }
        this.mainActivity = activity;
        this.axKey = ax_key;
        this.initialized = true;
        this.configReady = false;
        this.startDialogChecked = false;
        this.currentDialogInfo = null;
        this.waitingDialogs = new ArrayList<DialogInfo>();
        this.dialogListener = listener;
        this.lastAppVersion = 0;
    }
    
    /**
     * Entries that throw JSONException, or whose init returns false, are skipped. The rest keep
     * their array order among equal priorities, because Collections.sort is stable.
     */
    void updateDialogInfo(JSONArray json_dialogs) {
        ArrayList<DialogInfo> newList = new ArrayList<DialogInfo>();
        
        int count = json_dialogs.length();
        
        for(int i=0;i<count;i++) {
            try {
                JSONObject dialogJson = json_dialogs.getJSONObject(i);
                DialogInfo info = new DialogInfo();
                
                if(info.init(mainActivity.getApplicationContext(),dialogJson)) {
                    newList.add(info);
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        // Sorts by ascending priority: a dialog with priority 1 comes before one with priority 5,
        // so lower values are queued first when several match the same point.
        Collections.sort(newList,new Comparator<DialogInfo>() {
            @Override
            public int compare(DialogInfo lhs, DialogInfo rhs) {

                if(lhs.priority < rhs.priority) {
                    return -1;
                } else if(lhs.priority > rhs.priority) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });

        this.dialogList = newList;
    }
    
    /**
     * Does nothing unless initialised. Clearing initialized first makes onDismiss return early, so
     * dismissing a dialog here neither advances the queue nor fires CLOSE.
     */
    void stop() {
        if(this.initialized == false) {
            return;
        }
        
        this.initialized = false;

        if(currentDialog != null) {
            currentDialog.dismiss();
            currentDialog = null;
            // Must run before mainActivity is set to null below.
            mainActivity.setRequestedOrientation(lastOrientation);
        }
        
        
        this.mainActivity = null;
        this.axKey = null;
        this.dialogList = null;
        this.configReady = false;
        this.startDialogChecked = false;
        this.currentDialogInfo = null;
        this.waitingDialogs = null;
        this.eventFireMethod = null;
    }
    
    /**
     * Returns, in priority order, every parsed dialog whose issuePoint equals the given name, or
     * an empty array when no config has been parsed.
     */
    DialogInfo[] findDialog(String pageName) {
        
        if(dialogList == null) {
            return new DialogInfo[0];
        }
        
        ArrayList<DialogInfo> foundList = new ArrayList<DialogInfo>();
        int count = dialogList.size();
        
        for(int i=0;i<count;i++) {
            DialogInfo info = dialogList.get(i);
            
            if(info.issuePoint.equals(pageName)) {
                foundList.add(info);
            }
        }
        
        return foundList.toArray(new DialogInfo[0]);
    }
    
    /**
     * Filters a candidate, then queues it and tries to show it. The candidate is dropped if the
     * parent is landscape, if it is an Update dialog and the installed version is not below
     * last_app_version, or if the shown plus waiting count already reaches
     * MAX_SERIAL_DIALOG_COUNT. It is also dropped if a same-day block stamp exists, if the version
     * code falls outside a positive start or end bound, or if a positive show limit has been
     * reached.
     */
    void addDialog(Activity parent,DialogInfo info) {
        boolean isLandscape = parent.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        
        if(isLandscape) {
            return;
        }
        
        if(info.dialogType == DialogType.Update) {
            int appVersion = AppUtil.getAppVersionCode(mainActivity);
            
            // Example: with last_app_version 12, an installed version of 12 or higher skips the
            // update dialog, while version 11 lets it proceed.
            if(appVersion >= lastAppVersion) {
                return;
            }
        }
        
        // With two dialogs waiting and one on screen, waitingCount is 3 and the candidate is
        // ignored.
        int waitingCount = waitingDialogs.size();
        if(currentDialogInfo != null) {
            waitingCount += 1;
        }
        
        if(waitingCount >= MAX_SERIAL_DIALOG_COUNT) {
            Logger.writeLog(LogLevel.Debug,info.getBaseKey()+" ignored (Max concurrent dialog count)");
            return;
        }
        
        // Per-dialog preference keys come from getBaseKey: ":D" holds the day-block stamp and ":P"
        // the number of times shown.
        String todayBlockKey = info.getBaseKey() + ":D";
        
        String todayStr = PrefUtil.getStrValue(mainActivity, todayBlockKey, null);
        
        if(todayStr != null) {
            DLTime today = new DLTime();
            // Only the first eight characters of the stored and current DLTime strings are
            // compared, so the block lapses once those differ.
            String todayDayStr = today.toString().substring(0,8);
            todayStr = todayStr.substring(0, 8);
            
            if(todayStr.equals(todayDayStr)) {
                Logger.writeLog(LogLevel.Debug,info.getBaseKey()+" blocked");
                return;
            }
        }
        
        int devAppVersion = AppUtil.getAppVersionCode(mainActivity);
        
        // A bound of zero or less means no limit on that side.
        if(info.startAppVersion > 0) {
            if(devAppVersion < info.startAppVersion) {
                Logger.writeLog(LogLevel.Debug, "Too low version");
                return;
            }
        }
        
        if(info.endAppVersion > 0) {
            if(devAppVersion > info.endAppVersion) {
                Logger.writeLog(LogLevel.Debug, "Too Hight version");
                return;
            }
        }
        
        // Compared against the ":P" counter that popupNext increments on each show; a count of 0
        // means unlimited.
        if(info.count > 0) {
            String popupCountKey = info.getBaseKey() + ":P";
            int popupCount = PrefUtil.getIntValue(mainActivity, popupCountKey, 0);
            
            if(popupCount >= info.count) {
                Logger.writeLog(LogLevel.Debug, "Popup Count Limit : "+popupCount);
                return;
            }
        }
        
        // The parent is kept on the info until popupNext takes it.
        info.parentActivity = parent;
        waitingDialogs.add(info);
        popupNext();
    }
    
    /**
     * Shows the head of the queue if nothing is on screen. A head whose parent is gone or not
     * shown is discarded, and the method recurses to the next one. Otherwise it builds the view
     * tree, locks the main activity to portrait, shows the dialog, increments the ":P" counter and
     * fires WILL_SHOW then SHOW.
     */
    void popupNext() {
        if(currentDialog != null) {
            return;
        }
        
        if(waitingDialogs.size() == 0) {
            return;
        }
        
        DialogInfo info = waitingDialogs.get(0);
        currentDialogInfo = info;
        waitingDialogs.remove(0);
        
        Activity parent = info.parentActivity;
        // Cleared once taken, so the queued info no longer references the activity.
        info.parentActivity = null;
        
        // The checks run in order, so each getter is only called when the previous result was
        // non-null.
        boolean isVisible = true;
        
        if(parent == null) {
            isVisible = false;
        } else if(parent.getWindow() == null) {
            isVisible = false;
        } else if(parent.getWindow().getDecorView() == null) {
            isVisible = false;
        } else if(!parent.getWindow().getDecorView().isShown()) {
            isVisible = false;
        } 
        
        
        if(!isVisible) {
            currentDialogInfo = null;
            popupNext();
            return;
        }
        
        this.todayBlockCheck = false;
        
       
        // The dialog belongs to the parent activity, while its views are built with the
        // application context.
        currentDialog = new Dialog(parent,android.R.style.Theme_Translucent_NoTitleBar);
       
        Context context = mainActivity.getApplicationContext();
        RelativeLayout view = new RelativeLayout(context);
  
        // Black at alpha 128 dims the activity behind the dialog.
        view.setBackgroundColor(Color.argb(128, 0x0, 0x0, 0x0));
        this.addContentView(context, view, info);
 
        if(Build.VERSION.SDK_INT > 7) {
            currentDialog.setContentView(view,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        } else {
            currentDialog.setContentView(view,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        }
        
        // onDismiss records the block, restores orientation and advances the queue. onCancel goes
        // through closeDialog so WILL_CLOSE still fires.
        currentDialog.setOnDismissListener(this);
        currentDialog.setOnCancelListener(this);
        
        fireEvent(EVT_ID_WILL_SHOW,getIssuePageName(currentDialogInfo));
        
        // The main activity's orientation is saved and forced here, not the parent's; onDismiss
        // and stop restore it on the same activity.
        lastOrientation = mainActivity.getRequestedOrientation();
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        currentDialog.show();
        
        // Incremented on every show; addDialog compares this counter with info.count.
        String popupCountKey = info.getBaseKey() + ":P";
        int popupCount = PrefUtil.getIntValue(mainActivity, popupCountKey, 0);
        popupCount += 1;
        PrefUtil.setIntValue(mainActivity, popupCountKey, popupCount);
        
        fireEvent(EVT_ID_SHOW,getIssuePageName(currentDialogInfo));
    }
    
    /**
     * Event payload: "start" for start dialogs, otherwise issuePage, and the string "null" when no
     * dialog is current.
     */
    String getIssuePageName(DialogInfo currentInfo) {
        if(currentInfo == null) {
            return "null";
        } else if(currentInfo.issuePoint.equals("start")) {
            return "start";
        } 
        
        return currentInfo.issuePage;
    }
    
    /**
     * Builds a button whose background is a two-stop vertical gradient between shades that
     * DisplayUtil derives with factors 1.06 and 0.88; the pressed state reverses the gradient. The
     * border is black, or a shade derived with factor 0.67. Stroke, radius and text size scale
     * with the ratios, and the text is black on fills brighter than 0.5, otherwise white.
     */
    @SuppressLint("NewApi")
    Button createColorButton(Context ctx,float width_ratio,float height_ratio,String title,int color,boolean blackLine) {
        int lightColor = DisplayUtil.setColorBrightness(color, 1.06f);
        int darkColor = DisplayUtil.setColorBrightness(color, 0.88f);
        int lineColor = blackLine ? Color.BLACK : DisplayUtil.setColorBrightness(color, 0.67f);
        
        GradientDrawable buttonBackground = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {lightColor,darkColor}); 
        buttonBackground.setStroke((int)(2*width_ratio), lineColor);
        buttonBackground.setCornerRadius(4*width_ratio);
        
        GradientDrawable buttonBackgroundEvent = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {darkColor,lightColor}); 
        buttonBackgroundEvent.setStroke((int)(2*width_ratio), lineColor);
        buttonBackgroundEvent.setCornerRadius(4*width_ratio);
        
        StateListDrawable stateForButton = new StateListDrawable();
        // The pressed entry is added before the wildcard because StateListDrawable uses the first
        // matching state set; otherwise the wildcard would match every state.
        stateForButton.addState(new int[] {android.R.attr.state_pressed }, buttonBackgroundEvent);
        stateForButton.addState(StateSet.WILD_CARD, buttonBackground);
        
      
        Button button = new Button(ctx);
        button.setText(title);
        
        float titleBright = DisplayUtil.getColorBrightness(color);
        if(titleBright > 0.5f) {
            button.setTextColor(Color.BLACK);
        } else{
            button.setTextColor(Color.WHITE);
        }
        
        button.setPadding(0, 0, 0, 0);
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX,25*height_ratio);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        
        // setBackground exists from API 16 on; older versions use setBackgroundDrawable.
        if(Build.VERSION.SDK_INT > 15) {
            button.setBackground(stateForButton);
        } else {
            button.setBackgroundDrawable(stateForButton);
        }
        
        return button;
    }
    
    /**
     * Opens the logo asset from the host's own assets when the host package name equals the
     * library package, otherwise through a package context for that package. The bitmap is sized
     * by the ratios and placed at (498, 789) reference units.
     */
    ImageView createLogoImageView(Context ctx,float width_ratio,float height_ratio) {
        InputStream is =null;
        if(mainActivity.getPackageName().equals("com.admixer.core")) {
            try {
                is = ctx.getAssets().open("admixer_logo.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                Context pkgContext = ctx.createPackageContext("com.admixer.core", 0);
                is = pkgContext.getAssets().open("admixer_logo.png");
            } catch (Exception e) {
                
            }
        }

        Bitmap bitmap;
        
        try {
            bitmap = BitmapFactory.decodeStream(is);
        } finally {
            try {
                // The close sits in finally so the stream is released even if decoding throws.
                is.close();
            } catch (IOException e) {
            }
        }
        
        int w = (int)(bitmap.getWidth()*width_ratio);
        int h = (int)(bitmap.getHeight()*height_ratio);
        
        RelativeLayout.LayoutParams logoLayout = new RelativeLayout.LayoutParams(w,h);
        logoLayout.setMargins((int)(498*width_ratio),(int)(789*height_ratio), 0, 0);
        
        ImageView logoImgView = new ImageView(ctx);
        logoImgView.setImageBitmap(bitmap);
        logoImgView.setLayoutParams(logoLayout);
        return logoImgView;
    }
    
    /**
     * The close button is 67x67 reference units at (620, 177), straddling the top-right corner of
     * the frame, which starts at (60, 205) and ends at x 661. At ratio 1.5 it is 100 px square at
     * (930, 265).
     */
    @SuppressLint("NewApi")
    Button createCloseButton(Context ctx,float width_ratio,float height_ratio,int color) {
        CloseShape pressedShape = new CloseShape(color,width_ratio,height_ratio,true);
        CloseShape normalShape = new CloseShape(color, width_ratio, height_ratio, false);
        
        StateListDrawable stateForButton = new StateListDrawable();
        stateForButton.addState(new int[] {android.R.attr.state_pressed }, new ShapeDrawable(pressedShape));
        stateForButton.addState(StateSet.WILD_CARD,new ShapeDrawable(normalShape));
        
        Button closeButton = new Button(ctx);
        
        if(Build.VERSION.SDK_INT > 15) {
            closeButton.setBackground(stateForButton);
        } else {
            closeButton.setBackgroundDrawable(stateForButton);
        }
        
        RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams((int)(67*width_ratio),(int)(67*height_ratio));
        btnLayout.setMargins((int)(620*width_ratio),(int)(177*height_ratio), 0, 0);
        closeButton.setLayoutParams(btnLayout);
        

        return closeButton;
    }
    
    /**
     * White rounded panel with a border in the dialog colour, 601x632 reference units at (60,
     * 205), with stroke 3 and corner radius 10 units scaled by width.
     */
    @SuppressLint("NewApi")
    RelativeLayout createDialogFrame(Context ctx,int color,float width_ratio,float height_ratio) {
        GradientDrawable backGround = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] {Color.WHITE,Color.WHITE}); 
        backGround.setStroke((int)(3*width_ratio), color);
        backGround.setCornerRadius(10*width_ratio);
        
        RelativeLayout frameLayout = new RelativeLayout(ctx);
        
        if(Build.VERSION.SDK_INT > 15) {
            frameLayout.setBackground(backGround);
        } else {
            frameLayout.setBackgroundDrawable(backGround);
        }
        
        RelativeLayout.LayoutParams btnLayout = new RelativeLayout.LayoutParams((int)(601*width_ratio),(int)(632*height_ratio));
        btnLayout.setMargins((int)(60*width_ratio),(int)(205*height_ratio), 0, 0);
        frameLayout.setLayoutParams(btnLayout);
        
        return frameLayout;
    }
    
    
    
    
    /**
     * Fills rootView with absolutely positioned children. Each x is multiplied by displayWidth/720
     * and each y by displayHeight/1280, so on a 1080x1920 screen both ratios are 1.5. The order of
     * addView calls sets stacking: the frame first, then the close button and content above it.
     * Vertically: title at 228, separator lines at 276, content from 296 to 786, buttons at 847,
     * and the "not today" row at 925.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void addContentView(Context context,RelativeLayout rootView,DialogInfo info) {
    

        int dw = DisplayUtil.getDisplayWidth(context);
        int dh = DisplayUtil.getDisplayHeight(context);
        
        float width_ratio = dw / 720f;
        float height_ratio = dh / 1280f;
          
        RelativeLayout dialogFrame = createDialogFrame(context,info.color,width_ratio,height_ratio);
        rootView.addView(dialogFrame);
        
        Button closeButton = createCloseButton(context, width_ratio, height_ratio,info.color);
        closeButton.setId(ID_CLOSE);
        closeButton.setOnClickListener(this);
        rootView.addView(closeButton);
        
        String closeLabel = LangResManager.getMessage(getCloseMsgId(info.dialogType));
        int cancelColor = Color.rgb(162, 162,162);
        // The cancel button always uses a fixed grey with a black border; the action button below
        // uses the dialog colour and a derived border.
        Button cancelButton = createColorButton(context,width_ratio,height_ratio,closeLabel,cancelColor,true);
        RelativeLayout.LayoutParams cancelBtnLayout = new RelativeLayout.LayoutParams((int)(295*width_ratio),(int)(58*height_ratio));
        
        // Notice dialogs have a single centred button: 212 + 295 + 212 = 719 of 720. Other types
        // place cancel at 60 and action at 365, leaving a 10-unit gap and 60-unit outer margins
        // (365 + 295 = 660).
        if(info.dialogType == DialogType.Notice) {
            cancelBtnLayout.setMargins((int)(212*width_ratio),(int)(847*height_ratio), 0, 0);
        } else {
            cancelBtnLayout.setMargins((int)(60*width_ratio),(int)(847*height_ratio), 0, 0);
        }
        cancelButton.setLayoutParams(cancelBtnLayout);
        cancelButton.setId(ID_CLOSE);
        cancelButton.setOnClickListener(this);
        rootView.addView(cancelButton);
        
        if(info.dialogType != DialogType.Notice) {
            String actionLabel = getActionName(info);
            int actionColor = info.color;
            Button actionButton = createColorButton(context,width_ratio,height_ratio,actionLabel,actionColor,false);
            RelativeLayout.LayoutParams actionBtnLayout = new RelativeLayout.LayoutParams((int)(295*width_ratio),(int)(58*height_ratio));
            actionBtnLayout.setMargins((int)(365*width_ratio),(int)(847*height_ratio), 0, 0);
            actionButton.setLayoutParams(actionBtnLayout);
            actionButton.setId(ID_ACTION);
            actionButton.setOnClickListener(this);
            rootView.addView(actionButton);
        }
        
        // The title, separator lines and content box are all 542 wide and start at x 93, inside
        // the frame's span from 60 to 661.
        TextView titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 27*height_ratio);
        titleView.setTextColor(Color.BLACK);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setText(info.title);
        RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams((int)(542*width_ratio),LayoutParams.WRAP_CONTENT);
        titleLayout.setMargins((int)(93*width_ratio),(int)(228*height_ratio), 0, 0);
        rootView.addView(titleView,titleLayout);
        
        int headerTopLinePos = (int)(276*height_ratio);
        // Adding 0.5 before truncating rounds to the nearest pixel; at ratio 1.5 the line is 2 px.
        // The lighter second line sits directly below the first.
        int topLineHeight = (int) (1*height_ratio+0.5f);
        
        View topLine = new View(context);
        topLine.setBackgroundColor(Color.rgb(161, 161, 161));
        RelativeLayout.LayoutParams topLineLayout = new RelativeLayout.LayoutParams((int)(542*width_ratio),topLineHeight);
        topLineLayout.setMargins((int)(93*width_ratio),headerTopLinePos, 0, 0);
        rootView.addView(topLine,topLineLayout);

        View bottomLine = new View(context);
        bottomLine.setBackgroundColor(Color.rgb(216, 216, 216));
        RelativeLayout.LayoutParams bottomLineLayout = new RelativeLayout.LayoutParams((int)(542*width_ratio),topLineHeight);
        bottomLineLayout.setMargins((int)(93*width_ratio),headerTopLinePos+topLineHeight, 0, 0);
        rootView.addView(bottomLine,bottomLineLayout);
        
        // HTML content goes into a transparent WebView with JavaScript and DOM storage on and zoom
        // off. Plain text goes into a scrolling TextView in the same 542x490 box.
        if(info.contentFormat == ContentFormat.Html) {
            WebView webContent = new WebView(context);
            
            webContent.getSettings().setJavaScriptEnabled(true);
            webContent.getSettings().setLoadWithOverviewMode(true);
            webContent.getSettings().setUseWideViewPort(false);
            webContent.getSettings().setDomStorageEnabled(true);

            webContent.setVerticalScrollBarEnabled(true);
            webContent.setHorizontalScrollBarEnabled(false);
            
            webContent.getSettings().setBuiltInZoomControls(false);
            webContent.getSettings().setSupportZoom(false);
            webContent.getSettings().setPluginState(PluginState.ON);
            
            webContent.setBackgroundColor(0x0);
            
            RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams((int)(542*width_ratio),(int)(490*height_ratio));
            contentLayout.setMargins((int)(93*width_ratio),(int)(296*height_ratio), 0, 0);
            rootView.addView(webContent,contentLayout);
            
            boolean catchHtml = info.content.contains("<html") || info.content.contains("<HTML");
            
            if(!catchHtml) {
                StringBuilder contentHtml = new StringBuilder();
                contentHtml.append("<!DOCTYPE html>");
                contentHtml.append("<html><head><meta name=\"HandheldFriendly\" content=\"true\"/>");
                contentHtml.append("<meta name=\"viewport\" content=\"width=device-width, height=device-height, user-scalable=no\"/>");
                contentHtml.append("<style type=\"text/css\"> body { margin-left: 0px; margin-top: 0px; margin-right: 0px; margin-bottom: 0px; } </style>");
                contentHtml.append("</head>");
                contentHtml.append("<body>");
                
                contentHtml.append("<div style=\"font-size:10pt;color:#3d3d3d\">");
                contentHtml.append(info.content);
                contentHtml.append("</div>");
                
                contentHtml.append("</body></html>");
                webContent.loadDataWithBaseURL("http://localhost", contentHtml.toString(), "text/html", "utf-8", null);
            } else {
                webContent.loadDataWithBaseURL("http://localhost", info.content, "text/html", "utf-8", null);
            }
            
        } else {
            ScrollView textScroll = new ScrollView(context);
            
            RelativeLayout.LayoutParams contentLayout = new RelativeLayout.LayoutParams((int)(542*width_ratio),(int)(490*height_ratio));
            contentLayout.setMargins((int)(93*width_ratio),(int)(296*height_ratio), 0, 0);
            rootView.addView(textScroll,contentLayout);
            
            TextView textContent = new TextView(context);
            textContent.setTextSize(TypedValue.COMPLEX_UNIT_PX,25*height_ratio);
     
            textContent.setTextColor(Color.rgb(61, 61, 61));
            
            textContent.setText(info.content);
            LayoutParams scrollLayout = (Build.VERSION.SDK_INT > 7) ? new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT) :
                new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            textScroll.addView(textContent,scrollLayout);
        }
        
        // The "not today" label and checkbox share one horizontal row, centred across the width at
        // y 925. Checking the box sets todayBlockCheck through onCheckedChanged.
        LinearLayout.LayoutParams checkBoxLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        checkBoxLayout.gravity = Gravity.CENTER_VERTICAL;
        
        TextView notTodayLbl = new TextView(context);
        notTodayLbl.setText(LangResManager.getMessage(LangResManager.MsgId.NotToday));
        
        notTodayLbl.setTextColor(Color.WHITE);
        notTodayLbl.setTextSize(TypedValue.COMPLEX_UNIT_PX,22*height_ratio);
        notTodayLbl.setLayoutParams(checkBoxLayout);
        
        final CheckBox box = new CheckBox(context);
        box.setChecked(false);
        box.setOnCheckedChangeListener(this);
        notTodayLbl.setLayoutParams(checkBoxLayout);
        
        RelativeLayout.LayoutParams notTodayLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        notTodayLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        notTodayLayout.setMargins(0, (int)(925*height_ratio), 0, 0);
        
        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setLayoutParams(notTodayLayout);
        
        contentLayout.addView(notTodayLbl);
        contentLayout.addView(box);
        rootView.addView(contentLayout);
    }
    
    /**
     * Action button label per type. Notice dialogs get no action button, so they never need a
     * label here; unknown types get an empty string.
     */
    String getActionName(DialogInfo info) {
        
        switch(info.dialogType) {
        
        case Update:
            return LangResManager.getMessage(LangResManager.MsgId.Update);
        case Download:
            return LangResManager.getMessage(LangResManager.MsgId.Download);            
        case WebLanding:
            return LangResManager.getMessage(LangResManager.MsgId.Open);
        case Review:
            return LangResManager.getMessage(LangResManager.MsgId.Review);
        default:
            return "";
        }
    }
    
    /**
     * Does nothing before config is ready. Walks every dialog in priority order and passes each
     * page match to addDialog, which may still drop it.
     */
    void checkPoint(Activity activity,String pageName) {
        if(this.configReady == false) {
            return;
        }
        int count = this.dialogList.size();
        
        for(int i=0;i<count;i++) {
            DialogInfo info = dialogList.get(i);
            
            if(info.issuePoint.equals("page") && pageName.equals(info.issuePage)) {
                addDialog(activity,info);
            }
        }
    }
    
    /**
     * Ignored unless initialised. A null config leaves configReady false, because both lookups
     * below throw and are caught. lastAppVersion falls back to 0 when the key is missing. If
     * "dialogs" is missing or not an array, configReady is cleared and nothing else happens; start
     * handling runs only on the first push that parses.
     */
    void updateServerConfigData(JSONObject config) {
        if(this.initialized == false) {
            return;
        }
        
        this.configReady = config != null;
        
        try {
            this.lastAppVersion = config.getInt("last_app_version");
        } catch(Throwable t) {
            this.lastAppVersion = 0;
        } 
        
        try {
            JSONArray jDialogs = config.getJSONArray("dialogs");
            updateDialogInfo(jDialogs);
        } catch (Throwable e) {
            e.printStackTrace();
            this.configReady = false;
            return;
        }
        
        if(this.configReady == false || startDialogChecked) {
            return;
        }

        startDialogChecked = true;
        // STARTED fires before NO_DIALOG and before any start dialog is queued, so the listener
        // sees it first.
        fireEvent(EVT_ID_STARTED,null);
        
        
        if(dialogList.size() == 0) {
            fireEvent(EVT_ID_NO_DIALOG,null);
        }
        
        // Start dialogs are queued in priority order; addDialog caps them at
        // MAX_SERIAL_DIALOG_COUNT and shows the first at once.
        DialogInfo[] startList = findDialog("start");
        int count = startList.length;
        
        for(int i=0;i<count;i++) {
            DialogInfo info = startList[i];
            addDialog(this.mainActivity, info);
        }
    }

    /**
     * Runs after any dismissal while initialised. If the box was checked, it writes today's DLTime
     * stamp under ":D", so addDialog blocks this dialog while the first eight characters still
     * match. It then clears the current slot, restores orientation, fires CLOSE with the page name
     * captured before clearing, and shows the next queued dialog.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if(this.initialized == false) {
            return;
        }

        if(todayBlockCheck) {
            DLTime today = new DLTime();
            String todayBlockKey = currentDialogInfo.getBaseKey()+":D";
            PrefUtil.setStrValue(mainActivity, todayBlockKey, today.toString());
        }
        
        String issuePage = getIssuePageName(currentDialogInfo);
        
        currentDialogInfo = null;
        currentDialog = null;
        mainActivity.setRequestedOrientation(lastOrientation);
        fireEvent(EVT_ID_CLOSE,issuePage);
        popupNext();
    }
    
    /**
     * Fires WILL_CLOSE and dismisses. Because currentDialog is then null, a second call does
     * nothing; onDismiss finishes the close.
     */
    void closeDialog() {
        if(currentDialog != null) {
            fireEvent(EVT_ID_WILL_CLOSE,getIssuePageName(currentDialogInfo));
            currentDialog.dismiss();
            currentDialog = null;
        }
    }
    
    /**
     * Label for the cancel button: OK for Notice, Cancel for Download and any other type, and
     * Close for Review, WebLanding and Update.
     */
    MsgId getCloseMsgId(DialogType type) {
        
        switch(type) {
        
        case Notice:
            return MsgId.OK;
        case Download:
            return MsgId.Cancel;
        case Review:
        case WebLanding:
        case Update:
            return MsgId.Close;
        default:
            return MsgId.Cancel;
        }

    }

    /**
     * ID_CLOSE buttons close normally and let the queue continue. The action button runs the
     * launcher for the dialog type; when that launch succeeds, the queue is cleared before
     * dismissing, so no further dialogs follow and no WILL_CLOSE fires. A failed launch keeps the
     * dialog open.
     */
    @Override
    public void onClick(View v) {

        switch(v.getId()) {
        
        case ID_CLOSE:
            closeDialog();
            break;
            
        case ID_ACTION:
            
            boolean doCloseNow = false;
            
            switch(currentDialogInfo.dialogType) {
            
            case Update:
                doCloseNow = actionUpdate();
                break;
            case Download:
                doCloseNow = actionDownload();
                break;
            case WebLanding:
                doCloseNow = actionWebLanding();
                break;
            case Review:
                doCloseNow = actionReview();
                break;
            }
            
            if(doCloseNow) {
                waitingDialogs.clear();
                currentDialog.dismiss();
                currentDialog = null;
            }
            
            break;
        }
    }
    
    /**
     * Opens dialogLanding if it contains "://"; otherwise, or when it is null, opens the market
     * details page for the host package. Returns true only when startActivity succeeds. On failure
     * it shows a toast if the landing uses the store scheme checked below, and returns false so
     * the dialog stays open.
     */
    boolean actionUpdate() {
        
        String marketUri = null;
        
        if(currentDialogInfo.dialogLanding != null) {
            if(currentDialogInfo.dialogLanding.contains("://")) {
                marketUri = currentDialogInfo.dialogLanding;
            } else {
                marketUri = "market://details?id=" + mainActivity.getPackageName();
            }
        } else {
            marketUri = "market://details?id=" + mainActivity.getPackageName();
        }
        
        Intent browse = new Intent(Intent.ACTION_VIEW,Uri.parse(marketUri));
        // NEW_TASK lets the target activity open in its own task.
        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        try {
            mainActivity.startActivity(browse);
            return true;
        } catch(Throwable t) {
            t.printStackTrace();
            if(currentDialogInfo.dialogLanding != null) {
                if(currentDialogInfo.dialogLanding.startsWith("tstore://")) {
                    Toast.makeText(mainActivity,LangResManager.getMessage(LangResManager.MsgId.NoTStore),Toast.LENGTH_LONG).show();
                }
            }
        }
        
        return false;
    }
   
    /**
     * Uses the same URI choice and failure handling as actionUpdate.
     */
    boolean actionReview() {
        
        String marketUri = null;
        
        if(currentDialogInfo.dialogLanding != null) {
            if(currentDialogInfo.dialogLanding.contains("://")) {
                marketUri = currentDialogInfo.dialogLanding;
            } else {
                marketUri = "market://details?id=" + mainActivity.getPackageName();
            }
        } else {
            marketUri = "market://details?id=" + mainActivity.getPackageName();
        }
        
        Intent browse = new Intent(Intent.ACTION_VIEW,Uri.parse(marketUri));
        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        try {
            mainActivity.startActivity(browse);
            return true;
        } catch(Throwable t) {
            t.printStackTrace();
            if(currentDialogInfo.dialogLanding != null) {
                if(currentDialogInfo.dialogLanding.startsWith("tstore://")) {
                    Toast.makeText(mainActivity,LangResManager.getMessage(LangResManager.MsgId.NoTStore),Toast.LENGTH_LONG).show();
                }
            }
        }
        
        return false;
    }
    
    /**
     * Opens dialogLanding unchanged. Returns true on a successful startActivity, and false,
     * leaving the dialog open, when it throws.
     */
    boolean actionWebLanding() {

        Intent browse = new Intent(Intent.ACTION_VIEW,Uri.parse(currentDialogInfo.dialogLanding));
        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        try {
            mainActivity.startActivity(browse);
            return true;
        } catch(Throwable t) {
            t.printStackTrace();
        }
        
        return false;
    }
    
    /**
     * Same as actionWebLanding, plus the store-scheme toast on failure.
     */
    boolean actionDownload() {
        
        Intent browse = new Intent(Intent.ACTION_VIEW,Uri.parse(currentDialogInfo.dialogLanding));
        browse.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        try {
            mainActivity.startActivity(browse);
            return true;
        } catch(Throwable t) {
            t.printStackTrace();
            if(currentDialogInfo.dialogLanding != null) {
                if(currentDialogInfo.dialogLanding.startsWith("tstore://")) {
                    Toast.makeText(mainActivity,LangResManager.getMessage(LangResManager.MsgId.NoTStore),Toast.LENGTH_LONG).show();
                }
            }
        }
        
        return false;
    }

    /**
     * Tracks the checkbox; the value is read only in onDismiss.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.todayBlockCheck = isChecked;
    }

    /**
     * Looks up a public handleDialogEvent(Integer, Object) on the listener's class and caches it;
     * the int id is boxed to Integer for invoke. If the lookup fails the cache stays null, so the
     * lookup is retried on each call and no event is delivered. Exceptions thrown by the listener
     * are printed and swallowed.
     */
    void fireEvent(int evt_id,Object evt) {
        if(this.dialogListener == null) {
            return;
        }
        
        if(this.eventFireMethod == null) {
            try {
                this.eventFireMethod = dialogListener.getClass().getMethod("handleDialogEvent",new Class<?>[] {Integer.class,Object.class});
            } catch (Throwable t) {
                t.printStackTrace();
                return;
            } 
        }
        
        try {
            this.eventFireMethod.invoke(dialogListener, evt_id,evt);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancelling the dialog, for example with the back key, goes through closeDialog so WILL_CLOSE
     * fires just as it does for a button close.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        closeDialog();
    }
}
