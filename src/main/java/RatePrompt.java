import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// ============================================================
//  Launch-limited prompt shown at start-up.
//  Counts launches in the "pc" record, can open a configured
//  link and closes the application once it is dismissed.
//
//  Config values:
//    [10] = "nolink" or the link target
//    [11] = time in seconds (kept in milliseconds), or null
//    [12] = maximum number of launches, or null
// ============================================================
public final class RatePrompt
    implements Runnable
{
    // State constants
    static final int STATE_PROMPT          = 0;
    /**
     * Set by the early return in the constructor, and by onKey once the launch limit is passed.
     */
    static final int STATE_LIMIT_PASSED    = 1;
    static final int STATE_CLOSING         = 2;
    static final int STATE_ERROR_STORE     = 3;

    // Screens, indexed by state
    private Form[] screens;
    Form currentScreen;

    // User state
    int timeoutMs;
    int elapsedMs;
    private int launchCount;
    private int maxLaunches;
    private boolean storeFailed;
    private String url;
    private boolean linkEnabled;

    private Image[] icons;

    int state = STATE_PROMPT;

    boolean finished;
    boolean pendingExit;

    /**
     * A missing or zero config value 12 leaves maxLaunches at 0, so launches are never counted and
     * the prompt state stays 0.
     */
    public RatePrompt()
    {
        url = Helper.getConfig(10);
        linkEnabled = !"nolink".equals(url);

        String val;
        if ((val = Helper.getConfig(11)) != null) {
            // Config 11 is given in seconds; 30 becomes 30000. A non-numeric value throws here and
            // aborts construction.
            timeoutMs = Integer.parseInt(val) * 1000;
        }

        // The assignment inside the condition stores the limit even when it is zero, which then
        // skips all launch counting.
        if ((val = Helper.getConfig(12)) != null && (maxLaunches = Integer.parseInt(val)) != 0) {
            storeFailed = false;
            byte[] v = new byte[1];

            v[0] = 1;
            // Probe whether the record store can be written at all
            try {
                // The probe record is written and then removed again, so "epc" never survives past
                // this block.
                RecordStore r = RecordStore.openRecordStore("epc", true);
                r.addRecord(v, 0, v.length);
                r.closeRecordStore();
                RecordStore.deleteRecordStore("epc");
            } catch (Exception e) {
                storeFailed = true;
            }

            byte[] data;
            if ((data = Helper.loadRecord("pc")) != null) {
                // The count lives in one signed byte, so it runs 1 to 127 and then wraps to -128
                // on the next launch.
                launchCount = data[0];
            } else {
                data = new byte[1];
            }

            launchCount++;
            data[0] = (byte) launchCount;
            Helper.saveRecord("pc", data);

            // Exceeding the limit, not reaching it, ends the prompt: with a limit of 3 the fourth
            // launch selects STATE_LIMIT_PASSED.
            if (launchCount > maxLaunches) {
                state = STATE_LIMIT_PASSED;
                return;
            }
        }
    }

    // Key 2 selects the screen for the current launch state, key 4 switches to screen 2
    public final boolean onKey(int key)
    {
        if (key == 2) {
            // Key 2 recomputes the state, so a store failure takes priority over the launch limit.
            Helper.resetKeyState();
            // If the store failed, show the screen for an unwritable record store
            if (storeFailed) {
                state = STATE_ERROR_STORE;
            } else {
                state = (launchCount > maxLaunches) ? STATE_LIMIT_PASSED : STATE_PROMPT;
            }
            return true;
        }

        if (key == 4) {
            pendingExit = false;
            state = STATE_CLOSING;
            return true;
        }

        return false;
    }

    // Called from run loop. Returns 4 when the prompt has been dismissed.
    public final int tick(int enableKeys)
    {
        int result = 0;
        if (finished) return 0;
        if (screens == null) buildScreens();

        // The first tick for a new state only shows its screen; events are read from the next tick
        // onward.
        if (currentScreen != null && currentScreen == screens[state]) {
            int[] events;
            if ((events = currentScreen.update(enableKeys)) != null) {
                if (events[1] == 1) {
                    pendingExit = true;
                    result = 4;
                } else if (events[1] == 24) {
                    // Appending assumes the link already carries a query string; each press adds
                    // the parameter again to the same url.
                    if (Helper.getLanguage().equals("fr")) url += "&lng=fr";
                    else if (Helper.getLanguage().equals("nl")) url += "&lng=nl";
                    AppLauncher.openUrl(url);
                    finished = true;
                } else if (events[1] == 5) {
                    pendingExit = true;
                    result = 4;
                } else if (events[1] == 6) {
                    finished = true;
                }
            }
        } else {
            currentScreen = screens[state];
            currentScreen.show();
        }

        // Dismissal drops every screen and resets to state 0, so the next tick rebuilds them
        // through buildScreens.
        if (result != 0) {
            state = STATE_PROMPT;
            Helper.releaseResources();
            currentScreen = null;
            screens = null;
        }
        if (finished) {
            // Failures while destroying the application are ignored, and tick still returns its
            // result.
            try { AppLauncher.instance.destroyApp(false); } catch (Exception e) {}
        }
        return result;
    }

    public final void run() {}

    // ========== SCREEN BUILDING ==========

    public final void buildScreens()
    {
        icons = new Image[] { Helper.loadImage(131104) };

        String msg = Helper.getText(533);
        String storeErrorText = Helper.getText(528);

        // Determine message based on remaining uses
        String pr;
        if (maxLaunches > 0) {
            // Remaining uses count this launch: a limit of 5 on launch 2 shows 4.
            msg += "\\n" + Helper.formatText(Helper.getText(534), new String[]{ (maxLaunches - launchCount + 1) + "" });
            if (launchCount > maxLaunches)
                pr = Helper.getText(535);
            else
                pr = Helper.getText(536);
        } else {
            pr = Helper.getText(536);
        }

        // Build prompt text with appropriate options
        String promptText;
        String doneText;
        if (linkEnabled) {
            // The open-link command is registered only when a link is configured, matching softkey
            // 24 on screens 1 and 2.
            Helper.registerCommand(24, 537, null, 0);
            promptText = pr + "\\n" + Helper.getText(538);
            doneText = "\\n" + Helper.getText(539);
        } else {
            doneText = Helper.getText(540);
            promptText = pr + "\\n" + doneText;
        }

        // Build 4 screens
        screens = new Form[4];

        String title = Helper.getText(541);

        // 0: Main prompt
        {
            Form f = new Form();
            f.setLayout(1, 3, 1);
            f.setTitle(title, null);
            f.setItem(0, 1, null, icons, 0);
            f.setItem(1, 1, " ", null, 0);
            f.setItem(2, 1, msg, null, 0);
            f.softKeys[0] = 1;
            f.fitToScreen(Helper.getScreenWidth(), Helper.getScreenHeight(), false);
            screens[STATE_PROMPT] = f;
        }

        // 1: Prompt with link option
        {
            Form f = new Form();
            f.setLayout(1, 3, 1);
            f.setTitle(title, null);
            f.setItem(0, 1, null, icons, 0);
            f.setItem(1, 1, " ", null, 0);
            f.setItem(2, 1, promptText, null, 0);
            if (linkEnabled) f.softKeys[0] = 24; // left = open link
            f.softKeys[1] = 6; // right = close application
            f.fitToScreen(Helper.getScreenWidth(), Helper.getScreenHeight(), false);
            screens[STATE_LIMIT_PASSED] = f;
        }

        // 3: Shown when the record store cannot be written
        {
            Form f = new Form();
            f.setLayout(1, 2, 1);
            f.setTitle(title, null);
            f.setItem(0, 1, null, icons, 0);
            f.setItem(1, 1, storeErrorText, null, 0);
            f.softKeys[1] = 6; // right = close application
            f.fitToScreen(Helper.getScreenWidth(), Helper.getScreenHeight(), false);
            screens[STATE_ERROR_STORE] = f;
        }

        // 2: Closing text
        {
            Form f = new Form();
            f.setLayout(1, 2, 1);
            f.setTitle(title, null);
            f.setItem(0, 1, null, icons, 0);
            f.setItem(1, 1, doneText, null, 0);
            if (linkEnabled) f.softKeys[0] = 24; // left = open link
            // Past the limit the prompt can only close the application; otherwise it can be
            // dismissed.
            if (launchCount > maxLaunches) {
                f.softKeys[1] = 6; // right = close application
            } else {
                f.softKeys[1] = 5; // right = dismiss prompt
            }
            f.fitToScreen(Helper.getScreenWidth(), Helper.getScreenHeight(), false);
            screens[STATE_CLOSING] = f;
        }
    }
}
