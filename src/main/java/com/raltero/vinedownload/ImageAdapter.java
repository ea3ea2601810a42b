/*
 * Binds each DownloadItem of the caller's list to a row. onCreateViewHolder inflates
 * item_download, and onBindViewHolder fills in the name, size and thumbnail and sets a click that
 * starts ACTION_VIEW on the file. The list is kept by reference and not copied, so a change to it
 * shows only after the caller notifies the adapter.
 */
package com.raltero.vinedownload;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.List;

// Saved files list: thumbnail, name and size; a tap opens the file in a viewer
public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {
    /**
     * Picture thumbnails are scaled and center-cropped to this square in pixels, while video
     * thumbnails use the platform's MINI_KIND size.
     */
    private static final int THUMBNAIL_SIZE = 192;

    private final Context context;
    private final List<DownloadItem> items;

    public ImageAdapter(Context context, List<DownloadItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Finds the three row views once, so rebinding a recycled row does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;
        final TextView size;

        ViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.itemThumbnail);
            name = view.findViewById(R.id.itemName);
            size = view.findViewById(R.id.itemSize);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_download, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final DownloadItem item = items.get(position);
        // Only the .mp4 suffix marks a video, and the check is case-sensitive; every other path is
        // decoded as a picture and later opened as image/jpeg.
        final boolean video = item.getPath().endsWith(".mp4");
        holder.name.setText(item.getName());
        holder.size.setText(item.getSize());

        // The thumbnail is built synchronously during binding. A file that cannot be decoded gives
        // a null bitmap, which extractThumbnail passes on as null, so the row falls back to the
        // placeholder.
        Bitmap thumbnail = video
                ? ThumbnailUtils.createVideoThumbnail(item.getPath(), MediaStore.Images.Thumbnails.MINI_KIND)
                : ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(item.getPath()), THUMBNAIL_SIZE, THUMBNAIL_SIZE);
        if (thumbnail != null) {
            holder.thumbnail.setImageBitmap(thumbnail);
        } else {
            holder.thumbnail.setImageResource(R.drawable.thumb_placeholder);
        }

        // Each bind sets a new listener that replaces the one from the row's previous item, so a
        // recycled row opens its current file.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A file:// URI: MainActivity lifts the file-URI check in onCreate
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(new File(item.getPath())), video ? "video/mp4" : "image/jpeg");
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
