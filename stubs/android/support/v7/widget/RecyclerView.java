/*
 * Stand-in for the support library's RecyclerView under the short names the app calls it by. No
 * registry serves it, so it is a plain vertical ScrollView that shows a row for every item of its
 * adapter and tells its scroll listeners of its own scroll changes.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ScrollView {
    private final LinearLayout rows;
    private final List<m> listeners = new ArrayList<>();
    private a adapter;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setLayoutManager(LinearLayoutManager layoutManager) {
    }

    public void setAdapter(a adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        fill();
    }

    /** addOnScrollListener */
    public void a(m listener) {
        listeners.add(listener);
    }

    @SuppressWarnings("unchecked")
    private void fill() {
        rows.removeAllViews();
        for (int position = 0; position < adapter.getItemCount(); position++) {
            ViewHolder holder = adapter.onCreateViewHolder(rows, 0);
            adapter.onBindViewHolder(holder, position);
            rows.addView(holder.itemView);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        for (m listener : listeners) {
            listener.a(this, l - oldl, t - oldt);
        }
    }

    public static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** Adapter */
    public abstract static class a<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** notifyDataSetChanged */
        public final void c() {
            if (recyclerView != null) {
                recyclerView.fill();
            }
        }
    }

    /** OnScrollListener */
    public abstract static class m {
        /** onScrollStateChanged */
        public void a(RecyclerView recyclerView, int newState) {
        }

        /** onScrolled */
        public void a(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
