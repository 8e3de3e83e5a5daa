/*
 * Reads a settings property list through SAX callbacks and writes its string and boolean values
 * into Android SharedPreferences files. The top-level dict holds one nested dict per preference
 * set, and each set gets its own preferences file named after its key. Inside a modules array,
 * each dict gets a separate module file instead. startElement and endElement track the nesting
 * with a group of in* flags, characters fills a shared text buffer, and each closed string, true
 * or false element writes one value through the set* helpers. A separate state file records the
 * names and counts of the files written, and endDocument adds a marker to it only when every
 * commit succeeded and the plist was closed.
 */
package com.prilaria.android.southbeachdiet.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse state lives in instance fields, and startDocument resets only the text buffer and the
 * opened files, so each document needs a new instance.
 */
public class SbdContentParserHandlerSettings extends DefaultHandler {

    // Parses a settings plist and stores all settings in SharedPreferences.

    // __parsed_settings_state_prefs_v2__ -- pref_set_count, pref_set_v2_%d, (module_count, module_v2_%d)
    // __resource_id_name_map_prefs_v2__ -- resource id => name settings map

    public static final String LOGTAG = SbdContentParserHandlerSettings.class.getSimpleName();

    // State Preference Settings
    public static final String PARSED_SETTINGS_STATE = "__parsed_settings_state_prefs_v2__";
    /**
     * Keys in the state file. pref_set_count holds how many preference sets were opened, and
     * pref_set_v2_N holds the name of the set at index N. With three sets, the names sit under
     * pref_set_v2_0 to pref_set_v2_2.
     */
    public static final String PREF_SET_COUNT = "pref_set_count";
    public static final String PREF_SET_NAME_KEY_FORMAT = "pref_set_v2_%d";
    /**
     * Key whose value is an array of module dicts. It is matched ignoring case when the key
     * element closes.
     */
    public static final String MODULES = "modules";
    public static final String MODULE_COUNT = "module_count";
    /**
     * Module file names come from this format and a running index, e.g. module_v2_0, and that name
     * is also stored under itself as a key in the state file.
     */
    public static final String MODULE_PREFS_SET_NAME_FORMAT = "module_v2_%d";
    public static final String RESOURCE_MAP = "__resource_id_name_map_prefs_v2__";

    // Global Preference Sets
    public static final String GENERAL = "general";
    /**
     * GENERAL and APPEARANCE name dicts inside a preference set. No file is opened for them, so
     * their entries go into the enclosing set's file.
     */
    public static final String APPEARANCE = "appearance";

    // magic number meaning that settings have been parsed OK
    public static final String OK = "___ok___";
    /**
     * Stored under OK by endDocument. startDocument removes that key, so it is present only after
     * a parse whose commits all succeeded.
     */
    public static final int OK_MAGIC = 0xa0a1;

    // =============================================================================================

    // defines the way to convert a key
    private enum ConvertType {
        /**
         * NONE stores the text as a String, INT parses decimal, INT_HEX_COLOR parses hex into an
         * ARGB int and FLOAT parses a float.
         */
        CONVERT_TYPE_NONE,
        CONVERT_TYPE_INT,
        CONVERT_TYPE_INT_HEX_COLOR,
        CONVERT_TYPE_FLOAT
    }

    /**
     * Lookup is by exact key name. Keys absent from the map are stored as strings, and the map is
     * filled once in the static block and only read after that.
     */
    private static Map<String, ConvertType> convertTypes = new HashMap<String, ConvertType>();

    // allow some general logging
    private boolean trace = false;

    // application context to access shared settings
    private Context context;

    // keep track of parse state
    private boolean ok = true;

    // collects the text of the current element
    private StringBuilder builder;

    // keep track of where we are in the plist file
    private boolean inPlist = false;

    // high level category we are in
    private boolean inArray = false;
    /**
     * Set in startElement and cleared in endElement. Together these flags decide which file a
     * value goes to and which dict a close tag ends.
     */
    private boolean inDict = false;
    private boolean inKVPair = false;
    private boolean inKey = false;
    /**
     * Text of the last closed key element, used as the name of a preference set whose dict follows
     * it. It is cleared after each value and whenever a dict or array closes.
     */
    private String currentKey = "";
    private boolean inString = false;
    private String currentString = "";
    private boolean inBool = false;

