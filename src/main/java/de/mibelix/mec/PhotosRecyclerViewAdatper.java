package de.mibelix.mec;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import de.mibelix.mec.sync.OrderService;

public class PhotosRecyclerViewAdatper extends
		RecyclerView.Adapter<PhotosRecyclerViewAdatper.ListItemViewHolder> {

	private AppActivity mActivity;

	public PhotosRecyclerViewAdatper(AppActivity activity) {
		mActivity = activity;
	}

	public static final class ListItemViewHolder extends RecyclerView.ViewHolder {
		ImageView photoPreview, removeIcon;

		public ListItemViewHolder(View itemView) {
			super(itemView);
			photoPreview = (ImageView) itemView.findViewById(R.id.photoPreview);
			removeIcon = (ImageView) itemView.findViewById(R.id.removeIcon);
		}
	}

	@Override
	public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.photo_list_item, parent, false);
		return new ListItemViewHolder(view);
	}

	@Override
	public void onBindViewHolder(ListItemViewHolder holder, final int pos) {
		// Photos are held as Base64 strings. If the bytes are not a decodable image,
		// decodeByteArray returns null and the preview stays empty.
		byte[] bytePhotoArray = Base64.decode(mActivity.getPhotos().get(pos), Base64.DEFAULT);
		Bitmap photoBitmap = BitmapFactory.decodeByteArray(bytePhotoArray, 0,
				bytePhotoArray.length);

		holder.photoPreview.setImageBitmap(photoBitmap);
		holder.removeIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reads the holder's current position instead of pos, because pos is captured at
				// bind time and goes stale once earlier items are removed. The adapter notifies
				// the removal itself, so a second tap before this broadcast refreshes the list
				// finds no position and removes nothing more.
				int position = holder.getAdapterPosition();
				if (position == RecyclerView.NO_POSITION) {
					return;
				}
				mActivity.getPhotos().remove(position);
				notifyItemRemoved(position);
				Intent i = new Intent(OrderService.STATUS_PHOTOS_LIST_UPDATED);
				mActivity.sendBroadcast(i);
			}
		});
	}

	@Override
	public int getItemCount() {
		// The count is read live from the activity's list, so it reflects removals immediately.
		return mActivity.getPhotos().size();
	}

}
