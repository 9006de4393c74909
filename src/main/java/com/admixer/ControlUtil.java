/*
 * Static helpers that build Android layout containers, layout params and image buttons with
 * transparent backgrounds, and tear down a view tree. The factory methods are independent of each
 * other and apply the params they are given unchanged. unbindViewReferences walks a tree depth
 * first. It detaches each group's children, clears listeners and drawable callbacks on each view,
 * empties image and text content, and destroys any WebView it reaches.
 */
package com.admixer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class ControlUtil {
    
    /**
     * A true flag gives HORIZONTAL and false gives VERTICAL; the transparent background lets
     * whatever is behind the layout show through.
     */
    public static LinearLayout createLinearLayout(Context context, boolean horizontal, ViewGroup.LayoutParams lp) {
        LinearLayout layout = new LinearLayout(context);
        if (horizontal)
            layout.setOrientation(LinearLayout.HORIZONTAL);
        else
            layout.setOrientation(LinearLayout.VERTICAL);
        
        layout.setLayoutParams(lp);
        layout.setBackgroundColor(Color.TRANSPARENT);
        
        return layout;
    }
    
    public static RelativeLayout createRelativeLayout(Context context, ViewGroup.LayoutParams lp) {
        RelativeLayout layout = new RelativeLayout(context);
        
        layout.setLayoutParams(lp);
        layout.setBackgroundColor(Color.TRANSPARENT);
        
        return layout;
    }
    
    public static LinearLayout.LayoutParams createLinearLayoutParams(int width, int height) {
        return new LinearLayout.LayoutParams(width, height);
    }
    
    public static RelativeLayout.LayoutParams createRelativeLayoutParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }
    
    /**
     * Returns params rather than a layout, with WRAP_CONTENT on both axes so the child takes only
     * the size its content needs.
     */
    public static LinearLayout.LayoutParams createWrapLinearLayout() {
        return new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    
    /**
     * FILL_PARENT on both axes makes the child take the full size of its parent; it is the older
     * name of the MATCH_PARENT constant.
     */
    public static LinearLayout.LayoutParams createFillLinearLayout() {
        return new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    }
    
    public static RelativeLayout.LayoutParams createWrapRelativeLayout() {
        return new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }
    
    public static RelativeLayout.LayoutParams createFillRelativeLayout() {
        return new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
    }
    
    /**
     * The transparent background removes the default button frame, so only the bitmap is drawn.
     */
    public static ImageButton createImageButton(Context context, Bitmap bmp, ViewGroup.LayoutParams lp) {
        ImageButton button = new ImageButton(context);
        
        button.setLayoutParams(lp);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setImageBitmap(bmp);
        
        return button;
    }
    
    /**
     * Children are handled before their group removes them, so each child is still reachable
     * through getChildAt when it is unbound; a null view ends the call at once.
     */
    public static void unbindViewReferences(View view) {
        if (view == null)
            return;
        
        if (view instanceof ViewGroup) {
            ViewGroup grp = (ViewGroup) view;
            // The count is read once before the loop; the loop itself removes nothing, so indices
            // 0 to count-1 stay valid for the whole walk.
            int count = grp.getChildCount();
            for (int p = 0; p < count; p++) {
                unbindViewReferences(grp.getChildAt(p));
            }
            
            try {
                // Any Throwable is swallowed so that a failure here does not stop the listeners
                // and drawables of this view from being cleared below.
                grp.removeAllViews();
            } catch (Throwable e) { /* Nuke it */}
        }
        
        try {
            // Each setter has its own try block, so one throwing setter skips only itself; some
            // subclasses, such as AdapterView for click listeners, throw on these calls.
            view.setOnClickListener(null);
        } catch (Throwable e) { /* Do nothing, view listener might not be supported */}
        
        try {
            view.setOnCreateContextMenuListener(null);
        } catch (Throwable e) { /* Do nothing, view listener might not be supported */}
        
        try {
            view.setOnFocusChangeListener(null);
        } catch (Throwable e) { /* Do nothing, view listener might not be supported */}
        
        try {
            view.setOnKeyListener(null);
        } catch (Throwable e) { /* Do nothing, view listener might not be supported */}
        
        try {
            view.setOnLongClickListener(null);
        } catch (Throwable e) { /* Do nothing, view listener might not be supported */}
        
        try {
            view.setOnTouchListener(null);
        } catch (Throwable e) { /* Do nothing, view listener might not be supported */}
  
        // Clearing the drawable callback stops the drawable from pointing back at this view; the
        // background is handled for every view, and an ImageView's own drawable is handled below.
        Drawable d = view.getBackground();
        if (d != null) {
            d.setCallback(null);
        }
        if (view instanceof ImageView) {
            ImageView img = (ImageView) view;
            d = img.getDrawable();
            if (d != null) {
                d.setCallback(null);
            }
            // The image and the background are dropped only after their callbacks have been
            // detached above.
            img.setImageDrawable(null);
            img.setBackgroundDrawable(null);
        }
        if (view instanceof TextView) {
            ((TextView)view).setText(null);
        }
        // destroy is done last because a WebView must not be used after it is destroyed.
        if (view instanceof WebView) {
            WebView webv = (WebView)view;
            webv.destroyDrawingCache();
            webv.destroy();
        }
    }
}
