/*
 * A RecyclerView adapter base that places any number of header views before the item list and
 * footer views after it, leaving item holders and item binding to subclasses. Positions run
 * headers first, then items, then footers, and getItemViewType, onBindViewHolder and getItemCount
 * all split the range at the same two offsets. Headers and footers share one view type and are
 * shown inside a blank FrameLayout holder that is refilled on each bind.
 */
package com.lantara.android.shared.widget;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public abstract class LantaraHeaderFooterRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Arbitrary distinct codes; headers and footers both fall outside TYPE_ITEM, so they get the
     * same frame holder.
     */
    public static final int TYPE_HEADER = 111;
    public static final int TYPE_FOOTER = 222;
    public static final int TYPE_ITEM = 333;


    /**
     * Raw list set by the constructor or by updateData. showItems adds to and clears this same
     * list object, so the caller's list is changed.
     */
    protected List items = new ArrayList();
    private List cachedItems = new ArrayList();

    private List<View> headers = new ArrayList<View>();
    private List<View> footers = new ArrayList<View>();

    private final int defaultLayoutId;


    public LantaraHeaderFooterRecyclerViewAdapter(List items, int defaultLayoutId)
    {
        this.items = items;
        this.defaultLayoutId = defaultLayoutId;
    }

    /**
     * Holders are recycled across different headers and footers, so the frame is emptied first. A
     * view that still sits in another holder's frame is taken out of it first.
     */
    private void prepareHeaderFooter(HeaderFooterViewHolder vh, View view)
    {
        vh.base.removeAllViews();
        if(view.getParent() != null)
            ((ViewGroup) view.getParent()).removeView(view);
        vh.base.addView(view);
    }

    public void addFooter(View view)
    {
        if(!footers.contains(view))
        {
            footers.add(view);
            // After the add, the new footer is last, at headers + items + footers - 1; with 2
            // headers, 3 items and now 1 footer, that is position 5.
            notifyItemInserted(headers.size() + items.size() + footers.size()-1);
        }
    }

    public void addHeader(View view)
    {
        if(!headers.contains(view))
        {
            headers.add(view);
            notifyItemInserted(headers.size() - 1);
        }

    }

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);
    public abstract void prepareItem(RecyclerView.ViewHolder holder, int position);

    @Override
    public int getItemViewType(int position)
    {
        if(position < headers.size())
        {
            return TYPE_HEADER;
        }
        else if(position >= headers.size() + items.size())
        {
            return TYPE_FOOTER;
        }
        else
        {
            return TYPE_ITEM;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        if(position < headers.size())
        {
            View view = headers.get(position);
            prepareHeaderFooter((HeaderFooterViewHolder) holder, view);
        }
        else if(position >= headers.size() + items.size())
        {
            // The footer index is the position minus items and headers: with 2 headers and 3
            // items, position 5 binds footers.get(0).
            final View view = footers.get(position - items.size() - headers.size());
            prepareHeaderFooter((HeaderFooterViewHolder) holder, view);
        }
        else
        {
            // Items are handed to the subclass with indices that start at 0 after the headers.
            prepareItem(holder, position - headers.size());
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        if(viewType == TYPE_ITEM)
            return getItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(defaultLayoutId, parent, false));
        FrameLayout frameLayout = new FrameLayout(parent.getContext());
        frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new HeaderFooterViewHolder(frameLayout);
    }

    public void removeFooter(View view)
    {
        if(footers.contains(view))
        {
            // The position is taken before removal because indexOf needs the view still in the
            // list.
            notifyItemRemoved(headers.size() + items.size() + footers.indexOf(view));
            footers.remove(view);
        }
    }

    public void removeHeader(View view)
    {
        if(headers.contains(view))
        {
            notifyItemRemoved(headers.indexOf(view));
            headers.remove(view);
        }
    }

    public void showItems(boolean on)
    {
        // Hiding moves every item into cachedItems and empties the list. Showing appends them back
        // and clears the cache, so repeating either call changes nothing more.
        if(on)
        {
            items.addAll(cachedItems);
            cachedItems.clear();
        }
        else
        {
            cachedItems.addAll(items);
            items.clear();
        }
        notifyDataSetChanged();
    }

    public void updateData(List list)
    {
        // Replaces the list reference without touching cachedItems.
        items = list;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return headers.size() + items.size() + footers.size();
    }


    public static class HeaderFooterViewHolder extends RecyclerView.ViewHolder
    {
        private FrameLayout base;

        public HeaderFooterViewHolder(View view)
        {
            super(view);
            base = (FrameLayout) view;
        }
    }
}
