/*
 * Adapts a ListView to a data-source and delegate pair addressed by row index. The adapter asks
 * the data source for the row count, always for section 0, and for each row's cell; it asks the
 * delegate for the row height and calls its hook before display. While getView runs, the row
 * width, height and recycled view are held in fields. So cellWithIdentifier and
 * dequeueReusableCellWithIdentifier give correctly sized cells only when the data source calls
 * them from inside tableViewCellForRowAtIndexPath. Clicks pass through the delegate's will-select
 * step, which can redirect or cancel the selection, before did-select.
 */
package com.altero.pugpig.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

class TableView extends ListView
{
    /**
     * The row index is a plain Integer, and this class only ever asks for section 0.
     */
    interface DataSource
    {
        int tableViewNumberOfRowsInSection(TableView tableView, int section);
        ViewGroup tableViewCellForRowAtIndexPath(TableView tableView, Integer indexPath);
    }

    /**
     * Every delegate call is skipped while no delegate is set; row heights are truncated to int
     * pixels before use.
     */
    interface Delegate
    {
        float tableViewHeightForRowAtIndexPath(TableView tableView, Integer indexPath);
        Integer tableViewWillSelectRowAtIndexPath(TableView tableView, Integer indexPath);
        void tableViewDidSelectRowAtIndexPath(TableView tableView, Integer indexPath);
        void tableViewWillDisplayCell(TableView tableView, ViewGroup cell, Integer indexPath);
    }

    private class TableAdapter extends BaseAdapter
    {
        private DataSource dataSource;

        private TableAdapter(DataSource dataSource)
        {
            this.dataSource = dataSource;
        }

        @Override
        public int getCount()
        {
            // With a single section, the row count for section 0 is the whole list length.
            return dataSource.tableViewNumberOfRowsInSection(TableView.this, 0);
        }

        @Override
        public Object getItem(int position)
        {
            // Rows carry no item objects, so callers work from the position alone.
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Exposes the recycled view to dequeueReusableCellWithIdentifier during the
            // data-source call below.
            cell = (ViewGroup) convertView;
            // Width excludes the list padding so cells fit inside the content insets; e.g. a 400
            // px list with 20 px padding on each side gives 360.
            cellWidth = getWidth() - getPaddingLeft() - getPaddingRight();
            // Reset on each call so that, without a delegate, a row gets zero height rather than
            // the previous row's height.
            cellHeight = 0;

            if (delegate != null)
                cellHeight = (int) delegate.tableViewHeightForRowAtIndexPath(TableView.this, position);

            cell = dataSource.tableViewCellForRowAtIndexPath(TableView.this, position);

            if (delegate != null)
                delegate.tableViewWillDisplayCell(TableView.this, cell, position);

            ViewGroup result = cell;
            // Cleared so cell helpers called outside getView find no recycled view to reuse.
            cell = null;
            return result;
        }

        @Override
        public int getViewTypeCount()
        {
            return 1;
        }
    }

    private TableAdapter adapter;
    /**
     * cellHeight, cellWidth and cell hold meaningful values only during a getView call.
     */
    private int cellHeight;
    private int cellWidth;
    private ViewGroup cell;
    private Delegate delegate;

    protected TableView(Context context)
    {
        super(context);
        initControl();
    }

    protected TableView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initControl();
    }

    protected TableView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initControl();
    }

    private void initControl()
    {
        // A transparent selector and no dividers leave the row appearance entirely to the cells.
        setSelector(new ColorDrawable(Color.TRANSPARENT));
        setDivider(null);
        setDividerHeight(0);
        setOverScrollMode(OVER_SCROLL_NEVER);
        setCacheColorHint(Color.TRANSPARENT);

        setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if (delegate != null)
                {
                    // The delegate may return another row to select instead, or null to cancel;
                    // did-select receives the row it returned.
                    Integer indexPath = position;
                    if ((indexPath = delegate.tableViewWillSelectRowAtIndexPath(TableView.this, indexPath)) != null)
                        delegate.tableViewDidSelectRowAtIndexPath(TableView.this, indexPath);
                }
            }
        });

        // Starts with no padding; setContentInsets sets padding later.
        setPadding(0, 0, 0, 0);
    }

    /**
     * Builds a fresh RelativeLayout tagged with the identifier and sized to the current row, laid
     * out at once so its bounds are usable before it is attached.
     */
    protected ViewGroup cellWithIdentifier(String identifier)
    {
        ViewGroup cell = new RelativeLayout(getContext());
        cell.setTag(identifier);
        cell.setLayoutParams(new LayoutParams(cellWidth, cellHeight));
        cell.layout(0, 0, cellWidth, cellHeight);
        cell.requestLayout();
        return cell;
    }

    protected ViewGroup dequeueReusableCellWithIdentifier(String identifier)
    {
        if (cell == null)
            return null;

        // A recycled view with a different tag is not reused, so the caller must build a new cell;
        // this relies on the recycled view carrying a tag, as cells from cellWithIdentifier do.
        if (!cell.getTag().toString().equals(identifier))
            return null;

        // Resized to the current row, since the recycled view may come from a row of another
        // height.
        cell.setLayoutParams(new LayoutParams(cellWidth, cellHeight));
        cell.layout(0, 0, cellWidth, cellHeight);
        cell.requestLayout();
        return cell;
    }

    protected int getContentWidth()
    {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    protected void reloadData()
    {
        // Needs setDataSource to have run first, because the adapter is only created there.
        adapter.notifyDataSetChanged();
    }

    /**
     * Re-runs getView only for rows now on screen, passing the existing child as the recycled
     * view; e.g. with rows 5 to 9 visible, row 7 maps to child 2, and rows 12 or 3 are skipped.
     */
    protected void reloadRowsAtIndexPaths(ArrayList indexPaths)
    {
        int firstVisible = getFirstVisiblePosition();
        int lastVisible = getLastVisiblePosition();

        for (Object indexPath1 : indexPaths)
        {
            // Each element must be an Integer, because the raw list is cast item by item.
            Integer indexPath = (Integer) indexPath1;
            if (indexPath >= firstVisible && indexPath <= lastVisible)
            {
                View view = getChildAt(indexPath - firstVisible);
                adapter.getView(indexPath, view, this);
            }
        }
    }

    protected void scrollToRowAtIndexPath(Integer indexPath)
    {
        smoothScrollToPosition(indexPath);
    }

    protected void setContentInsets(EdgeInsets insets)
    {
        // Insets become list padding, which also narrows cellWidth for rows built afterwards.
        setPadding(insets.left, insets.top, insets.right, insets.bottom);
    }

    protected void setDataSource(DataSource dataSource)
    {
        // Each call replaces the adapter, so the list reloads from the new data source.
        setAdapter(adapter = new TableAdapter(dataSource));
    }

    protected void setDelegate(Delegate delegate)
    {
        this.delegate = delegate;
    }
}
