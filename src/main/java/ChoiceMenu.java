/*
 * Builds menu forms from the application's menu entries and keeps per-entry integers read from the
 * "hs" record. The constructor sizes the static dims and values arrays from the entry count, then
 * fills values from the record. buildForms then fetches the entries again into labels and creates
 * the forms. The fields are static, so each new instance replaces them for all users.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

// ============================================================
//  Menu built from the application's entries, with values
//  loaded from the "hs" record.
// ============================================================
public final class ChoiceMenu
{
    Form form;
    Form[] forms;

    // Dynamic menu data
    static String[][] labels;       // labels[entry][0]
    static int[] dims;
    static int[][][] values;        // values[entry][0][column]
    int[] cursor;

    public ChoiceMenu()
    {
        dims = new int[5];
        // Get dynamic counts from AppLauncher
        String[][] ep = AppLauncher.instance.getMenuEntries();

        dims[0] = ep.length;
        dims[1] = 1;
        // Init values arrays
        values = new int[dims[0]][2][dims[1]];

        // Must run after dims and values are set, because its loops read dims[0] and dims[1] and
        // write into values.
        loadValues();
    }

    // Format one entry label
    static String formatLabel(int cat, int col)
    {
        String ev = "1. ";
        for (int j = 0; j < 1; j++)
            ev += AppLauncher.instance.getEntryName(values[dims[2]][0][0]) + " ";
        return ev;
    }

    // --- Value persistence ---

    private static void loadValues()
    {
        try {
            byte[] data;
            if ((data = Helper.loadRecord("hs")) != null) {
                ByteArrayInputStream bi = new ByteArrayInputStream(data);
                DataInputStream di = new DataInputStream(bi);
                // Ints fill slot 0 in entry order: with 3 entries, the first three ints go to
                // values[0..2][0][0]. A shorter record makes readInt throw, which is caught, so
                // earlier entries keep their values and the rest stay zero.
                for (int c = 0; c < dims[0]; c++)
                    for (int j = 0; j < 1; j++)
                        for (int col = 0; col < dims[1]; col++)
                            values[c][j][col] = di.readInt();
                di.close();
                bi.close();
            }
        } catch (Exception e) {}
    }

    // ========== FORM BUILDING ==========

    public final void buildForms()
    {
        labels = AppLauncher.instance.getMenuEntries();

        forms = new Form[2];
        cursor = new int[2];

        // 0: Main menu, only when there is more than one entry
        if (dims[0] != 1) {
            // The test is dims[0] != 1, so an empty entry list also builds this form, with zero
            // rows.
            forms[0] = new Form();
            cursor[0] = -7;
            forms[0].setLayout(0, dims[0], 0);
            forms[0].setTitle(Helper.getText(527), null);
            for (int r = 0; r < dims[0]; r++)
                forms[0].setItem(r, 0, labels[r][0], null, r);
            forms[0].softKeys[0] = 0;
            forms[0].softKeys[1] = 5;
            forms[0].fitToScreen(Helper.getScreenWidth(), Helper.getScreenHeight(), false);
        }

        // Built in every case, with a one-row layout.
        forms[1] = new Form();
        forms[1].setLayout(1, 1, 0);

        forms[1].softKeys[1] = 5;
    }

}
