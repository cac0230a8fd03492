/*
 * Renders game notation as HTML into a WebView and keeps the current move highlighted and in view.
 * loadPosition builds a page that links a CSS file from the app assets and holds an optional
 * opening line and the formatter's HTML. It loads the page with the asset folder as base URL.
 * scrollToMove clears the old highlight, highlights the move whose anchor name is the game's ply
 * and scrolls it to mid-view through injected JavaScript, while ply 0 resets to the top. The
 * highlight and reset scripts come from the NotationFormatter, using a colour string resource.
 */
package com.dorvinex.common.view;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.WebView;

import app.game.Game;

import com.dorvinex.analysis.AnalysisResult;

import com.dorvinex.common.notation.BoardController;
import com.dorvinex.common.notation.NotationFormatter;
import com.dorvinex.common.notation.PgnUtils;

public class PositionWebRenderer {
    private static final String TAG = "b";

    private final Context context;
    private WebView webView;
    private NotationFormatter renderer;
    /**
     * Reused buffer that buildAnnotation empties after each use, so one annotation never carries
     * into the next.
     */
    private StringBuilder annotationBuilder = new StringBuilder();
    private final int highlightColorResId;
    private String cssFile;

    public PositionWebRenderer(WebView webView, NotationFormatter renderer, Context context, int highlightColorResId,
                               String cssFile) {
        super();
        this.webView = webView;
        this.renderer = renderer;
        this.context = context;
        this.highlightColorResId = highlightColorResId;
        this.cssFile = cssFile;

    }

    /**
     * Returns "label value " from the opening the controller's EcoDatabase finds. It returns ""
     * when the controller, its database or the opening is missing, or when lookupOpening throws.
     */
    private String buildAnnotation(Game game, BoardController controller) {
        String s = "";
        if (controller != null && controller.ecoDatabase != null) {
            AnalysisResult as = null;
            try {
                as = controller.ecoDatabase.lookupOpening(game);
            } catch (Exception e) {
            }

            if (as != null) {
                annotationBuilder.append(as.label).append(' ').append(as.value).append(' ');
                s = annotationBuilder.toString();
                annotationBuilder.delete(0, annotationBuilder.length());
            }
        }
        return s;
    }


    public void showStartPosition() {
        // Uses the static PgnUtils.currentGame rather than a passed game, so it goes to whatever
        // ply that game holds.
        scrollToMove(PgnUtils.currentGame);
    }

    public void loadPosition(int score, boolean isAnalyzing, Game game, BoardController controller) {
        try {
            if (webView != null) {
                // cssFile names a file in the app assets, and the base URL passed below lets
                // relative asset references resolve.
                String cssLink = "<link rel=\"stylesheet\" href=\"file:///android_asset/" + cssFile + "\" type=\"text/css\"></link>";
                String fmt = "<html>" + "<head>" + cssLink + "</head>" + "<body>" + buildAnnotation(game, controller)
                        + renderer.toHtml(game, 0, score, !isAnalyzing) + "</body></html>";
                webView.loadDataWithBaseURL("file:///android_asset/", fmt, "text/html", "utf-8", null);
                // transparent background
                webView.setBackgroundColor(0x00000000);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    public void scrollToMove(Game game) {
        if (game == null || webView == null) {
            return;
        }
        String currentMoveAnchor = String.valueOf(game.getPly());
        // Move id 0 is treated as the start position, so the highlight is cleared and the view goes to
        // the top instead of searching for an anchor.
        if ("0".equals(currentMoveAnchor)) {
            clearHighlight();
            webView.scrollTo(0, 0);
            return;
        }
        if (!TextUtils.isEmpty(currentMoveAnchor)) {
            // The old highlight is cleared before the new one is applied, then the view scrolls to the
            // anchor.
            clearHighlight();
            highlightMove(currentMoveAnchor);
            scrollToAnchor(currentMoveAnchor);
        }
    }

    public void scrollToAnchor(String currentMoveAnchor) {
        // The script adds up offsetLeft and offsetTop along the offsetParent chain to get the
        // element's page position. It then scrolls so the element sits near mid-view: at y=900
        // with innerHeight 600, it scrolls to 900-(300-10)=610. With no matching name the loop
        // never runs, and y becomes -290, which leaves the page at the top.
        String funct = "javascript: (function scroll() { var elem = document.getElementsByName('" + currentMoveAnchor + "')[0]; var x = 0; var y = 0; while (elem != null) { x += elem.offsetLeft; y += elem.offsetTop; elem = elem.offsetParent;} window.scrollTo(x, y - (window.innerHeight/2 - 10)); })()";
        webView.loadUrl(funct);
    }

    public void clearHighlight() {
        if (webView == null) {
            return;
        }
        // The formatter builds the script from the colour string. A null or empty script loads
        // nothing.
        StringBuilder script = renderer.buildResetScript(context.getResources().getString(highlightColorResId));
        if (script != null && script.length() > 0) {
            webView.loadUrl(script.toString());
        }
    }

    public void highlightMove(String id) {
        if (webView == null) {
            return;
        }
        // The id is the ply string that scrollToMove uses as anchor name.
        StringBuilder script = renderer.buildHighlightScript(id, context.getResources().getString(highlightColorResId));
        if (script != null && script.length() > 0) {
            webView.loadUrl(script.toString());
        }

    }


}
