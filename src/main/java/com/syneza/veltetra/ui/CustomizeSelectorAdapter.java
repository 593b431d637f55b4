/*
 * Adapts an array of PlayerProfile items to list rows, each inflated from customize_selector_item
 * with the name as title and the alias as description. Text colours come from the theme read once
 * at construction. An active profile instead gets a white title, a hidden description and a dark
 * gray row. isEnabled returns false for every position, so no row can be selected or clicked.
 */
package com.syneza.veltetra.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.syneza.veltetra.AppController;
import com.syneza.veltetra.R;

import dialogs.PlayerProfile;

public class CustomizeSelectorAdapter extends ArrayAdapter<PlayerProfile> {
	private final Context context;
    private final PlayerProfile[] items;
    private final BoardTheme palette;

	public CustomizeSelectorAdapter(Context context, PlayerProfile[] items) {
		// -1 is passed as the row resource because getView below inflates its own layout.
		super(context, -1, items);
		this.context = context;
		this.items = items;
		this.palette = AppController.getInstance(context).getThemeSettings();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.customize_selector_item, parent, false);
		
		TextView t1 = (TextView) rowView.findViewById(R.id.title);
		TextView t2 = (TextView) rowView.findViewById(R.id.description);
		String texto1, texto2;
		boolean active;
		
		PlayerProfile item = items[position];
		texto1 = item.name;
		texto2 = item.alias;
		active = item.active;
		
		t1.setText(texto1);
		
		t1.setTextColor(palette.getRoleColor(BoardTheme.ColorRole.TEXT));
		t2.setTextColor(palette.getRoleColor(BoardTheme.ColorRole.TEXT));
		if(active)
		{
            t2.setVisibility(View.GONE);
            t1.setTextColor(Color.WHITE);
			rowView.setBackgroundColor(Color.DKGRAY);
		}
		else
		{
			// A null alias shows as empty text.
			t2.setText(texto2 == null?"":texto2);
			rowView.setBackgroundColor(palette.getBackgroundColor());
		}			
		
		return rowView;
	}
	
	@Override
	public boolean isEnabled(int position) {
		return false;
	}
	
}
