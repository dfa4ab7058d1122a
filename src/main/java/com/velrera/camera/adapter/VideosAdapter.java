/*
 * Binds a list of mVideo items to rows showing a shortened title, modification time, formatted
 * size, a circular Glide thumbnail and a checkbox. Selection state lives on each item, and the
 * adapter keeps only a flag for whether selection mode is on. A long press starts selection mode,
 * after which taps toggle items instead of reaching the click listener. calcSelected recounts
 * after each change and broadcasts an intent whose "show" and "share" extras tell a receiver
 * whether to show its controls and whether sharing applies.
 */
package com.velrera.camera.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velrera.camera.R;
import com.velrera.camera.data.mVideo;

import java.io.File;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.util.List;

public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.ViewHolder> {

    private Context ctx;
    private List<mVideo> objects;
    private OnItemClickListener listener;

    /**
     * True while selection mode is on; a long press sets it, and only calcSelected clears it, when
     * no item is selected.
     */
    private boolean selectable = false;
    /**
     * Month/day/year with a 12-hour clock and AM/PM marker; one instance is reused for every row.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy, hh:mm a");


    public interface OnItemClickListener {
        void onItemClick(mVideo item);
    }

    public VideosAdapter(Context context, List<mVideo> objects, OnItemClickListener listener) {
        this.ctx = context;
        this.objects = objects;
        this.listener = listener;
    }

    @Override
    public VideosAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_myvideo, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Divides by 1024 and labels the result MB when it exceeds 1; otherwise the unchanged input is
     * shown as KB. For example, 2048 gives "2.00 MB", while 1024 gives "1024.00 KB" because 1.0 is
     * not greater than 1.
     */
    public String size(int sizeInt) {
        double size =sizeInt /1024.0;
        DecimalFormat df = new DecimalFormat("0.00");
        return (size>1)?(df.format(size) + " MB" ):(df.format(sizeInt) + " KB" );
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final mVideo vid = objects.get(position);

        // Shortens a fixed title prefix to "VS" for display.
        holder.tv_name.setText(vid.getTitle().replace("Vlog_Snapcam","VS"));

        StringBuffer sb = new StringBuffer();
        // DateFormat.format takes the value as an Object here, so it must be a Date or a Number of
        // epoch milliseconds.
        simpleDateFormat.format(vid.getLastModified(), sb, new FieldPosition(0));
        holder.tv_date.setText(sb);

        holder.tv_size.setText(size((int)vid.getSize()));

        Glide.with(ctx) // replace with 'this' if it's in activity
                .load(Uri.fromFile(new File(vid.getPath())))
                .apply(RequestOptions.circleCropTransform())
                .into(holder.img_icon);

        // Holders are recycled, so the checkbox must be reset from the item's own flag on every
        // bind.
        holder.img_share.setImageResource((vid.isSelected()?android.R.drawable.checkbox_on_background:android.R.drawable.checkbox_off_background));

        holder.main_view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Only a long press outside selection mode acts: it selects this item and turns
                // the mode on. Once the mode is on, long presses return false and leave the event
                // unconsumed.
                if (!selectable) {
                    vid.setSelected(!vid.isSelected());
                    holder.img_share.setImageResource((vid.isSelected()?android.R.drawable.checkbox_on_background:android.R.drawable.checkbox_off_background));
                    selectable = true;
                    sendBroadcast(true, true);
                    return true;
                } else {
                    return false;
                }
            }
        });

        holder.main_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // In selection mode a tap toggles the item and recounts, which ends the mode once
                // the last item is unselected; outside it the tap goes to the listener.
                if (selectable) {
                    vid.setSelected(!vid.isSelected());
                    holder.img_share.setImageResource((vid.isSelected()?android.R.drawable.checkbox_on_background:android.R.drawable.checkbox_off_background));
                    calcSelected();
                } else {
                    listener.onItemClick(vid);
                }
            }
        });

        // Runs on every bind, so each bound row rescans the whole list and sends a broadcast even
        // when nothing changed.
        calcSelected();

    }

    @Override
    public int getItemCount() {
        return objects.size();
    }



    /**
     * Zero selected leaves selection mode and hides the controls, one shows them with sharing, and
     * two or more show them without sharing.
     */
    private void calcSelected(){
        int sel_count = 0;
        for (mVideo v : objects) {
            if (v.isSelected())sel_count++;
        }

        if (sel_count == 0) {
            selectable = false;
            sendBroadcast(false);
        } else if (sel_count == 1) {
            sendBroadcast(true, true);
        } else if (sel_count > 1) {
            sendBroadcast(true, false);
        }

    }

    private void sendBroadcast(boolean show) {
        Intent i = new Intent("com.velrera.camera.SHOW_ACTION");
        i.putExtra("show", show);
        i.putExtra("share", false);
        ctx.sendBroadcast(i);
    }

    private void sendBroadcast(boolean show, boolean share) {
        Intent i = new Intent("com.velrera.camera.SHOW_ACTION");
        i.putExtra("show", show);
        i.putExtra("share", share);
        ctx.sendBroadcast(i);
    }

    /**
     * Looks up the row's child views once, so binding does not search the layout again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_name;
        public TextView tv_size;
        public TextView tv_date;
        public ImageView img_icon;
        public ImageView img_share;
        public View main_view;
        public ViewHolder(View itemView) {
            super(itemView);

            tv_name = itemView.findViewById(R.id.tv_title);
            tv_size = itemView.findViewById(R.id.tv_size);
            tv_date = itemView.findViewById(R.id.tv_date);
            img_icon = itemView.findViewById(R.id.img_thumb);
            img_share = itemView.findViewById(R.id.img_share);
            main_view = itemView.findViewById(R.id.main_view);

        }
    }
}