    /**
     * True from the close of the modules key until the modules array closes. While it is set,
     * every value goes to the current module file.
     */
    private boolean inModules = false;
    private boolean inModulesArray = false;
    private boolean inModuleDict = false;
    private boolean inPrefSetDict = false;

    private boolean inGeneralDict = false;
    private boolean inAppearanceDict = false;

    private String currentPrefSetName = "";
    /**
     * Only ever incremented, so module file names keep counting up across all preference sets of
     * one document.
     */
    private int currentModuleIndex = 0;
    private String currentModulePrefSetName = "";
    private int currentPrefSetIndex = 0;

    // =============================================================================================

    private SharedPreferences parsedSettingsStatePrefSet;
    private SharedPreferences resourceMapPrefSet;

    // map current item to its shared preferences
    private SharedPreferences currentPrefSet;
    /**
     * currentPrefSet is opened when a preference set dict starts and nulled when it ends;
     * currentModulePrefSet is handled the same way for each module dict.
     */
    private SharedPreferences currentModulePrefSet;

    // first initialize convert types value 'map'
    static {
        // ConvertType.CONVERT_TYPE_INT);
        convertTypes.put("start_page_index", ConvertType.CONVERT_TYPE_INT);
        convertTypes.put("sort_order", ConvertType.CONVERT_TYPE_INT);

        // ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("title_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("list_title_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("list_subtitle_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("date_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("text_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);

        convertTypes.put("link_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("instructions_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("input_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("no_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("confirmation_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);

        convertTypes.put("category_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("list_folder_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("list_date_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("list_more_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("selector_tint_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);

        convertTypes.put("topic_name_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("folder_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("post_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("cancel_button_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("login_button_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);

        convertTypes.put("save_button_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("post_button_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("done_button_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("reply_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);

        convertTypes.put("login_email_title_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("login_password_title_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);
        convertTypes.put("login_remember_title_font_color", ConvertType.CONVERT_TYPE_INT_HEX_COLOR);

        // ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("title_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("list_title_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("list_subtitle_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("date_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("text_font_size", ConvertType.CONVERT_TYPE_FLOAT);

        convertTypes.put("link_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("instructions_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("input_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("no_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("confirmation_font_size", ConvertType.CONVERT_TYPE_FLOAT);

        convertTypes.put("category_font_size", ConvertType.CONVERT_TYPE_FLOAT);

        convertTypes.put("list_folder_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("list_date_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("list_more_font_size", ConvertType.CONVERT_TYPE_FLOAT);

        convertTypes.put("topic_name_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("folder_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("post_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("cancel_button_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("login_button_font_size", ConvertType.CONVERT_TYPE_FLOAT);

        convertTypes.put("save_button_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("post_button_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("done_button_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("reply_font_size", ConvertType.CONVERT_TYPE_FLOAT);

        convertTypes.put("login_email_title_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("login_password_title_font_size", ConvertType.CONVERT_TYPE_FLOAT);
        convertTypes.put("login_remember_title_font_size", ConvertType.CONVERT_TYPE_FLOAT);
    }



    // =============================================================================================



    public SbdContentParserHandlerSettings(Context context) {
        // The context is used only to open SharedPreferences files, all in MODE_PRIVATE.
        this.context = context;
    }



    // =============================================================================================



    public void setString(SharedPreferences prefs, final String key, final String val) {
        // Each write uses its own editor and a synchronous commit(), so a value is on disk before
        // the next element is handled. Because && short-circuits, once ok is false commit() is no
        // longer called, and later puts stay in editors that are never committed.
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, val);
        ok = ok && editor.commit();

        if (trace) {
            Log.v(LOGTAG, (inModules ? currentModulePrefSetName : currentPrefSetName) + " " + key + "=" + val + "[" + ok + "]");
        }
    }

    public void setInt(SharedPreferences prefs, final String key, final int val) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, val);
        ok = ok && editor.commit();

        if (trace) {
            // Unlike the other setters, this one names the state file when that is the target,
            // since the counts are written through setInt.
            String prefSetName = prefs == parsedSettingsStatePrefSet ? PARSED_SETTINGS_STATE :
                prefs == resourceMapPrefSet ? RESOURCE_MAP :
                inModules ? currentModulePrefSetName : currentPrefSetName;

            // %#x prints the int in hex with a 0x prefix, e.g. 0xff336699 for an opaque color.
            Log.v(LOGTAG, prefSetName + " " + key + "=" + val + " (" + String.format("%#x", val) + ") [" + ok + "]");
        }
    }

    public void setFloat(SharedPreferences prefs, final String key, final float val) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(key, val);
        ok = ok && editor.commit();

        if (trace) {
            Log.v(LOGTAG, (inModules ? currentModulePrefSetName : currentPrefSetName) + " " + key + "=" + val + "[" + ok + "]");
        }
    }

    public void setBoolean(SharedPreferences prefs, final String key, final boolean val) {
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, val);
        ok = ok && editor.commit();

        if (trace) {
            Log.v(LOGTAG, (inModules ? currentModulePrefSetName : currentPrefSetName) + " " + key + "=" + val + "[" + ok + "]");
        }
    }



    // =============================================================================================



    private void setCurrentPrefString(final String key, final String val) {
        // Values go to the module file while a modules array is open, and to the current
        // preference set file otherwise. A value must therefore arrive inside a set or module
        // dict, since outside one the target is null.
        setString(inModules ? currentModulePrefSet : currentPrefSet, key, val);
    }

    private void setCurrentPrefInt(final String key, final int val) {
        setInt(inModules ? currentModulePrefSet : currentPrefSet, key, val);
    }

    private void setCurrentPrefFloat(final String key, final float val) {
        setFloat(inModules ? currentModulePrefSet : currentPrefSet, key, val);
    }

    private void setCurrentPrefBoolean(final String key, final boolean val) {
        setBoolean(inModules ? currentModulePrefSet : currentPrefSet, key, val);
    }



    // =============================================================================================



    private void setCurrentPrefWithConvertedValue(final String key, final String val) {

        // The HashMap lookup is case-sensitive, so Title_Font_Color falls through to NONE and is
        // stored as a String.
        ConvertType convertType = convertTypes.get(key);
        if (convertType == null) {
            convertType = ConvertType.CONVERT_TYPE_NONE;
        }

        switch (convertType) {
        case CONVERT_TYPE_INT: {
            // Integer.valueOf throws NumberFormatException for text such as 1.5, and the exception
            // leaves the parse. For example, a sort_order of 3 is stored as the int 3.
            int intVal = Integer.valueOf(val);
            setCurrentPrefInt(key, intVal);
            break;
        }
        // Example: 336699 parses to 0x00336699 and, having six digits, becomes 0xff336699.
        // ff336699 parses to the long 4281558681, which the cast turns into the same int
        // 0xff336699. A leading # or 0x makes parseLong throw NumberFormatException.
        case CONVERT_TYPE_INT_HEX_COLOR: {
            // parse as long so values with a high alpha byte (e.g. ff......) fit into an int
            int intVal = (int) Long.parseLong(val, 16);

            // if we have a value with no alpha - force it to be full alpha
            switch(val.length()) {
            case 6:     // no alpha val - force full alpha
                intVal = Color.rgb(Color.red(intVal), Color.green(intVal), Color.blue(intVal));
                break;
            case 8:     // with alpha - leave as is
                break;
            // Other lengths are stored as parsed, e.g. fff gives 0x00000fff with zero alpha.
            default:
                Log.w(LOGTAG, "unhandled color value length color=" + val);
                break;
            }

            setCurrentPrefInt(key, intVal);
            break;
        }
        case CONVERT_TYPE_FLOAT: {
            // Float.valueOf accepts both 14 and 14.5, so font sizes are stored as floats even when
            // written as whole numbers.
            float floatVal = Float.valueOf(val);
            setCurrentPrefFloat(key, floatVal);
            break;
        }
        case CONVERT_TYPE_NONE:
        default:
            // Unmapped keys keep the trimmed text as a String.
            setCurrentPrefString(key, val);
            break;
        }
    }



    // =============================================================================================



    @Override
    public void startDocument() throws SAXException {
        super.startDocument();

        // One buffer serves all elements and is cleared only at each end tag. Whitespace between
        // tags therefore lands in the next element's text, which is why key and string text is
        // trimmed.
        builder = new StringBuilder();

        // parsedSettingsStatePrefs contains top level state preferences
        parsedSettingsStatePrefSet = context.getSharedPreferences(PARSED_SETTINGS_STATE, Context.MODE_PRIVATE);
        // An earlier parse's marker goes first, so a parse that breaks off is not taken as done.
        parsedSettingsStatePrefSet.edit().remove(OK).commit();
        resourceMapPrefSet = context.getSharedPreferences(RESOURCE_MAP, Context.MODE_PRIVATE);
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, name, attributes);

        // Element names are compared ignoring case. The asserts record the expected nesting and
        // run only when Java assertions are enabled.
        if (localName.equalsIgnoreCase("key")) {
            assert(inDict && TextUtils.isEmpty(currentKey));
            inKey = true;
            inKVPair = true;
        } else if (localName.equalsIgnoreCase("string")) {
            assert(inKVPair && inBool == false && TextUtils.isEmpty(currentString));
            inString = true;
        } else if (localName.equalsIgnoreCase("true")) {
            assert(inKVPair && inString == false);
            inBool = true;
        } else if (localName.equalsIgnoreCase("false")) {
            assert(inKVPair && inString == false);
            inBool = true;
        } else if (localName.equalsIgnoreCase("dict")) {
            assert(inPlist);

            // The same dict tag means different things by context. A dict inside the top dict,
            // while no set is open, starts a preference set named by the preceding key. Inside a
            // set, a general or appearance key starts a subsection, and inside modules each dict
            // starts a module file. Otherwise the dict is the top dict.
            if (inDict && inPrefSetDict == false) {
                assert(inModules == false && TextUtils.isEmpty(currentKey) == false && TextUtils.isEmpty(currentPrefSetName));

                currentPrefSetName = currentKey;
                // Example: key Home followed by a dict opens the preferences file Home.
                currentPrefSet = context.getSharedPreferences(currentPrefSetName, Context.MODE_PRIVATE);
                // Records the set count, this set included, and the set's name in the state file
                // before any of its values are written.
                setInt(parsedSettingsStatePrefSet, PREF_SET_COUNT, currentPrefSetIndex + 1);
                setString(parsedSettingsStatePrefSet, String.format(PREF_SET_NAME_KEY_FORMAT, currentPrefSetIndex++), currentPrefSetName);

                currentKey = "";
                inPrefSetDict = true;
            } else if (currentKey.equalsIgnoreCase(GENERAL)) {
                assert(inPrefSetDict == true && inAppearanceDict == false);

                currentKey = "";
                inGeneralDict = true;
            } else if (currentKey.equalsIgnoreCase(APPEARANCE)) {
                assert(inPrefSetDict == true && inGeneralDict == false);

                currentKey = "";
                inAppearanceDict = true;
            } else if (inModules) {
                assert(inPrefSetDict == true && parsedSettingsStatePrefSet != null && TextUtils.isEmpty(currentModulePrefSetName));

                // The first module gives module_v2_0, and the post-increment leaves the index at
                // 1.
                currentModulePrefSetName = String.format(MODULE_PREFS_SET_NAME_FORMAT, currentModuleIndex++);
                currentModulePrefSet = context.getSharedPreferences(currentModulePrefSetName, Context.MODE_PRIVATE);

                // Written after the increment, so it holds the number of modules seen so far.
                // After the first module it is 1. The module's name goes under its own key, apart
                // from the preference set names.
                setInt(parsedSettingsStatePrefSet, MODULE_COUNT, currentModuleIndex);
                setString(parsedSettingsStatePrefSet, currentModulePrefSetName, currentModulePrefSetName);
                inModuleDict = true;
            } else {
                assert(inPrefSetDict == false);
                inDict = true;
            }

        } else if (localName.equalsIgnoreCase("array")) {
            assert(inPlist);

            // Only the modules array changes where values go; any other array just sets inArray.
            if (inModules) {
                inModulesArray = true;
            } else {
                inArray = true;
            }

        } else if (localName.equalsIgnoreCase("plist")) {
            inPlist = true;
        } else {
            // Other elements, such as integer or real, are only logged. Their text is discarded at
            // their end tag, so their values are never stored.
            Log.i(LOGTAG, "unhandled item=" + localName);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // SAX may deliver one element's text in several chunks, so text is appended rather than
        // assigned.
        builder.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);

        if (localName.equalsIgnoreCase("key")) {
            assert(inKey);
            // trim drops the whitespace the buffer picked up between tags.
            currentKey = builder.toString().trim();

            if (currentKey.equalsIgnoreCase(MODULES)) {
                assert(parsedSettingsStatePrefSet != null);
                assert(inGeneralDict == true);

                // The modules key switches routing to module files at once. The pair flags are
                // cleared because the value that follows is an array, not a string or boolean.
                inModules = true;
                currentKey = "";
                inString = false;
                inKVPair = false;
            } else if (currentKey.equalsIgnoreCase(GENERAL) || currentKey.equalsIgnoreCase(APPEARANCE)) {
                assert(inGeneralDict == false && inAppearanceDict == false);
            }
            inKey = false;

        } else if (localName.equalsIgnoreCase("string")) {
            assert(inString);
            currentString = builder.toString().trim();

            // store the value converted according to its key's type
            setCurrentPrefWithConvertedValue(currentKey, currentString);

            currentKey = "";
            currentString = "";
            inString = false;
            inKVPair = false;
        } else if (localName.equalsIgnoreCase("dict")) {

            // Close tags are matched innermost first: module, then subsection, then preference
            // set, then the top dict. The order matters because a module dict closes while
            // inGeneralDict and inPrefSetDict are still set.
            if (inModuleDict) {
                currentModulePrefSetName = "";
                currentModulePrefSet = null;
                inModuleDict = false;
            } else if (inGeneralDict) {
                inGeneralDict = false;
            } else if (inAppearanceDict) {
                inAppearanceDict = false;
            } else if (inPrefSetDict) {
                currentPrefSetName = "";
                currentPrefSet = null;
                inPrefSetDict = false;
            } else {
                inDict = false;
            }
            currentKey = "";

        } else if (localName.equalsIgnoreCase("array")) {

            // Closing the modules array ends module routing, so later values in the general dict
            // go back to the preference set file.
            if (inModulesArray) {
                assert(inModules == true && inModuleDict == false);
                inModulesArray = false;
                inModules = false;
            } else {
                inArray = false;
            }
            currentKey = "";

        } else if (localName.equalsIgnoreCase("true")) {
            assert(inKVPair && inBool);
            assert(TextUtils.isEmpty(currentKey) == false);

            // Boolean elements carry no text. The element name alone gives the value, which is
            // stored under the last key.
            setCurrentPrefBoolean(currentKey, true);

            inBool = false;
            inKVPair = false;
        } else if (localName.equalsIgnoreCase("false")) {
            assert(inKVPair && inBool);
            assert(TextUtils.isEmpty(currentKey) == false);

            setCurrentPrefBoolean(currentKey, false);

            inBool = false;
            inKVPair = false;
        } else if (localName.equalsIgnoreCase("plist")) {
            // Clearing inPlist here is what lets endDocument count the document as complete.
            assert(inArray == false && inDict == false);
            inPlist = false;
        } else {
            Log.i(LOGTAG, "unhandled item=" + localName);
        }

        // reset the text buffer for the next element
        builder.setLength(0);
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();

        // Besides every commit succeeding, ok now also requires that the closing plist tag was
        // seen.
        ok = ok && !inPlist;

        // mark the settings as parsed OK
        if (parsedSettingsStatePrefSet != null && ok) {
            // Written last, after all sets, names and counts, so its presence means the whole
            // document was stored.
            setInt(parsedSettingsStatePrefSet, OK, OK_MAGIC);
        }
    }

}
