/*
 * Draws a pinned category header over a categorized list and turns taps on it into category
 * actions. onDrawOver finds the category of the top visible row, binds a private header view
 * through the list's adapter, shifts it upward when the next header pushes into it, and records
 * the category index and offset. handleStickyHeaderTouch reads that recorded state, so touch
 * handling always reflects the most recent draw.
 */
package com.jalbedor.wifidirect.ui;

import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.jalbedor.R;
import com.jalbedor.wifidirect.model.FileCategory;

/**
 * 分类列表的吸顶标题：把第一个可见行所属分类的标题画在列表顶部（被下一个标题顶上去），
 * 点击吸顶标题的勾选框选中/取消整个分类，点击其他位置展开/收起。
 */
public class StickyHeaderItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Created once from the adapter and reused for every draw; it is never attached to the
     * RecyclerView, so it is measured and laid out by hand in bindHeader.
     */
    private RecyclerView.ViewHolder headerHolder;
    private View headerView;
    /**
     * Category currently drawn, or -1 when no sticky header is shown; it is reset at the start of
     * every draw so that touches are ignored when nothing is pinned.
     */
    private int headerCategory = -1;
    // 吸顶标题当前绘制的上边（被顶起时为负）
    private int headerTop = 0;
    /**
     * Set by a down event inside the header, so that an up event acts only when the press also
     * started there.
     */
    private boolean touchDown = false;

    @Override
    public void onDrawOver(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        headerCategory = -1;
        if (!(parent.getAdapter() instanceof CategorizedFileListAdapter) || parent.getChildCount() == 0) return;
        CategorizedFileListAdapter adapter = (CategorizedFileListAdapter) parent.getAdapter();
        // Child 0 is the topmost laid-out row, which decides the pinned category.
        View first = parent.getChildAt(0);
        int firstPos = parent.getChildAdapterPosition(first);
        if (firstPos == RecyclerView.NO_POSITION) return;
        int categoryIndex = adapter.getCategoryIndexForPosition(firstPos);
        FileCategory category = adapter.getCategory(categoryIndex);
        // 第一行本身就是完整显示的标题时不需要吸顶
        if (category == null || (adapter.getItemViewType(firstPos) == CategorizedFileListAdapter.TYPE_HEADER && first.getTop() >= 0)) return;

        View header = bindHeader(parent, adapter, categoryIndex);
        headerTop = 0;
        // Push-up: if the next header's top is above the pinned header's bottom, e.g. a next top
        // of 30 with a header height of 80, headerTop becomes -50 and the header slides off the
        // top.
        int nextHeader = adapter.getNextHeaderPosition(firstPos);
        if (nextHeader != -1) {
            RecyclerView.ViewHolder next = parent.findViewHolderForAdapterPosition(nextHeader);
            if (next != null && next.itemView.getTop() < header.getHeight()) {
                headerTop = next.itemView.getTop() - header.getHeight();
            }
        }
        headerCategory = categoryIndex;
        c.save();
        c.translate(0, headerTop);
        header.draw(c);
        c.restore();
    }

    private View bindHeader(RecyclerView parent, CategorizedFileListAdapter adapter, int categoryIndex) {
        if (headerHolder == null) {
            headerHolder = adapter.createViewHolder(parent, CategorizedFileListAdapter.TYPE_HEADER);
            headerView = headerHolder.itemView;
        }
        // Binds using that category's real header position, so the pinned copy shows the same
        // title and checkbox state as the inline header.
        adapter.onBindViewHolder(headerHolder, adapter.getHeaderPositionForCategory(categoryIndex));
        // The width matches the list exactly; the height is whatever the content needs.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        headerView.measure(widthSpec, heightSpec);
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
        return headerView;
    }

    /**
     * 处理吸顶标题上的触摸；返回 true 表示这次触摸落在吸顶标题上并已被处理
     */
    public boolean handleStickyHeaderTouch(RecyclerView rv, MotionEvent e) {
        // Touches outside the vertical band of the drawn header pass through and cancel any
        // pending press.
        if (headerCategory == -1 || headerView == null
                || e.getY() < headerTop || e.getY() > headerTop + headerView.getHeight()) {
            touchDown = false;
            return false;
        }
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            touchDown = true;
        } else if (e.getAction() == MotionEvent.ACTION_UP && touchDown) {
            touchDown = false;
            CategorizedFileListAdapter adapter = (CategorizedFileListAdapter) rv.getAdapter();
            FileCategory category = adapter != null ? adapter.getCategory(headerCategory) : null;
            if (category != null && adapter.getListener() != null) {
                View checkbox = headerView.findViewById(R.id.checkbox);
                // Everything from the left edge up to the checkbox's right edge counts as the
                // checkbox; a tap further right toggles expansion instead.
                if (checkbox != null && e.getX() <= checkbox.getRight()) {
                    adapter.getListener().onCategorySelect(category, !category.isSelected());
                } else {
                    adapter.getListener().onCategoryClick(category);
                }
            }
        }
        // Every event inside the header band is consumed, moves included, so the row underneath
        // never receives it.
        return true;
    }
}
