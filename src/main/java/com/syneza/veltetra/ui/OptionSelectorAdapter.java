/*
 * Fills a list with rows from a fixed array of option items. Each row is colored with the app's
 * theme background and text colors, and the title is bold for the item whose value equals the
 * given selection.
 */
package com.syneza.veltetra.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syneza.veltetra.AppController;
import com.syneza.veltetra.R;
import dialogs.OptionItem;

public class OptionSelectorAdapter extends ArrayAdapter<OptionItem> {

	private final Context context;
	private final OptionItem[] options;
	private final BoardTheme theme;
	private final int selectedValue;

	public OptionSelectorAdapter(Context context, OptionItem[] values, int selectedValue) {
		// getView below inflates its own row layout, so this resource id is not used there.
		super(context, -1, values);
		this.context = context;
		this.options = values;
		AppController appController = AppController.getInstance(context);
		// The theme object is kept and queried again on every getView call, so rows reflect its
		// state when they are drawn.
		this.theme = appController.getThemeSettings();
		this.selectedValue = selectedValue;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View rowView = convertView;
		// A recycled row is reused as is; every text, color and typeface is set again below so
		// nothing from its previous position remains.
		if (rowView == null) {
			LayoutInflater inflater = LayoutInflater.from(context);
			rowView = inflater.inflate(R.layout.customize_selector_item, parent, false);
		}
		boolean selected = options[position].value == selectedValue;
		TextView titleTextView = (TextView) rowView.findViewById(R.id.title);
		TextView descTextView = (TextView) rowView.findViewById(R.id.description);
		OptionItem optionItem = options[position];
		String title = optionItem.title;
		String desc = optionItem.description;
		titleTextView.setText(title);
		// A null description is shown as empty text so a recycled row does not keep its old
		// description.
		descTextView.setText(desc == null ? "" : desc);
		rowView.setBackgroundColor(theme.getBackgroundColor());
		titleTextView.setTextColor(theme.getRoleColor(BoardTheme.ColorRole.TEXT));
		descTextView.setTextColor(theme.getRoleColor(BoardTheme.ColorRole.TEXT));
		int typeface = (selected ? Typeface.BOLD : Typeface.NORMAL);
		titleTextView.setTypeface(null, typeface);
		return rowView;
	}
}
