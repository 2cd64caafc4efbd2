/*
 * Feeds a list view with one row per plugin entity, each showing the error icon and a label made
 * of the plugin's shortened name, a load-error string resource and the entity's error code in
 * parentheses. Rows are recycled through a holder kept in the view's tag, and setEntities swaps
 * the list and refreshes the view.
 */
package cn.sj.pluginmanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sj.pluginmanager.R;
import cn.sj.pluginmanager.entity.PluginEntity;

import java.util.List;

public class PluginSummaryAdapter extends BaseAdapter {
	private List<PluginEntity> entities;
	private Context context;
	private float scale;

	/**
	 * Caches a row's two child views so a recycled row skips the lookups.
	 */
	class ViewHolder {
		ImageView icon;
		TextView summary;
	}

	public PluginSummaryAdapter(Context context, List<PluginEntity> entities,
								float scale) {
		super();
		this.context = context;
		this.entities = entities;
		this.scale = scale;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, which is how MyDialog.hideSummary clears the rows.
		if (entities == null) {
			return 0;
		}
		return entities.size();
	}

	@Override
	public PluginEntity getItem(int position) {
		if (entities == null) {
			return null;
		}
		return entities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public void setEntities(List<PluginEntity> entities) {
		this.entities = entities;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// The first use of a row slot inflates the layout and stores the holder in its tag; later
		// calls reuse both.
		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.item_summary, null);
			ImageView iconImageView = (ImageView) convertView
					.findViewById(R.id.iv_summary);
			TextView summary = (TextView) convertView
					.findViewById(R.id.tv_summary);

			viewHolder = new ViewHolder();
			viewHolder.icon = iconImageView;
			viewHolder.summary = summary;
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		PluginEntity plugin = entities.get(position);
		// The icon is the error drawable whatever the entity's state.
		viewHolder.icon.setImageResource(R.drawable.error);
		String name = plugin.getName();
		int errorCode = plugin.getErrorCode();
		String summary = buildErrorLabel(name, errorCode);
		viewHolder.summary.setText(summary);

		return convertView;
	}

	/**
	 * Keeps at most five characters of the name, so "abcdefg" becomes "abcde..." and a name of
	 * exactly five characters also gets "..."; a shorter name is kept whole and a null name is
	 * left out, so the label then starts with the resource text. With error code -5 the result is
	 * the name part, the resource text, then "(-5)".
	 */
	private String buildErrorLabel(String name, int errorCode) {
		StringBuilder builder = new StringBuilder();
		if (name != null) {
			if (name.length() >= 5) {
				builder.append(name.substring(0, 5));
				builder.append("...");
			} else {
				builder.append(name);
			}
		}
		String loadError = context.getResources().getString(
				R.string.plugin_load_error);
		builder.append(loadError).append("(").append(errorCode).append(")");
		return builder.toString();
	}

}
