/*
 * Runs the MIDlet headless in MicroEmulator and drives it as a user would. Each test loads the
 * config table, overrides one setting, then launches, so the MIDlet reads the changed table. Keys
 * are pressed by writing Helper.key and waiting for the run loop to clear it. After each test the
 * MIDlet is destroyed if it still runs, and the config and locale are reset.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// ============================================================
//  The jobs, through the MIDlet running headless.
// ============================================================
public class AppLauncherTest
{
    AppLauncher app;

    // Starts the MIDlet with one setting changed; returns the start-up prompt
    Form start(String setting, String value) throws Exception
    {
        // getConfig loads the table only while it is null, so loading it here makes the override
        // stick.
        Helper.getConfig(10);
        Helper.config.put(setting, value);
        Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "AppLauncher.jad", "AppLauncher" });
        app = AppLauncher.instance;
        // Waits up to about 3 s for the first screen to appear.
        for (int i = 0; i < 300 && Display.getDisplay(app).getCurrent() == null; i++) Thread.sleep(10);
        return shown();
    }

    // The form shown once the display has taken the last change
    Form shown() throws Exception
    {
        // The fixed sleep lets the display switch and repaint.
        Thread.sleep(200);
        return (Form) Display.getDisplay(app).getCurrent();
    }

    // Presses a key as the device does, waits until the program has taken it
    Form press(int key) throws Exception
    {
        Helper.key = key;
        // takeKey resets the key to 0 each 50 ms frame, which marks the key as taken.
        for (int i = 0; i < 300 && Helper.key != 0; i++) Thread.sleep(10);
        return shown();
    }

    @After
    public void stop()
    {
        // Tests that close the MIDlet leave no context, so destroyApp is skipped for them.
        if (MIDletBridge.getMIDletContext(app) != null) app.destroyApp(true);
        Helper.config = null;
        System.getProperties().remove("microedition.locale");
    }

    @Test
    public void startUpCountsTheLaunchAndOkLeadsToTheMenu() throws Exception
    {
        // With setting 12 at 5, the first launch stores 1 in the "pc" record, and the left key
        // leads to the three-entry menu.
        Form prompt = start("12", "5");
        assertEquals(1, Helper.loadRecord("pc")[0]);
        assertTrue(prompt.texts[2].endsWith("\\n5 launches left"));
        assertArrayEquals(new String[] { "Notes", "Timer", "Tasks" }, press(-6).texts);
    }

    @Test
    public void fireShowsTheStoredEntryAndBackReturns() throws Exception
    {
        start("12", "5");
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(0);
        d.writeInt(2);
        // Two ints, 0 and 2, go into the "hs" record before the menu opens; one DOWN and then FIRE
        // open the entry form.
        Helper.saveRecord("hs", b.toByteArray());
        Form menu = press(-6);
        press(menu.getKeyCode(Canvas.DOWN));
        assertEquals("1. Tasks ", press(menu.getKeyCode(Canvas.FIRE)).texts[0]);
        assertSame(menu, press(-7));
    }

    @Test
    public void backOrTimeoutOnTheMenuShowsTheClosingPrompt() throws Exception
    {
        start("11", "1");
        Form menu = press(-6);
        // With setting 11 at 1, the right key shows the closing prompt and pressing it again
        // returns to the menu; 1.3 s with no key brings the prompt back.
        assertArrayEquals(new int[] { 24, 5 }, press(-7).softKeys);
        assertSame(menu, press(-7));
        Thread.sleep(1300);
        assertArrayEquals(new int[] { 24, 5 }, shown().softKeys);
    }

    @Test
    public void pastTheLimitOnlyLinkAndExitRemain() throws Exception
    {
        start("12", "5");
        // A fresh prompt ticked after "pc" holds 5 shows only soft keys 24 and 6; the right key
        // then ends the MIDlet.
        Helper.saveRecord("pc", new byte[] { 5 });
        RatePrompt prompt = new RatePrompt();
        prompt.tick(0);
        assertArrayEquals(new int[] { 24, 6 }, shown().softKeys);
        assertTrue(shown().texts[2].startsWith("The trial is over."));
        prompt.tick(-7);
        assertNull(MIDletBridge.getMIDletContext(app));
    }

    @Test
    public void linkOpensInTheLanguageAndCloses() throws Exception
    {
        final String[] opened = new String[1];
        // Captures the text of the next emulator message, which the test expects to end with the
        // link.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) { opened[0] = text; }
        });
        // With setting 10 at "nolink", the closing prompt has no left soft key.
        start("10", "nolink");
        RatePrompt prompt = new RatePrompt();
        prompt.onKey(4);
        prompt.tick(0);
        assertEquals(0, shown().softKeys[0]);

        // Clearing config lets the file value of setting 10 apply again, and the fr-FR locale
        // should put fr in the link's language parameter.
        Helper.config = null;
        System.setProperty("microedition.locale", "fr-FR");
        prompt = new RatePrompt();
        prompt.onKey(4);
        prompt.tick(0);
        prompt.tick(-6);
        for (int i = 0; i < 50 && opened[0] == null; i++) Thread.sleep(20);
        assertTrue(opened[0].endsWith(" http://example.com/rate?app=1&lng=fr"));
        assertNull(MIDletBridge.getMIDletContext(app));
    }

    @Test
    public void textsBreakAtWidthAndAtBackslashN() throws Exception
    {
        start("12", "5");
        Form f = new Form();
        f.setLayout(1, 1, 0);
        f.setItem(0, 1, "aa bb\\ncc", null, 0);
        f.fitToScreen(javax.microedition.lcdui.Font.getDefaultFont().stringWidth("aa b"), 0, false);
        assertEquals("[aa, bb, cc]", f.lines[0].toString());
    }
}
