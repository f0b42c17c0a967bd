/*
 * Loads a table of font families from an XML resource and hands out Typeface objects by family
 * name and style code. initialize walks the XML with a pull parser. Each family element becomes a
 * Font, its name entries fill that font's alias list, and each file entry is loaded from the app
 * assets as a Typeface, with its style code taken from the file name's ending. get then searches
 * that table, so initialize must complete once before any get call, or get throws. The one shared
 * instance is reached through getInstance.
 */
package com.quavoria.main.font;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.view.InflateException;

import com.quavoria.main.AppUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class FontManager {
   
   /**
    * The JVM creates INSTANCE only when getInstance first touches this holder class, and class
    * initialization runs once even with concurrent callers.
    */
   private static class InstanceHolder {
      private static final FontManager INSTANCE = new FontManager();
   }
   
   public static FontManager getInstance() {
      return InstanceHolder.INSTANCE;
   }
   
   /**
    * Style codes stored in FontStyle.style and passed to get. REGULAR (0) is also used for
    * unrecognized file names and for negative style requests.
    */
   public static final int REGULAR                       = 0;
   public static final int BLACK                         = 1;
   public static final int BLACK_ITALIC                  = 2;
   public static final int BOLD                          = 3;
   public static final int BOLD_CONDENSED                = 4;
   public static final int BOLD_CONDENSED_ITALIC         = 5;
   public static final int BOLD_ITALIC                   = 6;
   public static final int CONDENSED                     = 7;
   public static final int CONDENSED_ITALIC              = 8;
   public static final int ITALIC                        = 9;
   public static final int LIGHT                         = 10;
   public static final int LIGHT_ITALIC                  = 11;
   public static final int MEDIUM                        = 12;
   public static final int MEDIUM_ITALIC                 = 13;
   public static final int THIN                          = 14;
   public static final int THIN_ITALIC                   = 15;
   
   /**
    * One family entry: families holds every name that get accepts for it, and styles holds one
    * loaded Typeface per file entry.
    */
   private class Font {
      List<String>      families;
      List<FontStyle>   styles;
   }
   
   private class FontStyle {
      /**
       * Starts at -1, but initialize always overwrites it, because its suffix chain ends in a
       * REGULAR fallback.
       */
      int            style  = -1;
      Typeface       font;
   }

   private List<Font>   mFonts;
   /**
    * Parser state kept across events. Each flag is true between the start and end of a name or
    * file element, so the next TEXT event is read as an alias or as an asset path.
    */
   private boolean      isName      = false;
   private boolean      isFile      = false;
   /**
    * Set only after the whole document parses; get refuses to run until then.
    */
   private boolean      initialized = false;
   
   private static final String TAG_FAMILY = "family";
   private static final String TAG_NAME   = "name";
   private static final String TAG_FILE   = "file";
   private static final String TAG_NAMESET = "nameset";
   private static final String TAG_FILESET = "fileset";
   
   /**
    * Every suffix starts with a hyphen, so none is the end of another. For example,
    * "Sans-BoldItalic.ttf" ends with "-BoldItalic.ttf" but not with "-Italic.ttf", and the order
    * of the checks below does not change which style is picked.
    */
   private static final String STYLE_BLACK                  = "-Black.ttf";
   private static final String STYLE_BLACK_ITALIC           = "-BlackItalic.ttf";
   private static final String STYLE_BOLD                   = "-Bold.ttf";
   private static final String STYLE_BOLD_CONDENSED         = "-BoldCondensed.ttf";
   private static final String STYLE_BOLD_CONDENSED_ITALIC  = "-BoldCondensedItalic.ttf";
   private static final String STYLE_BOLD_ITALIC            = "-BoldItalic.ttf";
   private static final String STYLE_CONDENSED              = "-Condensed.ttf";
   private static final String STYLE_CONDENSED_ITALIC       = "-CondensedItalic.ttf";
   private static final String STYLE_ITALIC                 = "-Italic.ttf";
   private static final String STYLE_LIGHT                  = "-Light.ttf";
   private static final String STYLE_LIGHT_ITALIC           = "-LightItalic.ttf";
   private static final String STYLE_MEDIUM                 = "-Medium.ttf";
   private static final String STYLE_MEDIUM_ITALIC          = "-MediumItalic.ttf";
   private static final String STYLE_REGULAR                = "-Regular.ttf";
   private static final String STYLE_THIN                   = "-Thin.ttf";
   private static final String STYLE_THIN_ITALIC            = "-ThinItalic.ttf";


   
   /**
    * The family list is replaced at the start, so a second call discards the families loaded
    * earlier. Parse and I/O errors are rethrown as InflateException and leave initialized as it
    * was. The parser is closed in every case. Font paths are resolved against the given context's
    * assets.
    */
   public void initialize(Context context, int fontXmlResId)
   {
      XmlResourceParser parser = null;

      try {
         parser = context.getResources().getXml(fontXmlResId);
         mFonts = new ArrayList<Font>();
         
         int       type;
         Font      font = null;
         // Reads the current event, handles it, then advances with next() at the end of the loop
         // body. START_DOCUMENT and any other event types pass through the switch untouched.
         while ((type=parser.getEventType()) != XmlPullParser.END_DOCUMENT) {
            String name;
            switch (type) {
               case XmlPullParser.START_TAG:
                  name = parser.getName();
                  if (name.equals(TAG_FAMILY)) {
                     // The new Font is added to mFonts only when its family element closes.
                     font = new Font();
                  } else if (name.equals(TAG_NAMESET)) {
                     // Alias text is stored only once this list exists; see the null check in the
                     // TEXT case.
                     font.families = new ArrayList<String>();
                  } else if (name.equals(TAG_FILESET)) {
                    font.styles = new ArrayList<FontStyle>();
                  } else if (name.equals(TAG_NAME)) {
                     isName = true;
                  } else if (name.equals(TAG_FILE)) {
                     isFile = true;
                  }
                  break;
               
               case XmlPullParser.END_TAG:
                  name = parser.getName();
                  if (name.equals(TAG_FAMILY)) {
                     if (font != null) {
                        mFonts.add(font);
                        font = null;
                     }
                  } else if (name.equals(TAG_NAME)) {
                     isName = false;
                  } else if (name.equals(TAG_FILE)) {
                     isFile = false;
                  }
                  break;
               
               case XmlPullParser.TEXT:
                  String content = parser.getText();
                  // Whitespace between tags also arrives as TEXT. It is ignored unless it falls
                  // inside a name or file element.
                  if (isName) {
                     if (font.families != null) {
                        font.families.add(content);
                     }
                  } else if (isFile) {
                     // A Typeface that fails to load is logged, and the style is still added with
                     // a null font, so get returns null for that style.
                     FontStyle style = new FontStyle();
                     try {
                        style.font = Typeface.createFromAsset(context.getAssets(), content);
                     } catch (Exception e) {
                        AppUtils.logException(e);
                     }
                     
                     // Picks the style code from the path's ending. For example,
                     // "fonts/Sans-LightItalic.ttf" gives LIGHT_ITALIC (11), and a path with none
                     // of these endings counts as REGULAR.
                     if (content.endsWith(STYLE_BLACK)) {
                        style.style = BLACK;
                     } else if (content.endsWith(STYLE_BLACK_ITALIC)) {
                        style.style = BLACK_ITALIC;
                     } else if (content.endsWith(STYLE_BOLD)) {
                        style.style = BOLD;
                     } else if (content.endsWith(STYLE_BOLD_CONDENSED)) {
                        style.style = BOLD_CONDENSED;
                     } else if (content.endsWith(STYLE_BOLD_CONDENSED_ITALIC)) {
                        style.style = BOLD_CONDENSED_ITALIC;
                     } else if (content.endsWith(STYLE_BOLD_ITALIC)) {
                        style.style = BOLD_ITALIC;
                     } else if (content.endsWith(STYLE_CONDENSED)) {
                        style.style = CONDENSED;
                     } else if (content.endsWith(STYLE_CONDENSED_ITALIC)) {
                        style.style = CONDENSED_ITALIC;
                     } else if (content.endsWith(STYLE_ITALIC)) {
                        style.style = ITALIC;
                     } else if (content.endsWith(STYLE_LIGHT)) {
                        style.style = LIGHT;
                     } else if (content.endsWith(STYLE_LIGHT_ITALIC)) {
                        style.style = LIGHT_ITALIC;
                     } else if (content.endsWith(STYLE_MEDIUM)) {
                        style.style = MEDIUM;
                     } else if (content.endsWith(STYLE_MEDIUM_ITALIC)) {
                        style.style = MEDIUM_ITALIC;
                     } else if (content.endsWith(STYLE_REGULAR)) {
                        style.style = REGULAR;
                     } else if (content.endsWith(STYLE_THIN)) {
                        style.style = THIN;
                     } else if (content.endsWith(STYLE_THIN_ITALIC)) {
                        style.style = THIN_ITALIC;
                     } else {
                        style.style = REGULAR;
                     }
                     
                     font.styles.add(style);
                  }
                  break;
            }
            
            parser.next();
         }
         
         initialized = true;
      } catch (XmlPullParserException e) {
         throw new InflateException("Error inflating font XML", e);
      } catch (IOException e) {
         throw new InflateException("Error inflating font XML", e);
      } finally {
         if (parser != null)
            parser.close();
      }
   }
   
   private FontManager() {
   }
   
   /**
    * Fonts are scanned in XML order. A Font whose alias matches but lacks the style does not end
    * the search, so a later family with the same alias can still supply it. The result is null
    * when no alias and style pair matches. A negative style is searched as REGULAR, so get("Sans",
    * -1) returns the same font as get("Sans", 0).
    */
   public Typeface get(String fontFamily, int style) throws FontManagerNoinitException {
      if (!initialized) {
         throw new FontManagerNoinitException("font manager must be initialized first. Call initialize()");
      }
      
      for (Font font : mFonts) {
         for (String family : font.families) {
            if (family.equals(fontFamily)) {
               if (style < 0)
                  style = REGULAR;
               
               for (FontStyle item : font.styles) {
                  if (item.style == style) {
                     return item.font;
                  }
               }
            }
         }
      }
      
      return null;
   }
   
   /**
    * Lets callers check readiness before get, instead of catching FontManagerNoinitException.
    */
   public boolean isInitialized() {
      return initialized;
   }
}
