/*
 * Places child views at fractional positions of the layout's own size. The view for the local user
 * sits at the center and the others go to random spots beside it. addAt gives each child an
 * Object[] tag of user, x fraction and y fraction. onLayout and removeRandomViewInfo read that tag
 * back, so every child has to be added through these methods. Tapping a child that has a user
 * calls the registered listener.
 */
package com.syritec.qianyi.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.syritec.qianyi.R;
import com.syritec.qianyi.bean.UserInfo;

import java.util.Random;

/**
 * 雷达上的小球：自己在中心，其他设备在随机位置（按宽高的比例放置，点击回调该设备）
 */
public class RandomLayout extends FrameLayout {
    private final Random random = new Random();
    private OnRandomItemClickListener onRandomItemClickListener;

    public interface OnRandomItemClickListener {
        void onRandomItemClick(View view, UserInfo userInfo);
    }

    public RandomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnRandomItemClickListener(OnRandomItemClickListener listener) {
        this.onRandomItemClickListener = listener;
    }

    public void addViewAtRandomCenter(View view, UserInfo userInfo) {
        addAt(view, userInfo, 0.5f, 0.5f);
    }

    public void addViewAtRandomXY(View view, UserInfo userInfo) {
        // 避开中心的自己：左右两侧之一
        float x = random.nextBoolean() ? 0.1f + random.nextFloat() * 0.25f : 0.65f + random.nextFloat() * 0.25f;
        // x falls in 0.1–0.35 or 0.65–0.9 of the width and y in 0.1–0.9 of the height; nextFloat
        // 0.4 on the right side gives x 0.75.
        addAt(view, userInfo, x, 0.1f + random.nextFloat() * 0.8f);
    }

    public void removeRandomViewInfo(UserInfo userInfo) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            Object[] tag = (Object[]) getChildAt(i).getTag();
            // Children are matched by IP rather than by object, and every match is removed.
            // Walking from the end keeps the indices valid while removing. The null check passes
            // over the center view, which has no user.
            if (tag[0] != null && ((UserInfo) tag[0]).getIp().equals(userInfo.getIp())) {
                removeViewAt(i);
            }
        }
    }

    private void addAt(View view, UserInfo userInfo, float x, float y) {
        // The fractions are stored as boxed Floats, and onLayout casts them back with (float), so
        // they must stay floats.
        view.setTag(new Object[]{userInfo, x, y});
        TextView count = view.findViewById(R.id.tv_msg_count);
        // The badge is set only when the view has tv_msg_count, there is a user, and the message
        // count is above zero.
        if (count != null && userInfo != null && userInfo.getMsgCount() > 0) {
            count.setText(String.valueOf(userInfo.getMsgCount()));
            count.setVisibility(VISIBLE);
        }
        if (userInfo != null) {
            // The listener is read at click time, so it can be set after the views were added.
            view.setOnClickListener(v -> {
                if (onRandomItemClickListener != null) {
                    onRandomItemClickListener.onRandomItemClick(v, userInfo);
                }
            });
        }
        addView(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Object[] tag = (Object[]) child.getTag();
            // Centers the child on its fraction point and clamps it inside the layout. With width
            // 1000 and a child 100 wide, x 0.75 gives left 700, and x 0.98 gives 930, which is
            // clamped to 900.
            int l = Math.max(0, Math.min(width - child.getMeasuredWidth(), (int) ((float) tag[1] * width) - child.getMeasuredWidth() / 2));
            int t = Math.max(0, Math.min(height - child.getMeasuredHeight(), (int) ((float) tag[2] * height) - child.getMeasuredHeight() / 2));
            child.layout(l, t, l + child.getMeasuredWidth(), t + child.getMeasuredHeight());
        }
    }
}
