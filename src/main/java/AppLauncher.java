import java.util.Vector;
import javax.microedition.midlet.MIDlet;

// ============================================================
//  The MIDlet: start-up prompt, then the menu of the
//  application's entries; leaving the menu, or the configured
//  time running out, shows the closing prompt.
// ============================================================
public final class AppLauncher extends MIDlet
    implements Runnable
{
    /**
     * Set by the constructor; Form.show and openUrl use it to reach the display and
     * platformRequest.
     */
    static AppLauncher instance;

    private Thread thread;
    private volatile boolean running;
    private String[][] entries;

    public AppLauncher()
    {
        instance = this;
    }

    protected final void startApp()
    {
        // A restart after pauseApp keeps the running thread instead of starting a second one.
        if (thread == null) {
            running = true;
            thread = new Thread(this);
            thread.start();
        }
    }

    protected final void pauseApp() {}

    protected final void destroyApp(boolean unconditional)
    {
        // Ends the run loop and any prompt at their next 50 ms pause.
        running = false;
        notifyDestroyed();
    }

    // One entry per MIDlet-<n> property; [i][0] is its name
    final String[][] getMenuEntries()
    {
        if (entries == null) {
            Vector names = new Vector();
            // Reads MIDlet-1, MIDlet-2, ... and stops at the first missing number; the name is the
            // text before the first comma.
            for (String p; (p = getAppProperty("MIDlet-" + (names.size() + 1))) != null; )
                names.addElement(p.substring(0, p.indexOf(',')).trim());
            entries = new String[names.size()][1];
            for (int i = 0; i < entries.length; i++)
                entries[i][0] = (String) names.elementAt(i);
        }
        return entries;
    }

    final String getEntryName(int i)
    {
        return getMenuEntries()[i][0];
    }

    static void openUrl(String url)
    {
        try { instance.platformRequest(url); } catch (Exception e) {}
    }

    // ========== RUN LOOP ==========

    public final void run()
    {
        // Maps command ids to label text ids, so Form.paint can label the soft keys.
        Helper.registerCommand(1, 529, null, 0);
        Helper.registerCommand(5, 530, null, 0);
        Helper.registerCommand(6, 531, null, 0);

        RatePrompt prompt = new RatePrompt();
        prompt.onKey(2);
        if (!runPrompt(prompt)) return;

        ChoiceMenu menu = new ChoiceMenu();
        menu.buildForms();
        // A single entry has no main menu and opens at once
        Form top = menu.forms[0] != null ? menu.forms[0] : select(menu, 0);
        Form shown = top;
        shown.show();
        while (pause()) {
            int[] events = shown.update(takeKey());
            // Time is counted in 50 ms frames of this loop, so time spent in prompts is not
            // counted.
            prompt.elapsedMs += 50;
            if (events != null && events[1] == 0) {
                shown = select(menu, events[0]);
            } else if (events != null && events[1] == 5 && shown != top) {
                shown = top;
            } else if (events != null && events[1] == 5
                    || prompt.timeoutMs > 0 && prompt.elapsedMs >= prompt.timeoutMs) {
                // Closing prompt
                prompt.onKey(4);
                // The timeout starts over once the closing prompt is dismissed.
                prompt.elapsedMs = 0;
                if (!runPrompt(prompt)) return;
            } else {
                // With no event, nothing is shown again.
                continue;
            }
            shown.show();
        }
    }

    // Puts the label of the chosen row into the entry form
    private Form select(ChoiceMenu menu, int row)
    {
        ChoiceMenu.dims[2] = row;
        Form f = menu.forms[1];
        f.setItem(0, 0, ChoiceMenu.formatLabel(row, 0), null, 0);
        // Rewraps the new label; paint draws only the wrapped lines.
        f.fitToScreen(Helper.getScreenWidth(), Helper.getScreenHeight(), false);
        return f;
    }

    // Ticks the prompt until it is dismissed; false when it closed the application
    private boolean runPrompt(RatePrompt prompt)
    {
        while (running && prompt.tick(takeKey()) != 4) pause();
        return running;
    }

    private static int takeKey()
    {
        int k = Helper.key;
        // Each key is returned once; 0 means none since the last call.
        Helper.resetKeyState();
        return k;
    }

    // Waits one frame; false once the application is closing
    private boolean pause()
    {
        try { Thread.sleep(50); } catch (InterruptedException e) {}
        return running;
    }
}
