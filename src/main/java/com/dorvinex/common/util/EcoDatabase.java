/*
 * Identifies the chess opening of a game by looking up board positions in a table deserialized
 * from a raw resource. The single instance is created lazily by getInstance, and the table is
 * loaded once in the constructor. lookupOpening replays the game on a separate Game object from
 * its final position backwards and returns the first position found in the table. If loading
 * failed, the table stays null and every lookup returns null.
 */
package com.dorvinex.common.util;

import android.content.Context;
import android.content.res.Resources;

import com.dorvinex.analysis.AnalysisResult;
import com.dorvinex.common.R;

import app.game.Game;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.nio.charset.Charset;
import java.util.Hashtable;
import java.util.logging.Logger;

public class EcoDatabase {
    private static final Logger LOGGER = Logger.getLogger(EcoDatabase.class.getName());
    private static final Charset CHARSET_UTF8 = Charset.forName("utf-8");

    private static EcoDatabase instance;
    private Hashtable<String, AnalysisResult> ecoTable;

    private EcoDatabase(Context ctx) {
        loadEcoTable(ctx, "/WEB-INF/eco.dat");
    }

    /**
     * Only the first call's context is used to load the table; later calls ignore their argument
     * and return the same instance.
     */
    public static EcoDatabase getInstance(Context ctx) {
        if (instance == null)
            instance = createInstance(ctx);
        return instance;
    }

    /**
     * Read or class errors are printed and swallowed, leaving ecoTable null, which lookupOpening
     * treats as having no data.
     */
    private void loadEcoTable(Context ctx, String fileName) {
        final Resources resources = ctx.getResources();
        InputStream file = resources.openRawResource(R.raw.eco);
        ObjectInputStream oistream;
        try {
            oistream = new ObjectInputStream(file);
            ecoTable = (Hashtable<String, AnalysisResult>) oistream.readObject();
            oistream.close();
            file.close();
        } catch (StreamCorruptedException exc) {
            exc.printStackTrace();
        } catch (IOException exc) {
            exc.printStackTrace();
        } catch (ClassNotFoundException exc) {
            exc.printStackTrace();
        }
    }

    private static EcoDatabase createInstance(Context ctx) {
        instance = new EcoDatabase(ctx);
        return instance;
    }

    public AnalysisResult lookupOpening(Game game) {
        if (ecoTable == null || game == null)
            return null;

        // Stepping happens on g, a new Game built from the model, rather than on the caller's game
        // object.
        Game g = new Game(game.getModel());
        // A game at move number 3 or earlier whose result code is 3 gets no lookup at all.
        if (game.getCurrentMoveNumber() <= 3 && game.getResult() == 3) {
            return null;
        }
        
        g.goToEnd();

        // Step back through the game until a known position is found
        AnalysisResult opening;
        // The current position is tested before each step back. Keys are the decimal string of the
        // board's hashCode, and the loop ends when goBack reports there is no earlier position.
        do {
            opening = ecoTable.get(String.valueOf(g.getBoard().hashCode()));
            if (opening != null) {
                return opening;
            }
        } while (g.goBack() && opening == null);

        return null;
    }
}
