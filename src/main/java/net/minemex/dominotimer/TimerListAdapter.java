/*
 * Binds each TimerBody to a row view: a row layout is inflated only when no recycled view is
 * offered, its subviews are cached in a ViewHolder stored as the view's tag, and every call copies
 * drawable IDs, time strings and the text color from the TimerBody. The timer decides the look
 * while this adapter only displays it, so the list must be redrawn after a timer's state changes.
 * Clicks on the set-time, stop, play, media and repeat buttons go to the parent list, and each
 * button carries its row position as a tag so the handler can find the timer.
 */
package net.minemex.dominotimer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.minemex.dominotimer.tlv.TouchListView;

public class TimerListAdapter extends ArrayAdapter<TimerBody> {

	/*-------------------------------------------------------------
	 * Timer Body component
	 ---------------------------------------------------------------*/
	static class ViewHolder {
		ImageView imageViewAnchor;
		ImageView imageViewSetTime;
		ImageView imageViewPlay;
		ImageView imageViewStop;
		ImageView imageViewMedia;
		ImageView imageViewRepeat;
		TextView textHour;
		TextView textMinute;
		TextView textSecond;
		TextView textColonHour;
		TextView textColonMinute;
	}

	private LayoutInflater layoutInflater_;

	/*-------------------------------------------------------------
	 * Adapter initialize
	 ---------------------------------------------------------------*/
	public TimerListAdapter(Context context, int textViewResourceId, List<TimerBody> objects) {
		super(context, textViewResourceId, objects);
		layoutInflater_ = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final TimerBody item = getItem(position);
		ViewHolder holder;

		if (convertView == null) {
			convertView = layoutInflater_.inflate(R.layout.listview_timer, parent, false);

			holder = new ViewHolder();

			holder.imageViewAnchor = (ImageView) convertView.findViewById(R.id.imgbtn_anchor);
			holder.imageViewSetTime = (ImageView) convertView.findViewById(R.id.imgbtn_settime);
			holder.imageViewStop = (ImageView) convertView.findViewById(R.id.imgbtn_stop);
			holder.imageViewPlay = (ImageView) convertView.findViewById(R.id.imgbtn_playpause);
			holder.imageViewMedia = (ImageView) convertView.findViewById(R.id.imgbtn_media);
			holder.imageViewRepeat = (ImageView) convertView.findViewById(R.id.imgbtn_repeat);
			holder.textHour = (TextView) convertView.findViewById(R.id.str_hour);
			holder.textMinute = (TextView) convertView.findViewById(R.id.str_minite);
			holder.textSecond = (TextView) convertView.findViewById(R.id.str_second);
			holder.textColonHour = (TextView) convertView.findViewById(R.id.hour_colon);
			holder.textColonMinute = (TextView) convertView.findViewById(R.id.minute_colon);

			// The parent must be a TouchListView; any other ListView makes this cast throw
			// ClassCastException. The anchor icon gets no click listener here.
			holder.imageViewSetTime.setOnClickListener((TouchListView) parent);
			holder.imageViewStop.setOnClickListener((TouchListView) parent);
			holder.imageViewPlay.setOnClickListener((TouchListView) parent);
			holder.imageViewMedia.setOnClickListener((TouchListView) parent);
			holder.imageViewRepeat.setOnClickListener((TouchListView) parent);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Indents the anchor 20 px per depth level, e.g. depth 2 gives 40 px left padding, so
		// child timers look nested under their parents.
		holder.imageViewAnchor.setPadding(item.getCurrentDepth() * 20, 0, 0, 0);

		holder.imageViewAnchor.setImageResource(item.getImgBtnAnchor());
		// Position tags are reset on every bind because a recycled view may now stand for a
		// different row.
		holder.imageViewAnchor.setTag(position);
		holder.imageViewSetTime.setImageResource(item.getImgBtnSetTime());
		holder.imageViewSetTime.setTag(position);
		holder.imageViewStop.setImageResource(item.getImgBtnStop());
		holder.imageViewStop.setTag(position);
		holder.imageViewPlay.setImageResource(item.getImgBtnPlay());
		holder.imageViewPlay.setTag(position);
		holder.imageViewMedia.setImageResource(item.getImgBtnMedia());
		holder.imageViewMedia.setTag(position);
		holder.imageViewRepeat.setImageResource(item.getImgBtnRepeat());
		holder.imageViewRepeat.setTag(position);
		holder.textHour.setText(item.getTextHour());
		// Digits and both colons share one color, so the whole time reads gray, green, blue or red
		// by state.
		holder.textHour.setTextColor(item.getTimeTextColor());
		holder.textMinute.setText(item.getTextMinute());
		holder.textMinute.setTextColor(item.getTimeTextColor());
		holder.textSecond.setText(item.getTextSecond());
		holder.textSecond.setTextColor(item.getTimeTextColor());
		holder.textColonHour.setTextColor(item.getTimeTextColor());
		holder.textColonMinute.setTextColor(item.getTimeTextColor());

		return convertView;
	}
}
