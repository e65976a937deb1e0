package co.com.GarviRia;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of the printers list: the icon given, titulo (the MAC) and subTitulo (the name, or "").
 * The list is shared with the caller, which calls notifyDataSetChanged after each add.
 */
public class ListViewPrinterAdapter extends ArrayAdapter<ItemListView> {
	
	private final int icono;
	private final int color;
	
	/** color is an RGB value; it is made opaque for the rows' text. */
	public ListViewPrinterAdapter(Context context, ArrayList<ItemListView> items, int icono, int color) {
		super(context, R.layout.item_printer, items);
		this.icono = icono;
		this.color = 0xFF000000 | color;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		if (row == null) {
			// The icon and the colour are the same for every row: set them once per row view.
			row = LayoutInflater.from(getContext()).inflate(R.layout.item_printer, parent, false);
			((ImageView) row.findViewById(R.id.icono)).setImageResource(icono);
			((TextView) row.findViewById(R.id.titulo)).setTextColor(color);
			((TextView) row.findViewById(R.id.subTitulo)).setTextColor(color);
		}
		ItemListView item = getItem(position);
		((TextView) row.findViewById(R.id.titulo)).setText(item.titulo);
		((TextView) row.findViewById(R.id.subTitulo)).setText(item.subTitulo);
		return row;
	}
	
}
