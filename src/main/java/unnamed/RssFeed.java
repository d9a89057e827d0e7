/*
 * Loads an RSS document from a fixed url, decodes the response bytes as a String and parses them
 * on an AsyncTask with Android's SAX element listeners into a list of VideoClip items. One mutable
 * clip collects an item's title, link, description, date, guid, enclosure, thumbnails, media
 * sources and animation frames. At each item's end a copy is appended and the clip is reset. When
 * parsing finishes on the main thread, the list replaces the feed's items and observers receive
 * it.
 */
package unnamed;

import android.os.AsyncTask;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.sax.TextElementListener;
import android.text.Html;
import android.util.Xml;

import com.valteno.android.common.dates.WDTDate;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The RssFeed object handles downloading, parsing, and managing a list of RSS items from an RSS XML feed.
 */
public class RssFeed extends ListFeed {
    /**
     * Fixed at construction and returned as the request url.
     */
    private String url;

    public RssFeed(String url) {
        this.url = url;
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected Map<String, String> buildQueryParams()
    {
        // No query parameters are added to the url.
        return null;
    }

    @Override
    protected void onResponse(Object responseBytes, String errorMessage) {
        // Parse the xml in a separate thread then notify observers

        if (responseBytes != null) {
            // A null response is ignored, leaving items as they were and notifying no one. The
            // bytes are decoded with the platform's default charset.
            byte[] bytes = (byte[])responseBytes;
            ThreadUtils.executeAsyncTask(new RssParser(this), new String[]{new String(bytes)});
        }
    }


    /**
     * Helper class for parsing RSS feeds on a background thread.
     */
    private static class RssParser extends AsyncTask {
        /**
         * Weak so a pending parse does not keep a discarded feed alive; if the feed is gone, the
         * parsed list is dropped.
         */
        private WeakReference<RssFeed> feedRef;

        RssParser(RssFeed feed) {
            feedRef = new WeakReference<RssFeed>(feed);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // params holds one element, the XML text passed by onResponse.
            return parseFeed((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onFeedParsed((ArrayList<VideoClip>)result);
        }

        protected ArrayList<VideoClip> parseFeed(String... params) {

            final ArrayList<VideoClip> items = new ArrayList<VideoClip>();
            // One clip is shared by every listener below and reused for each item; reset clears it
            // before the first item starts.
            final VideoClip clip = new VideoClip();
            clip.reset();

            RootElement rss = new RootElement("rss");
            Element channel = rss.getChild("channel");
            Element item = channel.getChild("item");
            item.setEndElementListener(new EndElementListener() {
                                           @Override
                                           public void end() {
                                               // A copy is stored because the clip is reset and
                                               // reused; adding the clip itself would leave every
                                               // list entry pointing at the same object.
                                               items.add(clip.copy());
                                               clip.reset();
                                           }
                                       }
            );

            item.getChild("title").setEndTextElementListener(new EndTextElementListener() {
                                                                 @Override
                                                                 public void end(String title) {
                                                                     // A later title element in the same item overwrites
                                                                     // an earlier one.
                                                                     clip.title = title;
                                                                 }
                                                             }
            );

            item.getChild("link").setTextElementListener(new TextElementListener() {
                                                             @Override
                                                             public void start(Attributes attributes) {
                                                                 // An href attribute on the link gives the clip link;
                                                                 // the link's text, when not empty, overrides it at
                                                                 // the element's end.
                                                                 String text = attributes.getValue("href");
                                                                 if (text != null)
                                                                     clip.link = text;
                                                             }

                                                             @Override
                                                             public void end(String text) {
                                                                 // Empty text keeps the href value taken at the
                                                                 // start, so an element with only an href still sets
                                                                 // the link.
                                                                 if (text != null && !text.equals("")) clip.link = text;
                                                             }
                                                         }
            );

            item.getChild("description").setEndTextElementListener(new EndTextElementListener() {
                                                                       @Override
                                                                       public void end(String text) {

                                                                           if (text != null) {
                                                                               // fromHtml decodes entities and markup; the three
                                                                               // patterns then replace leftover tags of the listed
                                                                               // names with a space, first self-closing ones such
                                                                               // as "<br/>", then opening ones with attributes,
                                                                               // then closing ones.
                                                                               text = Html.fromHtml(text).toString();
                                                                               text = text.replaceAll("<(img|input|br|hr|link|base|basefont|frame|iframe|meta|area|col|param|div|span).*?/>", " ");
                                                                               text = text.replaceAll("<(img|input|br|hr|link|base|basefont|frame|iframe|meta|area|col|param|div|span).*?>", " ");
                                                                               text = text.replaceAll("</(img|input|br|hr|link|base|basefont|frame|iframe|meta|area|col|param|div|span)>", " ");
                                                                               // Newlines, non-breaking spaces and object
                                                                               // replacement characters become plain spaces.
                                                                               text = text.replace('\n', ' ');
                                                                               text = text.replace('\u00A0', ' ');
                                                                               text = text.replace('\uFFFC', ' ');
                                                                               // A single pass turns each pair of spaces into one,
                                                                               // so runs are shortened but not always to one: four
                                                                               // spaces become two, and three become two.
                                                                               text = text.replaceAll("  ", " ");
                                                                               text = text.trim();
                                                                               clip.description = text;
                                                                           } else
                                                                               clip.description = "";
                                                                       }
                                                                   }

            );

            item.getChild("pubDate").setEndTextElementListener(new EndTextElementListener() {
                                                                   @Override
                                                                   public void end(String time) {

                                                                       // Blank dates are skipped, and an unparseable one
                                                                       // leaves startTime as reset set it.
                                                                       if (StringUtils.hasValue(time)) {
                                                                           GregorianCalendar date = (GregorianCalendar) DateUtils.parseHttpDate(time);
                                                                           if (date != null) {
                                                                               clip.startTime = new WDTDate(date);
                                                                           }
                                                                       }
                                                                   }
                                                               }
            );

            item.getChild("guid").setEndTextElementListener(new EndTextElementListener() {
                                                                @Override
                                                                public void end(String id) {
                                                                    // The guid text is stored as given.
                                                                    clip.guid = id;
                                                                }
                                                            }
            );

            Element enclosure = item.getChild("enclosure");
            enclosure.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attrs) {
                    // Each enclosure element replaces the previous one, so only the last in an
                    // item is kept.
                    clip.enclosure = new Label();
                    clip.enclosure.type = attrs.getValue("type");
                    clip.enclosure.url = attrs.getValue("url");
                }
            });

            // Parse media:thumbnail

            Element thumbnail = item.getChild("http://search.yahoo.com/mrss/", "thumbnail");
            thumbnail.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attrs) {
                    String widthStr = attrs.getValue("width");
                    String heightStr = attrs.getValue("height");
                    ImageSource image = new ImageSource();
                    image.url = attrs.getValue("url");
                    image.size = new Size();
                    // A missing width or height gives 0; one that is not a number leaves the rest
                    // of the size at 0.
                    try {
                        image.size.width = (widthStr != null) ? Float.parseFloat(widthStr) : 0;
                        image.size.height = (heightStr != null) ? Float.parseFloat(heightStr) : 0;
                    } catch (NumberFormatException e) {
                        // Use default
                    }
                    // Every thumbnail element is appended, including ones without a url.
                    clip.thumbnails.add(image);
                }
            });

            // Parse media:content

            Element mediaContent = item.getChild("http://search.yahoo.com/mrss/", "content");
            mediaContent.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attrs) {
                    // Media content directly under the item is appended to the same sources list
                    // as grouped content below, so both forms mix in document order.
                    clip.sources.add(parseMediaContent(attrs));
                }
            });

            // -- Parse media:group

            Element mediaGroup = item.getChild("http://search.yahoo.com/mrss/", "group");
            Element mediaGroupContent = mediaGroup.getChild("http://search.yahoo.com/mrss/", "content");
            mediaGroupContent.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attrs) {
                    // Content inside a media group is handled like ungrouped content.
                    clip.sources.add(parseMediaContent(attrs));
                }
            });

            // -- Parse animation stuff

            Element animation = item.getChild("urn:x-valteno.com:rss-animation-extension-1.0", "animation");
            animation.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attrs) {

                    // Every animation attribute is required; a missing or non-numeric one leaves
                    // the clip without an animation.
                    try {
                        int width = Integer.parseInt(attrs.getValue("width"));
                        int height = Integer.parseInt(attrs.getValue("height"));
                        int cycles = Integer.parseInt(attrs.getValue("cycles"));
                        float frameDuration = Float.parseFloat(attrs.getValue("frameDuration"));
                        float pauseDuration = Float.parseFloat(attrs.getValue("pauseDuration"));

                        // The canvas size, cycle count and both durations are stored on one frame
                        // object that later frame elements add urls to.
                        Size canvasSize = new Size(width, height);
                        Thumbnail frame = new Thumbnail();
                        frame.size = canvasSize;
                        frame.cycles = cycles;
                        frame.frameDuration = frameDuration;
                        frame.pauseDuration = pauseDuration;
                        clip.animation = frame;
                    } catch (NumberFormatException e) {
                        // Cleared so the frame listener below ignores this animation's frames.
                        clip.animation = null;
                    }
                }
            });

            Element frame = animation.getChild("urn:x-valteno.com:rss-animation-extension-1.0", "frame");
            frame.setStartElementListener(new StartElementListener() {
                @Override
                public void start(Attributes attrs) {
                    // The frame is stored on the clip when the animation element starts, so frame
                    // children can add to it here, unless the animation was left out.
                    if (clip.animation != null) {
                        // Frame urls are kept in document order.
                        clip.animation.frameUrls.add(attrs.getValue("url"));
                    }
                }
            });

            // On a SAX error the trace is printed and the items completed before it are still
            // returned.
            try {
                Xml.parse(new String(params[0]), rss.getContentHandler());
            }
            catch (SAXException e) {
                e.printStackTrace();
            }

            return items;
        }

        protected void onFeedParsed(ArrayList<VideoClip> clips) {
            RssFeed feed = feedRef.get();
            if (feed != null) {
                // The parsed list replaces items wholesale, and observers are notified every time,
                // even when the content is unchanged.
                feed.items = clips;
                feed.setChanged();
                feed.notifyObservers(clips);
            }
        }

        /**
         * Copies url, type and medium as given, and reads the numeric attributes with defaults of
         * 0.
         */
        private VideoSource parseMediaContent(Attributes attributes) {
            // Parse and create a media content entry
            VideoSource source = new VideoSource();
            source.url = attributes.getValue("url");
            source.mimeType = attributes.getValue("type");
            source.type = attributes.getValue("medium");
            try {
                String bitrate = attributes.getValue("bitrate");
                String fileSize = attributes.getValue("fileSize");
                // A missing bitrate or fileSize gives 0; if either is not a whole number, both are
                // reset to 0.
                source.bitrate = Long.parseLong((bitrate != null) ? bitrate : "0");
                source.fileSize = Long.parseLong((fileSize != null) ? fileSize : "0");
            } catch (NumberFormatException e) {
                source.bitrate = 0;
                source.fileSize = 0;
            }

            String duration = attributes.getValue("duration");
            // Duration is multiplied by 1000, so "30" gives 30000; one that is not a whole number
            // gives 0.
            try {
                source.duration = Long.parseLong((duration != null) ? duration : "0") * DateUtils.millisPerSecond;
            } catch (NumberFormatException e) {
                source.duration = 0;
            }

            source.size = new Size();
            String width = attributes.getValue("width");
            String height = attributes.getValue("height");
            // A blank width or height gives 0; one that is not a number leaves the rest of the
            // size at 0.
            try {
                source.size.width = StringUtils.hasValue(width) ? Float.parseFloat(width) : 0;
                source.size.height = StringUtils.hasValue(height) ? Float.parseFloat(height) : 0;
            } catch (NumberFormatException e) {
                // Use default
            }

            return source;
        }
    }


}
