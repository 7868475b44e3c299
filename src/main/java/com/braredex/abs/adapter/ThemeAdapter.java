/*
 * Shows color swatches in a RecyclerView and tracks one selected position. That position starts at
 * the index given to the constructor and moves when a swatch is tapped, and the caller reads the
 * final choice back through getItemPosition.
 */
package com.braredex.abs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.braredex.abs.R;

import java.util.ArrayList;

public class ThemeAdapter extends RecyclerView.Adapter<ThemeAdapter.MyViewHolder> {

    private Context context;
    /**
     * The first element of each entry is a color resource id used as the swatch background; other
     * elements are not read here.
     */
    private ArrayList<Integer[]> list;
    /**
     * Holds the position of the selected swatch, not a color value; an index outside the list
     * marks no swatch.
     */
    private int curcolor;

    public ThemeAdapter(Context context, ArrayList<Integer[]> list, int color) {
        this.list = list;
        this.context = context;
        this.curcolor = color;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_colorpallete, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final MyViewHolder holder, final int curpos) {
        try {
            // Only the row whose position equals curcolor shows the check image, so at most one
            // mark is visible.
            if (curpos == curcolor) holder.selected.setVisibility(View.VISIBLE);
            else holder.selected.setVisibility(View.GONE);

            holder.icon.setCardBackgroundColor(ContextCompat.getColor(context, list.get(curpos)[0]));

            holder.icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uses the position captured at bind time. Redrawing every row then moves the
                    // mark and rebinds each listener with its current position.
                    curcolor = curpos;
                    ThemeAdapter.this.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public int getItemPosition() {
        return curcolor;
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView selected;
        CardView icon;

        MyViewHolder(View view) {
            super(view);
            selected = view.findViewById(R.id.imageview);
            icon = view.findViewById(R.id.cardview);
        }
    }
}
