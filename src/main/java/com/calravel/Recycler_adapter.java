/*
 * Shows a list of names from two parallel lists, where each row uses famous_layout and shows its
 * name only when the matching enable flag is 1; otherwise the row's container is hidden. The row
 * count comes from names, so binding skips any position beyond the end of enables and leaves that
 * recycled row as it was.
 */
package com.calravel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class Recycler_adapter extends RecyclerView.Adapter<Recycler_adapter.ViewHolder>
{
    /**
     * The constructor replaces these empty lists with the caller's own list objects, not copies.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<Integer> enables = new ArrayList<>();
    private Context context;

    public Recycler_adapter(ArrayList<String> names, ArrayList<Integer> enables, Context context) {
        this.names = names;
        this.enables = enables;
        this.context = context;

    }

    @NonNull
    @Override
    public Recycler_adapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.famous_layout,parent,false);
        return new Recycler_adapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull Recycler_adapter.ViewHolder holder, final int position) {
        // names sets the count, so enables can be shorter: with 5 names and 3 flags, positions 3
        // and 4 return here and keep whatever the recycled view last showed.
        if (position >= enables.size()){
            return;
        }else {
            // The boxed flag is unboxed for the int comparison, so any value other than 1, such as
            // 0 or 2, takes the hidden branch.
            if (enables.get(position) == 1) {
                holder.name.setText(names.get(position));
                holder.famous_layout.setVisibility(View.VISIBLE);
            } else {
                holder.famous_layout.setVisibility(View.GONE);
            }
        }


    }



    @Override
    public int getItemCount() {
        return names.size();
    }

    /**
     * Looks up the name text and the container once for each inflated row, so binding does no view
     * searches.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        TextView name;
        ConstraintLayout famous_layout;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.famous_name);
            famous_layout = itemView.findViewById(R.id.famous_layout);
        }
    }
}
