/*
 * Merges several child adapters into one list, in which each section is a header row followed by
 * its adapter's rows, in the order the sections were added. getItem, getItemViewType and getView
 * map a position the same way: they walk the sections and subtract each section's size, which is
 * its row count plus one for the header. Header views come from an internal ArrayAdapter of the
 * title keys, and an optional ViewBinder is called on every non-header row view.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.valteno.android.common.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SectionedAdapter extends BaseAdapter
{
	/**
	 * Linked maps keep insertion order, which must match the header adapter's order because
	 * getView finds a header by its section number.
	 */
	private final Map<String, Adapter> sections = new LinkedHashMap<String, Adapter>();
	private final Map<String, ArrayList<?>> sectionLists = new LinkedHashMap<String, ArrayList<?>>();
	private final ArrayAdapter<String> headerAdapter;
    private Map<String,String> sectionTitles = new HashMap<String,String>();
    /**
     * Governs every row; header rows are reported as disabled whatever this holds.
     */
    private boolean enabled = true; // defaults to being "enabled"
    private ViewBinder listener = null;

	public SectionedAdapter(Context context, ViewBinder listener)
	{
		this.headerAdapter = new ArrayAdapter<String>(context, R.layout.listheader_sectioned );
        this.listener = listener;
    }

	public void addSection(String titleKey, Adapter adapter, ArrayList<?> list)
	{
		// Each titleKey is expected to be unique: sections are keyed by it, while header rows are
		// appended by position.
		this.headerAdapter.add(titleKey);
		this.sections.put(titleKey, adapter);
		if( list != null )
			this.sectionLists.put(titleKey, list); // keep the section's backing list
    }

    public void setSectionTitles ( HashMap<String,String> titles )
    {
        sectionTitles = titles;
    }

	@Override
	public Object getItem(int position)
    {
        // With section A of 2 rows and section B of 3: position 0 is A's header, 1 and 2 are A's
        // rows, 3 becomes 0 after subtracting A's size of 3 and is B's header, and 4 to 6 are B's
        // rows. A header position yields its title key, and position 7 yields null.
        Object item = null;
        for (Object section : this.sections.keySet())
        {
			Adapter adapter = this.sections.get(section);
			int size = adapter.getCount() + 1;

			if (position == 0)
            {
                item = section;
                break;
            }
			if (position < size)
            {
                item = adapter.getItem(position - 1);
                break;
            }
			position -= size;
		}

        return item;
	}

	@Override
	public int getCount()
    {
		// total together all sections, plus one for each section header
		int total = 0;
		// For the sections of 2 and 3 rows, this gives 3 + 4 = 7.
		for(Adapter adapter : this.sections.values())
			total += adapter.getCount() + 1;
		return total;
	}

	@Override
	public int getViewTypeCount()
    {
		// assume that headers count as one, then total all sections
		int total = 1;
		for(Adapter adapter : this.sections.values())
			total += adapter.getViewTypeCount();
		return total;
	}

	@Override
	public int getItemViewType(int position)
    {
        // Returns 0 for headers, and -1 past the end. A section's rows take its adapter's own types
        // after those of the sections before it, as getViewTypeCount counts them, so a row is
        // recycled only within its own section's types.
        int retVal = -1;
        int typeOffset = 1;
        for (Object section : this.sections.keySet())
        {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
            {
                retVal = 0;
                break;
            }
            if (position < size)
            {
                // With child A having 1 type and B 2 types, B's row types become 2 and 3, because
                // typeOffset has grown from 1 to 2 after A.
                retVal = typeOffset + adapter.getItemViewType(position - 1);
                break;
            }
			position -= size;
			typeOffset += adapter.getViewTypeCount();
		}

        return retVal;
	}

	@Override
	public boolean areAllItemsEnabled()
    {
		return this.enabled;
	}

	@Override
	public boolean isEnabled(int position)
    {
		// Past-the-end positions give type -1 rather than 0, so they report as enabled whenever
		// the adapter is enabled.
		return this.enabled && (getItemViewType(position) != 0);
	}

    @Override
	public View getView(int position, View convertView, ViewGroup parent)
    {
        View retVal = null;

        // the binder receives the position in the whole list
        final int listPosition = position;
        int sectionnum = 0;
        for (Object section : this.sections.keySet())
        {
            Adapter adapter = this.sections.get(section);
            int size = adapter.getCount() + 1;

            if (position == 0)
            {
                // sectionnum indexes the header adapter, which holds the title keys in the order
                // they were added.
                retVal = this.headerAdapter.getView(sectionnum, convertView, parent);
                break;
            }
            if (position < size)
            {
                // By this point position is relative to the section, which is why the whole-list
                // copy is passed to the binder.
                retVal = adapter.getView(position - 1, convertView, parent);
                if( this.listener != null )
                    this.listener.bindView(retVal,listPosition);
                break;
            }

            // otherwise jump into next section
            position -= size;
            sectionnum++;
        }

        // Null when position is past the last row.
        return retVal;
	}

	@Override
	public long getItemId(int position)
    {
		// Ids are just positions, so the same item gets a different id if rows are inserted before
		// it.
		return position;
	}
}
