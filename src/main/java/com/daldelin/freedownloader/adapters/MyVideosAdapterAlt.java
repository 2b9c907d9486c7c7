/*
 * Shows downloaded files as RecyclerView cards and acts on them. onCreateViewHolder inflates each
 * card, and onBindViewHolder sets a type-specific thumbnail, a clipped title, a date taken from
 * the item id, and the file size. VideoViewHolderAlt handles input: a card tap opens the file, and
 * the menu button or a long press on the card opens a popup with play, rename, share and delete.
 * Delete removes the file, requests a media rescan, removes the list entry and notifies the
 * adapter. The currentFile field is shared and reassigned by binding and deleting alike.
 */
package com.daldelin.freedownloader.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.daldelin.freedownloader.R;
import com.daldelin.freedownloader.RenameDialogFragment;
import com.daldelin.freedownloader.activities.GifanimateActivity;
import com.daldelin.freedownloader.net.CommonUtils;
import com.bumptech.glide.Glide;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MyVideosAdapterAlt extends RecyclerView.Adapter<MyVideosAdapterAlt.VideoViewHolderAlt> {
	/**
	 * Size in bytes of the last bound file, used only to build the size label during a bind.
	 */
	long fileSize;
	/**
	 * Maximum number of title characters kept for paths longer than this limit.
	 */
	int maxNameLength = 20;
	/**
	 * Kept by reference, not copied, so removals made here by a delete also shrink the list the
	 * caller passed in.
	 */
	private ArrayList<DownloadItem> videos;
	private Activity activity;
	/**
	 * The menu button id sits at index 0 and the card id at index 1; the handlers match the
	 * clicked view against these.
	 */
	private int[] menuAndCardIds = {R.id.menu, R.id.card_view};
	private File currentFile;

	public MyVideosAdapterAlt(Activity activity, ArrayList<DownloadItem> videos)
	{
		this.videos = videos;
		this.activity = activity;
	}

	/**
	 * The seconds value is scaled to milliseconds for Calendar and then rendered as a
	 * day-and-month label in the default time zone.
	 */
	private String formatDate(long seconds)
	{
		Calendar cal = Calendar.getInstance(Locale.ENGLISH);
		// value is in seconds
		cal.setTimeInMillis(seconds * 1000);
		String date = DateFormat.format("dd MMM", cal).toString();
		return date;
	}

	@Override
	public void onBindViewHolder(@NonNull MyVideosAdapterAlt.VideoViewHolderAlt holder, final int position)
	{
		// The File comes from getName(), so the name is what the thumbnail loaders, the size
		// lookup and the actions use.
		final DownloadItem downloadItem = videos.get(position);
		currentFile = new File(downloadItem.getName());
		// Nothing is bound for a directory: all the view updates live inside this branch.
		if (!currentFile.isDirectory())
		{

			// Recycled holders may still show the badge from an earlier gif, so it is cleared
			// before the type checks.
			holder.gifIcon.setVisibility(View.GONE);
			// The first type that matches decides the thumbnail; the play icon is made visible
			// only for video.
			if (CommonUtils.isVideoFile(downloadItem.getName()))
			{
				holder.playIcon.setVisibility(View.VISIBLE);
				try
				{
					// Glide takes a frame from the video for the thumbnail, showing the
					// placeholder drawable while it loads.
					Glide.with(activity).load(currentFile).placeholder(R.drawable.thunbails).into(holder.thumbnail);
				}
				catch (Exception e)
				{
					e.getStackTrace();
				}
			}
			else if (CommonUtils.isAudioFile(downloadItem.getName()))
			{
				holder.playIcon.setVisibility(View.GONE);
				holder.thumbnail.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.music));
			}
			else if (CommonUtils.isImageFile(downloadItem.getName()))
			{
				holder.playIcon.setVisibility(View.GONE);
				// The comparison ignores case, so both ".gif" and ".GIF" show the badge.
				if (downloadItem.getName().toLowerCase().endsWith(".gif"))
				{
					holder.gifIcon.setVisibility(View.VISIBLE);
				}
				// The image file itself is loaded by Picasso as its own thumbnail.
				Picasso.get().load(currentFile).into(holder.thumbnail);
			}
			else if (CommonUtils.isPdfFile(downloadItem.getName()))
			{
				holder.playIcon.setVisibility(View.GONE);
				holder.thumbnail.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.pdf));
			}
			// long names are cut to maxNameLength, short ones lose their extension
			int extensionIndex = downloadItem.getPath().lastIndexOf(".");
			// Tracing it: "song.mp3" is 8 characters, not over 20, and its last dot is at 4, so
			// "song" is shown. A 25-character path keeps its first 20 characters. A dotless short
			// path is shown in full.
			holder.titleView.setText(downloadItem.getPath().substring(0,
					(downloadItem.getPath().length() > maxNameLength ? maxNameLength
							: (extensionIndex >= 0 ? extensionIndex : downloadItem.getPath().length()))));
			try
			{
				// getId() is treated as seconds since the epoch; if formatting fails, the catch
				// lets the size step still run.
				holder.dateView.setText(formatDate(downloadItem.getId()));
			}
			catch (Exception e)
			{
				e.getStackTrace();
			}
			try
			{

				// For a path that no longer exists, File.length() gives 0, so the label shows zero
				// rather than throwing.
				fileSize = currentFile.length();
				String size = Formatter.formatShortFileSize(activity, fileSize);
				holder.sizeView.setText(size);
			}
			catch (Exception e)
			{
				e.getStackTrace();
			}

		}

	}

	@NonNull
	@Override
	public MyVideosAdapterAlt.VideoViewHolderAlt onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
	{

		// The parent is passed for layout parameters only; RecyclerView attaches the view itself.
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.my_videos_view, parent, false);

		return new MyVideosAdapterAlt.VideoViewHolderAlt(v);
	}

	@Override
	public int getItemCount()
	{
		return videos.size();
	}

	/**
	 * Caches one card's child views and listens for taps on the menu button and the card, plus
	 * long presses on the card.
	 */
	class VideoViewHolderAlt extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener
	{

		private TextView titleView;
		private TextView sizeView;
		private TextView dateView;
		private ImageView thumbnail;
		private ImageButton menuButton;
		private ImageView playIcon;
		private ImageView gifIcon;
		private CardView cardView;

		VideoViewHolderAlt(View itemView)
		{
			super(itemView);
			thumbnail = (ImageView) itemView.findViewById(R.id.imageView);
			playIcon = (ImageView) itemView.findViewById(R.id.iconplayer);
			gifIcon = (ImageView) itemView.findViewById(R.id.iconplayergif);
			titleView = (TextView) itemView.findViewById(R.id.title);
			sizeView = (TextView) itemView.findViewById(R.id.size);
			dateView = (TextView) itemView.findViewById(R.id.lastmodifed);
			menuButton = (ImageButton) itemView.findViewById(R.id.menu);
			cardView = (CardView) itemView.findViewById(R.id.card_view);
			// One listener object serves both views, and the view id decides which branch runs.
			menuButton.setOnClickListener(this);
			cardView.setOnClickListener(this);
			cardView.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View v)
		{
			// A holder with no adapter position, for example during a removal animation, has no
			// list entry to read.
			if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
			final DownloadItem downloadItem = videos.get(getAdapterPosition());
			if (menuAndCardIds[0] == v.getId())
			{
				// The menu pops up from the button; its actions run in the listener set below.
				PopupMenu popup = new PopupMenu(activity, menuButton);

				popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());
				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						if (item.getItemId() == R.id.menu_play)
						{
							// The check is case-sensitive, so only lower-case ".gif" names open
							// GifanimateActivity; all others are handed to CommonUtils.openFile.
							if (downloadItem.getName().endsWith(".gif"))
							{
								Intent intent = new Intent(activity, GifanimateActivity.class);
								intent.putExtra("gif", downloadItem.getName());
								activity.startActivity(intent);
							}
							else
							{
								CommonUtils.openFile(downloadItem.getName(), activity);
							}
						}
						else if (item.getItemId() == R.id.menu_rename)
						{
							// This only works when the activity is a FragmentActivity. The rename
							// dialog is non-cancelable and is shown under the tag
							// "fragment_alert".
							FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
							DialogFragment dialog = RenameDialogFragment.newInstance(downloadItem.getName());
							dialog.setCancelable(false);
							dialog.show(fm, "fragment_alert");
						}
						else if (item.getItemId() == R.id.menu_share)
						{
							CommonUtils.shareFile(downloadItem.getName(), activity);
						}
						else if (item.getItemId() == R.id.menu_delete)
						{
							currentFile = new File(downloadItem.getName());
							// If the file is missing or the delete fails, the list is left as it
							// was.
							if (currentFile.exists() && currentFile.delete())
							{
								try
								{
									Uri videoUri = Uri.fromFile(currentFile); // the scanner takes file: URIs only
									// The broadcast asks the media scanner to recheck the deleted
									// path so the media index no longer lists it.
									activity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", videoUri));

								}
								catch (Exception x)
								{
									x.getStackTrace();
								}
								// The position is found again by indexOf, since the position read
								// earlier may be stale after the popup was open.
								int position = videos.indexOf(downloadItem);
								videos.remove(position);
								MyVideosAdapterAlt.this.notifyItemRemoved(position);
								// Shifts the positions of the following rows by rebinding from the
								// removed index to the end.
								MyVideosAdapterAlt.this.notifyItemRangeChanged(position, videos.size());
							}
						}

						// Every menu choice is reported as handled.
						return true;
					}
				});

				popup.show();
			}
			else if (menuAndCardIds[1] == v.getId())
			{
				// A tap on the card body opens the file directly, with the same gif rule as the
				// play item.
				if (downloadItem.getName().endsWith(".gif"))
				{
					Intent intent = new Intent(activity, GifanimateActivity.class);
					intent.putExtra("gif", downloadItem.getName());
					activity.startActivity(intent);
				}
				else
				{
					CommonUtils.openFile(downloadItem.getName(), activity);
				}
			}

		}

		@Override
		public boolean onLongClick(View v)
		{
			// Nothing is consumed when the holder has no position.
			if (getAdapterPosition() == RecyclerView.NO_POSITION) return false;
			final DownloadItem downloadItem = videos.get(getAdapterPosition());
			// Long presses are registered only on the card, which this check matches.
			if (menuAndCardIds[1] == v.getId())
			{
				// The same popup menu, this time anchored to the card.
				PopupMenu popup = new PopupMenu(activity, cardView);

				popup.getMenuInflater().inflate(R.menu.popup_menu, popup.getMenu());

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						if (item.getItemId() == R.id.menu_play)
						{
							if (downloadItem.getName().endsWith(".gif"))
							{
								Intent intent = new Intent(activity, GifanimateActivity.class);
								intent.putExtra("gif", downloadItem.getName());
								activity.startActivity(intent);
							}
							else
							{
								CommonUtils.openFile(downloadItem.getName(), activity);
							}
						}
						else if (item.getItemId() == R.id.menu_rename)
						{

							FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
							DialogFragment dialog = RenameDialogFragment.newInstance(downloadItem.getName());
							dialog.setCancelable(false);
							dialog.show(fm, "fragment_alert");
						}
						else if (item.getItemId() == R.id.menu_share)
						{
							CommonUtils.shareFile(downloadItem.getName(), activity);
						}
						else if (item.getItemId() == R.id.menu_delete)
						{
							currentFile = new File(downloadItem.getName());
							if (currentFile.exists() && currentFile.delete())
							{
								try
								{
									Uri videoUri = Uri.fromFile(currentFile); // the scanner takes file: URIs only
									activity.sendBroadcast(new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", videoUri));

								}
								catch (Exception x)
								{
									x.getStackTrace();
								}
								int position = videos.indexOf(downloadItem);
								videos.remove(position);
								MyVideosAdapterAlt.this.notifyItemRemoved(position);
								MyVideosAdapterAlt.this.notifyItemRangeChanged(position, videos.size());

							}
						}
						return true;
					}
				});
				popup.show();
				// Returning true consumes the press, so the card's click handler does not run as
				// well.
				return true;
			}
			return false;
		}
	}
}
