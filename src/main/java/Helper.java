/*
 * Holds static state and helpers shared across the program. Texts and config are read lazily from
 * resource files of "id=text" lines and looked up by the decimal id. Records keep a single record,
 * number 1, per store. Images are cached by id, and a Form created on demand reports the screen
 * size. Form and the run loop share the key field: Form writes it, and the run loop reads and
 * clears it.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// ============================================================
//  Shared services: records, texts, config values, images,
//  soft-key commands and the pending key.
// ============================================================
public final class Helper
{
    // Pending key code, set by Form.keyPressed
    static int key;

    // Tables of "id=text" lines, read once
    static Hashtable texts;
    static Hashtable config;

    // Command id -> label text id
    static Hashtable commands = new Hashtable();
    private static Hashtable images = new Hashtable();
    /**
     * Created on first use and used only for its width and height.
     */
    private static Form measure;

    // ========== RECORDS ==========

    static byte[] loadRecord(String name)
    {
        // Any failure, including a store that does not exist, returns null.
        try {
            RecordStore r = RecordStore.openRecordStore(name, false);
            byte[] data = r.getRecord(1);
            r.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    static void saveRecord(String name, byte[] data)
    {
        try {
            RecordStore r = RecordStore.openRecordStore(name, true);
            // The first save adds the record; later saves overwrite record 1. Errors are ignored.
            if (r.getNumRecords() == 0) r.addRecord(data, 0, data.length);
            else r.setRecord(1, data, 0, data.length);
            r.closeRecordStore();
        } catch (Exception e) {}
    }

    // ========== TEXTS AND CONFIG ==========

    private static Hashtable readTable(String file)
    {
        Hashtable t = new Hashtable();
        try {
            InputStream in = Helper.class.getResourceAsStream(file);
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int c; (c = in.read()) != -1; ) b.write(c);
            in.close();
            // The newline added at the end lets a last line without one still be parsed.
            String s = new String(b.toByteArray(), "UTF-8") + "\n";
            for (int p = 0, n; (n = s.indexOf('\n', p)) >= 0; p = n + 1) {
                String line = s.substring(p, n).trim();
                // eq > 0 skips lines with no '=' or with an empty key; a repeated key keeps its
                // last value.
                int eq = line.indexOf('=');
                if (eq > 0) t.put(line.substring(0, eq), line.substring(eq + 1));
            }
        } catch (Exception e) {}
        return t;
    }

    static String getText(int id)
    {
        // Returns null for an id that is not in the table.
        if (texts == null) texts = readTable("/texts.txt");
        return (String) texts.get("" + id);
    }

    static String getConfig(int id)
    {
        if (config == null) config = readTable("/config.txt");
        return (String) config.get("" + id);
    }

    // Replaces %0, %1, ... with the values
    static String formatText(String text, String[] values)
    {
        for (int i = 0; i < values.length; i++) {
            String mark = "%" + i;
            // p moves past the inserted value, so that value is not scanned again. With "%0 of %1"
            // and {"3","5"}, the result is "3 of 5".
            for (int p = 0; (p = text.indexOf(mark, p)) >= 0; p += values[i].length())
                text = text.substring(0, p) + values[i] + text.substring(p + mark.length());
        }
        return text;
    }

    static String getLanguage()
    {
        String locale = System.getProperty("microedition.locale");
        // Takes the first two characters, e.g. "fr-FR" gives "fr"; "en" is used when the property
        // is absent.
        return locale == null ? "en" : locale.substring(0, 2);
    }

    // ========== IMAGES AND SCREEN ==========

    static Image loadImage(int id)
    {
        Image img = (Image) images.get("" + id);
        if (img == null) {
            try {
                // On failure nothing is cached and null is returned, so the next call tries again.
                images.put("" + id, img = Image.createImage("/" + id + ".png"));
            } catch (Exception e) {}
        }
        return img;
    }

    static void releaseResources()
    {
        // Cached images are dropped and texts reload on the next getText; config is kept.
        images = new Hashtable();
        texts = null;
    }

    static int getScreenWidth()
    {
        if (measure == null) measure = new Form();
        return measure.getWidth();
    }

    static int getScreenHeight()
    {
        if (measure == null) measure = new Form();
        return measure.getHeight();
    }

    // ========== COMMANDS AND KEYS ==========

    // The icon and type are accepted but not used
    static void registerCommand(int id, int textId, Image icon, int type)
    {
        // The id is stored as a string so that Form.paint can look it up with "" + id; registering
        // the same id again replaces its label.
        commands.put("" + id, new Integer(textId));
    }

    static void resetKeyState()
    {
        key = 0;
    }
}
