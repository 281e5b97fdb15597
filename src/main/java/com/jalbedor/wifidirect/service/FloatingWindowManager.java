/*
 * Shows a small draggable overlay window, pinned to the right edge of the screen, that reports the
 * state of a transfer. show() checks the overlay permission, inflates the layout, binds its views
 * and adds the view through the WindowManager. hide() removes the view again. The layout params
 * built in show() are shared with the touch listener, which moves the window by rewriting their x
 * and y offsets. The status methods only change the label text and the background of the inflated
 * view, so they do nothing until show() has inflated it once.
 */
package com.jalbedor.wifidirect.service;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalbedor.R;

public class FloatingWindowManager {
    private static final String TAG = "FloatingWindow";
    private Context context;
    private WindowManager windowManager;
    private View floatingView;
    /**
     * Built in show() and changed in place by the drag listener. Because gravity is END, x is the
     * distance from the right edge.
     */
    private WindowManager.LayoutParams params;
    /**
     * Set to true only after addView succeeds and to false only after removeView succeeds, so a
     * failed add or remove leaves it unchanged.
     */
    private boolean isShowing = false;
    
    private TextView tvStatus;
    private TextView tvDeviceName;
    private ImageView ivClose;
    
    /**
     * Window offsets and raw touch position captured on ACTION_DOWN. Each move is computed from
     * this snapshot, not from the previous move event.
     */
    private int initialX;
    private int initialY;
    private float initialTouchX;
    private float initialTouchY;
    private long touchDownTime;

    public FloatingWindowManager(Context context) {
        this.context = context;
    }

    public void show() {
        // Returns early so that a visible window is not inflated and added a second time.
        if (isShowing) return;
        // Without the overlay permission the call returns silently and isShowing stays false.
        if (!checkPermission()) {
            return;
        }

        try {
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            
            LayoutInflater inflater = LayoutInflater.from(context);
            floatingView = inflater.inflate(R.layout.layout_floating_transfer, null);
            
            initViews();
            
            int layoutFlag;
            // TYPE_APPLICATION_OVERLAY is the overlay type from Android O on; older releases use
            // TYPE_PHONE.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                layoutFlag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            } else {
                layoutFlag = WindowManager.LayoutParams.TYPE_PHONE;
            }
            
            // Not focusable, so key input keeps going to whatever is below. Translucent, so
            // transparency in the background drawable shows through.
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    layoutFlag,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            
            // Anchors the window at vertical center on the end edge, so x=0 and y=0 place it flush
            // right, halfway down the screen.
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
            params.x = 0;
            params.y = 0;
            
            windowManager.addView(floatingView, params);
            isShowing = true;
            
        } catch (Exception e) {
            // Ignore
        }
    }

    public void hide() {
        // Only removes a window this object added. A removeView failure is swallowed and leaves
        // isShowing true.
        if (floatingView != null && windowManager != null && isShowing) {
            try {
                windowManager.removeView(floatingView);
                isShowing = false;
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    private boolean checkPermission() {
        // The runtime overlay check exists from Android M; earlier versions skip it and return
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(context);
        }
        return true;
    }

    private void initViews() {
        tvStatus = floatingView.findViewById(R.id.tv_status);
        tvDeviceName = floatingView.findViewById(R.id.tv_device_name);
        ivClose = floatingView.findViewById(R.id.iv_close);

        setupDragListener();
        setupClickListeners();
    }

    private void setupDragListener() {
        floatingView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    // Returning true on ACTION_DOWN is what makes Android deliver the following
                    // MOVE and UP events to this listener.
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        touchDownTime = System.currentTimeMillis();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        // With END gravity a larger x moves the window left, so the horizontal
                        // delta is reversed. For example, from x=0 and a touch at rawX 500,
                        // dragging to 450 gives x=50, which is 50 px further from the right edge.
                        // The y offset grows downward with the finger.
                        params.x = initialX + (int) (initialTouchX - event.getRawX());
                        params.y = initialY + (int) (event.getRawY() - initialTouchY);
                        windowManager.updateViewLayout(floatingView, params);
                        return true;

                    // Consuming UP ends the gesture without any click handling.
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                return false;
            }
        });
    }

    private void setupClickListeners() {
        if (ivClose != null) {
            // Hides the close icon, so the overlay has no control to dismiss itself; only hide()
            // removes it.
            ivClose.setVisibility(android.view.View.GONE);
        }
    }

    public void updateProgress(int progress, String speed, String remaining) {
        // Checks the view rather than isShowing, so calls made after hide() still update the
        // detached view.
        if (floatingView == null) return;
        
        tvStatus.setText("传输中");
        floatingView.setBackgroundResource(R.drawable.bg_floating_window);
    }

    public void setDeviceName(String name) {
        // Guarded on its own because the label exists only after show() has inflated the layout.
        if (tvDeviceName != null) {
            tvDeviceName.setText(name);
        }
    }

    public void showReconnecting() {
        if (floatingView == null) return;
        
        // Each state method follows the same pattern: a fixed label plus a matching background
        // drawable.
        tvStatus.setText("连接断开");
        floatingView.setBackgroundResource(R.drawable.bg_floating_warning);
    }

    public void showComplete() {
        if (floatingView == null) return;
        
        tvStatus.setText("传输完成");
        floatingView.setBackgroundResource(R.drawable.bg_floating_success);
    }

    public void showError(String error) {
        if (floatingView == null) return;
        
        tvStatus.setText("传输失败");
        floatingView.setBackgroundResource(R.drawable.bg_floating_error);
    }
}
