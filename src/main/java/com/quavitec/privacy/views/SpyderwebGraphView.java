/*
 * Draws a two-column graph whose height is shared evenly among all addresses. Each address takes
 * one row on the right, and each app node sits at the vertical middle of its own block of rows.
 * setGraphData swaps the JSON and forces a redraw, and onDraw rebuilds the whole layout from the
 * current view size on every draw.
 */
package com.quavitec.privacy.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.quavitec.privacy.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The live view's graph: each app of "domainList" is a node on the left, joined by lines to its
 * addresses from "totalThirdPartyDomainList" (the group at the same index), which are listed on
 * the right. Blocked addresses ("Blocked-" prefixed) and their lines are drawn in the blocked
 * colour, allowed ones in the allowed colour.
 */
public class SpyderwebGraphView extends View {

    private static final String BLOCKED_PREFIX = "Blocked-";

    private final float density = getResources().getDisplayMetrics().density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private JSONObject graphData;

    public SpyderwebGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeWidth(density);
    }

    public void setGraphData(JSONObject graphData) {
        this.graphData = graphData;
        invalidate();
    }

    public JSONObject getGraphData() {
        return graphData;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        JSONArray apps = graphData == null ? null : graphData.optJSONArray("domainList");
        JSONArray groups = graphData == null ? null : graphData.optJSONArray("totalThirdPartyDomainList");
        // Without both arrays nothing is drawn, which also covers a null graphData.
        if (apps == null || groups == null)
            return;
        int rows = 0;
        for (int i = 0; i < groups.length(); i++)
            rows += groups.optJSONArray(i).length();
        // One row an address, as high as fits, at most 28dp; the labels follow the row height.
        float rowHeight = Math.min(28 * density, (float) getHeight() / Math.max(rows, 1));
        // Text is 80% of the row height, capped at 14dp, so it stays within its row even when rows
        // are squeezed.
        textPaint.setTextSize(Math.min(14 * density, rowHeight * 0.8f));
        // App labels end left of 35% of the width and address labels start right of 60%. The dot
        // radius sets the other gaps and widths.
        float appX = getWidth() * 0.35f, addressX = getWidth() * 0.6f, dot = 3 * density;
        int allowedColor = getResources().getColor(R.color.color_redmorph_green, null);
        int blockedColor = getResources().getColor(R.color.color_redmorph_red_primary_warm, null);

        int row = 0;
        // Only indexes present in both arrays are drawn. row keeps counting across groups, so each
        // group starts below the one before it.
        for (int i = 0; i < apps.length() && i < groups.length(); i++) {
            JSONArray addresses = groups.optJSONArray(i);
            // Example: a group starting at row 4 with 3 addresses puts the app at 5.5 row heights,
            // level with its middle address.
            float appY = rowHeight * (row + addresses.length() / 2f);
            for (int j = 0; j < addresses.length(); j++, row++) {
                String address = addresses.optString(j);
                boolean blocked = address.startsWith(BLOCKED_PREFIX);
                float y = rowHeight * (row + 0.5f);
                paint.setColor(blocked ? blockedColor : allowedColor);
                canvas.drawLine(appX, appY, addressX, y, paint);
                canvas.drawCircle(addressX, y, dot, paint);
                textPaint.setColor(paint.getColor());
                textPaint.setTextAlign(Paint.Align.LEFT);
                // The prefix is stripped for display only, since the colour was already chosen
                // from it. The label may run from just past the dot to near the right edge.
                drawLabel(canvas, blocked ? address.substring(BLOCKED_PREFIX.length()) : address,
                        addressX + 2 * dot, y, getWidth() - addressX - 3 * dot);
            }
            paint.setColor(getResources().getColor(R.color.color_redmorph_cyan_primary_cool, null));
            canvas.drawCircle(appX, appY, 2 * dot, paint);
            textPaint.setColor(getResources().getColor(R.color.black, null));
            textPaint.setTextAlign(Paint.Align.RIGHT);
            // The app name is right-aligned to end just left of its node, with nearly the whole
            // left column as its width.
            drawLabel(canvas, apps.optString(i), appX - 3 * dot, appY, appX - 4 * dot);
        }
    }

    /** Draws text centred on y at x, shortened with an ellipsis to width. */
    private void drawLabel(Canvas canvas, String text, float x, float y, float width) {
        CharSequence label = TextUtils.ellipsize(text, textPaint, width, TextUtils.TruncateAt.END);
        // Offsetting by half of ascent plus descent moves the baseline so that the text's vertical
        // middle lands on y.
        canvas.drawText(label, 0, label.length(), x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }
}
