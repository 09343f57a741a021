/*
 * Draws a full-screen canvas of rows and answers its keys. setLayout must come first, since it
 * creates the per-row arrays that setItem fills. fitToScreen then turns each row's text into
 * lines; until it runs, paint draws no text for that row. show makes the form current through the
 * display of AppLauncher.instance. keyPressed only stores the key in Helper.key, and the run loop
 * later passes that key to update, which moves the cursor or reports a choice.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================
//  Full-screen form: a title, rows of icons or wrapped text,
//  and two soft keys. Type 0 is a list with a cursor, type 1
//  a page of text.
// ============================================================
public final class Form extends Canvas
{
    // Command id on the left and right soft key; 0 = none
    int[] softKeys = new int[2];

    private int type;
    private int rows;
    /**
     * Index of the highlighted row; update moves it with wrap-around, and on text pages it stays
     * at 0.
     */
    private int cursor;
    private String title;
    String[] texts;
    private Image[][] icons;
    private int[] aligns;
    private int[] values;
    /**
     * One Vector of lines per row, filled by fitToScreen.
     */
    Vector[] lines;

    public Form()
    {
        setFullScreenMode(true);
    }

    // ========== LAYOUT ==========

    // The third argument is accepted but not used
    public final void setLayout(int type, int rows, int x)
    {
        // Replaces every per-row array, so rows set before this call are lost.
        this.type = type;
        this.rows = rows;
        texts = new String[rows];
        icons = new Image[rows][];
        aligns = new int[rows];
        values = new int[rows];
        lines = new Vector[rows];
    }

    public final void setTitle(String title, Image[] icons)
    {
        // The icons are accepted but not used.
        this.title = title;
    }

    public final void setItem(int row, int align, String text, Image[] icons, int value)
    {
        texts[row] = text;
        this.icons[row] = icons;
        aligns[row] = align;
        values[row] = value;
    }

    // Breaks each text into lines of width w, at spaces and at the two characters \n
    public final void fitToScreen(int w, int h, boolean b)
    {
        Font f = Font.getDefaultFont();
        for (int r = 0; r < rows; r++) {
            lines[r] = new Vector();
            // The added marker makes the last segment end with one, so the outer loop emits it
            // too; a null text becomes "" and yields no lines.
            String text = texts[r] == null ? "" : texts[r] + "\\n";
            // p = n + 2 skips both characters of the marker.
            for (int p = 0, n; (n = text.indexOf("\\n", p)) >= 0; p = n + 2) {
                String line = "";
                // With w equal to the width of "aa b", "aa bb\\ncc" yields "aa" (adding " bb" is
                // too wide), then "bb", then "cc" from the second segment.
                for (int q = p, s; q <= n; q = s + 1) {
                    s = text.indexOf(' ', q);
                    if (s < 0 || s > n) s = n;
                    String word = text.substring(q, s);
                    // The check needs a non-empty line, so a word wider than w still gets a line
                    // of its own.
                    if (line.length() > 0 && f.stringWidth(line + " " + word) > w) {
                        lines[r].addElement(line);
                        line = word;
                    } else {
                        line = line.length() > 0 ? line + " " + word : word;
                    }
                }
                lines[r].addElement(line);
            }
        }
    }

    // ========== DISPLAY AND KEYS ==========

    public final void show()
    {
        // AppLauncher must have been constructed, since its instance supplies the display.
        Display.getDisplay(AppLauncher.instance).setCurrent(this);
        repaint();
    }

    // Returns {row value, command id} for a soft key with a command, {row value, 0} for fire on a list
    public final int[] update(int key)
    {
        // -6 reads softKeys[0], the left key, and -7 reads softKeys[1], the right key; a key with
        // no command returns null.
        if (key == -6 || key == -7) {
            int id = softKeys[key == -6 ? 0 : 1];
            return id == 0 ? null : new int[] { values[cursor], id };
        }
        // Key 0 means no key is pending; text pages ignore everything but the soft keys.
        if (type != 0 || key == 0) return null;
        int action = getGameAction(key);
        if (action == FIRE) return new int[] { values[cursor], 0 };
        if (action == UP || action == DOWN) {
            // Adding rows - 1 steps up modulo rows: with 3 rows, UP from 0 gives 2.
            cursor = (cursor + (action == UP ? rows - 1 : 1)) % rows;
            repaint();
        }
        return null;
    }

    protected final void keyPressed(int keyCode)
    {
        // A later press before the next frame overwrites this one.
        Helper.key = keyCode;
    }

    protected final void paint(Graphics g)
    {
        int w = getWidth(), h = getHeight(), fh = g.getFont().getHeight(), y = 2;
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, w, h);
        g.setColor(0);
        if (title != null) {
            g.drawString(title, w / 2, y, Graphics.TOP | Graphics.HCENTER);
            y += fh + 4;
        }
        for (int r = 0; r < rows; r++) {
            int x = aligns[r] == 1 ? w / 2 : 4;
            int anchor = Graphics.TOP | (aligns[r] == 1 ? Graphics.HCENTER : Graphics.LEFT);
            int n = lines[r] == null ? 0 : lines[r].size();
            // Only the first image is drawn, above the row's text, and y moves down by its height.
            if (icons[r] != null && icons[r][0] != null) {
                g.drawImage(icons[r][0], x, y, anchor);
                y += icons[r][0].getHeight();
            }
            if (type == 0 && r == cursor) {
                g.setColor(0x3060C0);
                // The bar covers only text lines, so a row with no lines shows no highlight.
                g.fillRect(0, y, w, n * fh);
                g.setColor(0xFFFFFF);
            }
            for (int i = 0; i < n; i++, y += fh)
                g.drawString((String) lines[r].elementAt(i), x, y, anchor);
            g.setColor(0);
        }
        // Soft-key labels at the bottom left and right
        for (int i = 0; i < 2; i++) {
            // An id that was never registered, including 0, has no label and draws nothing.
            Integer textId = (Integer) Helper.commands.get("" + softKeys[i]);
            if (textId != null)
                g.drawString(Helper.getText(textId.intValue()), i == 0 ? 2 : w - 2, h - 2,
                        Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT));
        }
    }
}
