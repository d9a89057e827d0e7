/*
 * Holds one feed item's date, text fields, link and sort order and passes it between components as
 * a Parcelable. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * with the date carried as text in dateConverter's pattern and turned back into a WDTDate by
 * setDate. name and selected are not written, so after a round trip they return to their defaults.
 */
package com.valteno.android.common.xml;

import android.os.Parcel;
import android.os.Parcelable;

import com.valteno.android.common.dates.DateFormatter;
import com.valteno.android.common.dates.WDTDate;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class WDTCellJournalistXmlItem extends WDTXmlItem 	{
	
	private WDTDate date;
	private String title;
	private String summary;
	private String author;
	private String category;
	private String link;
	private String content;
    private String name = "";
    private boolean selected = false;    

    private int sortOrder = 0;
    
    /**
     * Shared by writeToParcel and setDate, so the text written for the date is the text setDate
     * parses back.
     */
    private static DateFormatter dateConverter = new DateFormatter("EEE, dd MMM yyyy HH:mm:ss Z");
    
    static SimpleDateFormat pubDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
    static SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MMM-dd HH:mm:ss", Locale.US);	
		
	public WDTCellJournalistXmlItem() {
		 
	}
	
    @Override
    public int describeContents() {
        return 0;
    }
	
    @Override
    public void writeToParcel(Parcel out, int i) {  
        out.writeString(dateConverter.format(date));
        out.writeString(title);
        out.writeString(summary);
        out.writeString(author);
        out.writeString(category);
        out.writeString(link);
        out.writeInt(sortOrder);
        out.writeString(content);
    }
	
    public void setDate(String dateString){
    	date = dateConverter.parseToDate(dateString);
    }
    
    /**
     * Used by Android to rebuild items from a Parcel through the Parcel constructor, one item or
     * an empty array at a time.
     */
    public static final Parcelable.Creator<WDTCellJournalistXmlItem> CREATOR 
    								= new Parcelable.Creator<WDTCellJournalistXmlItem>() {
        public WDTCellJournalistXmlItem createFromParcel(Parcel in) { return new WDTCellJournalistXmlItem(in);
        }
        public WDTCellJournalistXmlItem[] newArray(int size) { return new WDTCellJournalistXmlItem[size];
        }
    };
    
    public WDTCellJournalistXmlItem(Parcel in){   
    	setDate(in.readString());  
        this.title = in.readString();
        this.summary = in.readString();        
    	this.author = in.readString();
    	this.category = in.readString();        
        this.link = in.readString();
        this.sortOrder = in.readInt();
        this.content = in.readString();
    }
}
