/*
 * Shows a list of millisecond timestamps as numbered rows formatted hh:mm:ss, kept in ascending
 * order when added one at a time. The backing list is the one passed to the constructor and is
 * returned as is by getTags(), so caller and adapter share it. Each row's delete button removes
 * the row and then reports the removed value to the listener. Tapping a row reports its value
 * without changing the list.
 */
package com.teltario.soundrecorder.list;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.teltario.soundrecorder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.IntStream;

public class TagRecyclerAdapter extends RecyclerView.Adapter<TagRecyclerAdapter.TagRecyclerHolder> {
    private final Context mContext;
    private final ArrayList<Long> mData;
    public Listener mListener;

    public TagRecyclerAdapter(Context mContext, ArrayList<Long> data) {
        this.mContext = mContext;
        this.mData = data;
    }

    @NonNull
    @Override
    public TagRecyclerAdapter.TagRecyclerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.recording_tag_item, parent, false);
        return new TagRecyclerHolder(view);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onBindViewHolder(@NonNull TagRecyclerAdapter.TagRecyclerHolder holder, int position) {
        // Whole seconds are used; 3725000 ms becomes 3725 s and shows as 01:02:05, and the hour
        // field is not wrapped at 24.
        int timestamp = (int) (mData.get(position) / 1000);
        // The label is position plus one, so it depends on position and must be rebound whenever
        // rows shift.
        holder.mSeqTv.setText(String.format("%02d", position + 1));
        holder.mTimeTv.setText(String.format("%02d:%02d:%02d",
            timestamp / 60 / 60,
            timestamp / 60 % 60,
            timestamp % 60
        ));
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void add(Long millisecond) {
        // The insertion index is the first element strictly greater than the new value, so an
        // equal value goes after existing ones; adding 3000 to [1000, 5000] gives index 1.
        int toIndex = IntStream.range(0, mData.size())
                .filter(i -> mData.get(i) > millisecond)
                .findFirst()
                .orElse(mData.size());
        mData.add(toIndex, millisecond);
        notifyItemInserted(toIndex);
        // Rows after the insertion move down one and their sequence labels change; in the example
        // this rebinds one row starting at index 2.
        notifyItemRangeChanged(toIndex + 1, getItemCount() - toIndex - 1);
    }

    public void clear() {
        mData.clear();
        notifyDataSetChanged();
    }

    public void setTags(List<Long> data) {
        // The diff is computed while mData still holds the old list, because the callback reads it
        // as the old side; swapping first would diff the new list against itself.
        DiffUtil.DiffResult result = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return mData.size();
            }

            @Override
            public int getNewListSize() {
                return data.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                return Objects.equals(mData.get(oldItemPosition), data.get(newItemPosition));
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                return Objects.equals(mData.get(oldItemPosition), data.get(newItemPosition));
            }
        });

        mData.clear();
        mData.addAll(data);

        // Dispatched only after mData holds the new tags, so the adapter reports the new sizes
        // while the updates are applied.
        result.dispatchUpdatesTo(this);
    }

    public ArrayList<Long> getTags() {
        return mData;
    }

    private void remove(int pos) {
        mData.remove(pos);
        notifyItemRemoved(pos);
        // After removal the rows from pos onward have shifted up, so all of them are rebound to
        // renumber their labels.
        notifyItemRangeChanged(pos, getItemCount() - pos);
    }

    class TagRecyclerHolder extends RecyclerView.ViewHolder {
        public TextView mSeqTv;
        public TextView mTimeTv;
        public View mDeleteIv;

        public TagRecyclerHolder(@NonNull View itemView) {
            super(itemView);
            mSeqTv = itemView.findViewById(R.id.seq_tv);
            mTimeTv = itemView.findViewById(R.id.time_tv);
            mDeleteIv = itemView.findViewById(R.id.delete_img);

            mDeleteIv.setOnClickListener(view -> {
                int position = getBindingAdapterPosition();
                if (mListener != null && position != RecyclerView.NO_POSITION) {
                    // The value is read before removal so the listener receives the deleted
                    // timestamp; with no listener set, delete does nothing.
                    long millisecond = mData.get(position);
                    remove(position);
                    mListener.onDeleteButtonClicked(millisecond);
                }
            });

            itemView.setOnClickListener(view -> {
                // NO_POSITION means the holder is not bound to a current position, so clicks are
                // ignored then.
                if(mListener != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
                    mListener.onClick(mData.get(getBindingAdapterPosition()));
                }
            });
        }
    }

    public interface Listener {
        void onDeleteButtonClicked(long millisecond);

        /**
         * Has a default, so a listener need only handle deletion.
         */
        default void onClick(long millisecond) {}
    }
}
