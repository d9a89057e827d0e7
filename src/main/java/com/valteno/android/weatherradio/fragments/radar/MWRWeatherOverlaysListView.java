/*
 * A single-choice list of map overlays: a None entry, an optional section of active alerts, then
 * each category read from the overlay plist asset. reloadOverlays rebuilds a sectioned adapter
 * and, beside it, a flat overlayProducts list with one map per selectable row and a list of
 * section header positions. countSectionHeaders uses those positions so callers can turn an
 * adapter position into an overlayProducts index. setCheckedItem selects a row by resolving a
 * product id to its display name and searching the adapter for it.
 */
package com.valteno.android.weatherradio.fragments.radar;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.valteno.android.strike.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import unnamed.AssetFiles;
import unnamed.ResourceUtils;
import unnamed.SectionedAdapter;

public class MWRWeatherOverlaysListView extends ListView {

	/**
	 * Raw plist entries, each read as a map with a "category" string and a "products" list of maps
	 * carrying an "id".
	 */
	private List<Object> overlayCategories;
	/**
	 * Product maps in row order without headers, so a row's index is its adapter position minus
	 * the headers above it.
	 */
	private ArrayList<Object> overlayProducts;
	/**
	 * Adapter positions of each section header after the first, plus one past the last section;
	 * the first header sits at position 0 and is never stored.
	 */
	private ArrayList<Integer> sectionPositions = new ArrayList<Integer>();

	public MWRWeatherOverlaysListView(Context context) {
		super(context);
		this.setup(context);
	}

	public MWRWeatherOverlaysListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setup(context);
	}

	public MWRWeatherOverlaysListView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		this.setup(context);
	}

	private void setup(Context context) {
		this.setItemsCanFocus(false);
		this.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		// Load overlay categories and products.
		this.overlayCategories = AssetFiles.readXmlList( "plist/WDTMapOverlays.plist" );

		// Add overlays to list.
		reloadOverlays(null);
	}

	public ArrayList<Object> getOverlayProducts() {
		return this.overlayProducts;
	}

	/**
	 * Counts the headers above the given position: 1 for the header at 0, plus each stored
	 * position below it. The break relies on ascending order, which is how reloadOverlays adds
	 * them. Example with no alerts and a first category of 3 products: stored positions begin 2,
	 * 6, so position 4 counts 2 headers and maps to product index 2, the category's second
	 * product.
	 */
	public int countSectionHeaders( int position ) {
		int headerCount = 1;
		for (Integer sectionPosition : this.sectionPositions) {
			if (position > sectionPosition) {
				headerCount++;
			} else {
				break;
			}
		}
		return headerCount;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void reloadOverlays(HashSet<String> activeProductIds) {
		int position = 0;
		
		if (this.overlayProducts == null) {
			this.overlayProducts = new ArrayList<Object>();
		}
		this.overlayProducts.clear();
		this.sectionPositions.clear();

		SectionedAdapter mSectionedAdapter = new SectionedAdapter(this.getContext(), null);
		HashMap<String,String> sectionTitles = new HashMap<String,String>();

		Resources resources = this.getResources();

		// Add 'None' overlay.
		String [] noneProduct = new String [1];
		noneProduct[0] = ResourceUtils.getStringByName("overlaynone");
		LinkedHashMap<String,String> noneLinkedHash = new LinkedHashMap<String,String>();
		noneLinkedHash.put("id", "overlaynone");
		noneLinkedHash.put("layerName",  "%s");
		this.overlayProducts.add(noneLinkedHash);
		mSectionedAdapter.addSection(  "Other" , new ArrayAdapter(this.getContext(), R.layout.listitem_sectioned, noneProduct ) , null);
		// The None section takes the header at 0 and its single item at 1, so the next header is
		// at 2.
		position += 2;
		this.sectionPositions.add(position);

		// Add 'Alerts' section.
		if (activeProductIds != null && activeProductIds.size() > 0) {
			// Names and product maps are filled in the same pass over the set, so the display
			// order and overlayProducts stay aligned whatever order the set yields.
			String [] alertsProducts = new String [activeProductIds.size()];
			int i = 0;
			for (String productId : activeProductIds) {
				LinkedHashMap<String,String> alertLinkedHash = new LinkedHashMap<String,String>();
				// The id carries an "alertType:" prefix while layerName keeps the bare id;
				// setCheckedItem strips the prefix back off.
				alertLinkedHash.put("id", "alertType:" + productId );
				alertLinkedHash.put("layerName", productId );
				this.overlayProducts.add(alertLinkedHash);
				String pidName = ResourceUtils.getStringByName(productId);
				alertsProducts[i++] = pidName;
				sectionTitles.put(productId, pidName );
				position++;
			}
			// After n items, position points at the last item; the pre-increment records the next
			// header's position.
			this.sectionPositions.add(++position);
			mSectionedAdapter.addSection(  "Active Alert(s)" , new ArrayAdapter(this.getContext(), R.layout.listitem_sectioned, alertsProducts ) , null);
		}

		// Add other sections.
		Iterator<LinkedHashMap> categoryIterator = ((List<LinkedHashMap>) (List) this.overlayCategories).iterator();
		while (categoryIterator.hasNext()) {
			LinkedHashMap<String, Object> linkedHashMap = categoryIterator.next();

			String category = (String) linkedHashMap.get("category");
			ArrayList<LinkedHashMap<String, String>> menuItems = (ArrayList<LinkedHashMap<String, String>>) linkedHashMap.get("products");

			String [] titleArray = new String [menuItems.size()];
			Iterator<LinkedHashMap<String, String>> mi_iterator = menuItems.iterator();
			int i = 0;

			String idString;
			while (mi_iterator.hasNext()) {
				LinkedHashMap<String,String> linkedHashMap_products = mi_iterator.next();
				idString = linkedHashMap_products.get("id");
				this.overlayProducts.add(linkedHashMap_products);
				// Product ids double as string resource names.
				String packageName = this.getContext().getPackageName();
				// Each product id must name a string resource in the app package: otherwise
				// getIdentifier yields 0 and getString throws Resources.NotFoundException.
				int identifier = resources.getIdentifier( idString , "string", packageName );
				String productName = this.getContext().getString( identifier );
				titleArray[i++] = productName;
				sectionTitles.put(idString, productName);
				position++;
			}

			this.sectionPositions.add(++position);
			mSectionedAdapter.addSection(  category , new ArrayAdapter(this.getContext(), R.layout.listitem_sectioned, titleArray ) , null);
		}

		// sectionTitles maps each alert and category product id to its display name; the None
		// entry is not in it.
		mSectionedAdapter.setSectionTitles(sectionTitles);

		this.setAdapter(mSectionedAdapter);
	}

	/**
	 * Accepts either an "alertType:" prefixed id or a bare one; both resolve through the app's
	 * string resources to the name shown in the list.
	 */
	public void setCheckedItem( String productId ) {

		if( productId.startsWith("alertType:") ){
		  String [] paramSplit = productId.split(":");
		  productId = paramSplit[1];
		}
		String packageName = this.getContext().getPackageName();
		Resources resources = this.getResources();
		int identifier = resources.getIdentifier( productId , "string", packageName);
		String productIdName = this.getContext().getString( identifier );

		// Iterate the list to find the positionToSelect
		boolean found = false;
		SectionedAdapter sectionedAdapter = (SectionedAdapter) this.getAdapter();

		int adapterItemCount = sectionedAdapter.getCount();
		int positionToSelect = 0;

		// A linear scan compares each adapter item's text with the name, and the first equal item
		// wins, so two products sharing a display name select the earlier one.
		while( !found && positionToSelect < adapterItemCount ) {

		  String adapterProductName  = (String) sectionedAdapter.getItem(positionToSelect);

		  found = adapterProductName.equals(productIdName);

		  if( !found ) {
		    positionToSelect++;
		  }

		}

		this.setItemChecked( positionToSelect, true );
		this.setSelection( positionToSelect);

	}

}
