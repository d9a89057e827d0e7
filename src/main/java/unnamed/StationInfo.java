/*
 * Builds a station description from a map. It copies the id, the app's android id, the social
 * handles and the title as strings, and it picks the station type and the URL field to fill from
 * the "type" and "url" entries.
 */
package unnamed;

import java.util.Map;

public class StationInfo
{
    public enum StationType
    {
        RSS, LIVE, WEB, NONE
    }

    /**
     * Stays NONE when dict is null, when either "type" or "url" is missing, or when the type is
     * not RSS, LIVE or WEB.
     */
    public StationType type      = StationType.NONE;
    public RssFeed     rssFeed   = null;
    public String      liveUrl   = null;
    public String      webUrl    = null;
    public String      twitter   = null;
    public String      facebook  = null;
    public String      title     = null;
    public String      stationId;
    public String      appAndroidId;

    public StationInfo(Map<String,Object> dict)
    {
        String typeString = null, urlString = null;

        if( dict != null )
        {
            // A non-null dict must contain "id", since its toString is called without a null
            // check.
            stationId = dict.get("id").toString();
            Map appDict = (Map)dict.get("app");
            if(appDict != null)
                appAndroidId = appDict.get("androidId").toString();
            twitter = dict.get("twitter") == null ? null : dict.get("twitter").toString();
            facebook = dict.get("facebook") == null ? null : dict.get("facebook").toString();
            title = dict.get("title") == null ? null : dict.get("title").toString();
            typeString = dict.get("type") == null ? null : dict.get("type").toString();
            urlString = dict.get("url") == null ? null : dict.get("url").toString();

            // At most one of rssFeed, liveUrl and webUrl is set, the one matching type.
            if(typeString != null  &&  urlString != null)
            {
                // determine the type of this station based on the type string,
                // which should be RSS, LIVE, or WEB
                if (typeString.toUpperCase().equals("RSS"))
                {
                    rssFeed = new RssFeed(urlString);
                    type = StationType.RSS;
                }
                else if (typeString.toUpperCase().equals("LIVE"))
                {
                    liveUrl = urlString;
                    type = StationType.LIVE;
                }
                else if (typeString.toUpperCase().equals("WEB"))
                {
                    webUrl = urlString;
                    type = StationType.WEB;
                }
            }
        }
    }
}
