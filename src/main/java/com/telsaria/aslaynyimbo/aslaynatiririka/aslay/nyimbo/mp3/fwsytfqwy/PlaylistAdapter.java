/*
 * A RecyclerView adapter that reads every row from the current Playlist, so the count and the rows
 * always reflect the list set last. Click and context-menu listeners are attached once per holder
 * in onCreateViewHolder. They look up the holder's adapter position only when fired, so a row
 * rebound to another track still reports the right one.
 */
package com.telsaria.aslaynyimbo.aslaynatiririka.aslay.nyimbo.mp3.fwsytfqwy;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks in the row layout it is given (title and description), passes a tap
 * on to onItemClick and builds a long-pressed row's context menu through onCreateContextMenu; the
 * activity handles the chosen entry.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}
	
	public interface ContextMenuListener
	{
		void onCreateContextMenu(ContextMenu menu, int position);
	}
	
	static class RowHolder extends RecyclerView.ViewHolder
	{
		final TextView title;
		final TextView description;
		
		RowHolder(View row)
		{
			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
		}
	}
	
	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ContextMenuListener menuListener;
	/**
	 * A layout resource id; the layout must contain the row_title and row_description views that
	 * RowHolder looks up.
	 */
	private final int rowLayout;
	private Playlist playlist;
	
	public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener menuListener,
						   Playlist playlist, int rowLayout)
	{
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}
	
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		// A full refresh, because the old and new lists may differ in length and content.
		notifyDataSetChanged();
	}
	
	public AudioItem getItem(int position)
	{
		return playlist.getItem(position);
	}
	
	@Override
	public int getItemCount()
	{
		return playlist.getCount();
	}
	
	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		final RowHolder holder = new RowHolder(inflater.inflate(rowLayout, parent, false));
		holder.itemView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The position is read at click time and can be NO_POSITION (-1) while the row is
				// being removed or rebound; getItem returns null for it.
				clickListener.onItemClick(holder.getAdapterPosition());
			}
		});
		// A long press opens the row's context menu; the activity gets the chosen entry in
		// onContextItemSelected.
		holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
		{
			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				menuListener.onCreateContextMenu(menu, holder.getAdapterPosition());
			}
		});
		return holder;
	}
	
	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		// RecyclerView passes a position within getItemCount, so the item here is not null.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
	}
}
