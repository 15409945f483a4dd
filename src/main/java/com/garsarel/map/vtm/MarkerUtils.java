package com.garsarel.map.vtm;

import android.graphics.Color;

import com.garsarel.map.EfbMarker;
import com.garsarel.utils.ConvertUtils;

import java.io.IOException;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

public class MarkerUtils
{
    /**
     * Colours are ARGB; the 0x80 alpha makes the text background about half transparent.
     */
    private static final int FG_COLOR = 0xFF000000;
    private static final int BG_COLOR = 0x80FF69B4;

    /**
     * 为给定的 MarkerItem 创建一个高级符号
     * @param item    马克器条目
     */
    public static MarkerSymbol createAdvancedSymbol(MarkerItem item, Bitmap poiBitmap)
    {
        // --- 1) configure text painters
        Paint textpaint = CanvasAdapter.newPaint();
        textpaint.setStyle(Paint.Style.FILL);
        textpaint.setColor(FG_COLOR);
        textpaint.setTextSize(40);

        Paint bitmappaint = CanvasAdapter.newPaint();
        bitmappaint.setStyle(Paint.Style.FILL);
        bitmappaint.setColor(BG_COLOR);

        // --- 2) get text sizes
        int PADDING = 3;
        int DIST_TEXT_TO_SYMBOL = 60;

        // title
        int title_w = (int) textpaint.getTextWidth(item.title) + 2 * PADDING;
        int title_h = (int) textpaint.getTextHeight(item.title) + 2 * PADDING;

        int symbol_w = poiBitmap.getWidth();

        // description
        int desc_w = 0, desc_h = 0;
        String desc = "";
        boolean validDesc = false;

        // The description is shown only when it starts with # and has text after it. Only the part
        // up to the first line break is kept, so "#Gate 3" followed by a line break and more text
        // shows "Gate 3". description must be non-null.
        if (!(item.description.length() <= 1 || !item.description.startsWith("#")))
        {
            desc = item.description.substring(1);
            desc = desc.split("\\R", 2)[0];
            desc_w = (int) textpaint.getTextWidth(desc) + 2 * PADDING;
            desc_h = (int) textpaint.getTextHeight(desc) + 2 * PADDING;
            validDesc = true;
        }

        // --- 3) calculate resulting bitmap width/height
        int x_size = Math.max(title_w, desc_w);
        x_size = Math.max(x_size, symbol_w);

        // The icon is taken as square, so its width also counts as its height. The icon is centred
        // in the bitmap so the CENTER hotspot lands on it; the title sits at the top and the
        // description at the bottom.
        int y_size = title_h + // height of the title
                symbol_w + // height of the icon
                DIST_TEXT_TO_SYMBOL;

        // --- 4) create a bitmap that is used as a texture for the MarkerItem
        Bitmap markerbitmap = CanvasAdapter.newBitmap(x_size, y_size, 0);
        Canvas markercanvas = CanvasAdapter.newCanvas();
        markercanvas.setBitmap(markerbitmap);

        // --- 5) draw title text to its own bitmap
        Bitmap titlebitmap = CanvasAdapter.newBitmap(title_w + PADDING, title_h + PADDING, 0);
        Canvas titlecanvas = CanvasAdapter.newCanvas();
        titlecanvas.setBitmap(titlebitmap);

        // A circle on the top-left corner with a radius of twice x_size serves as the background
        // fill. It covers the whole bitmap whenever the bitmap's diagonal is shorter than that
        // radius.
        titlecanvas.drawCircle(0, 0, x_size * 2, bitmappaint);
        titlecanvas.drawText(item.title, PADDING, title_h - PADDING, textpaint);

        // --- 6) draw description text to its own bitmap

        // draw the description text
        if (validDesc)
        {
            Bitmap descriptionbitmap = CanvasAdapter.newBitmap(desc_w + PADDING, desc_h + PADDING, 0);
            Canvas descriptioncanvas = CanvasAdapter.newCanvas();
            descriptioncanvas.setBitmap(descriptionbitmap);

            descriptioncanvas.drawCircle(0, 0, x_size * 2, bitmappaint);
            descriptioncanvas.drawText(desc, PADDING, desc_h - PADDING, textpaint);

            // Drawing order is description, then title, then icon, so the icon ends up on top
            // wherever they overlap.
            markercanvas.drawBitmap(descriptionbitmap, x_size * 0.5f - desc_w * 0.5f, y_size - (desc_h + PADDING));
        }

        // --- 7) draw out the texts and the icon
        // draw the title text
        markercanvas.drawBitmap(titlebitmap, x_size * 0.5f - title_w * 0.5f, 0);

        // draw the point icon
        markercanvas.drawBitmap(poiBitmap, x_size * 0.5f - symbol_w * 0.5f, y_size * 0.5f - symbol_w * 0.5f); // draw the bitmap but center

        // --- 8) create a MarkerSymbol based on the bitmap
        return new MarkerSymbol(markerbitmap, MarkerSymbol.HotspotPlace.CENTER, true);
    }

    /**
     * Same layout as the overload above, but using the marker's colours and text size. The title
     * gets a white 4px outline and the description has no background. Only IOException is caught;
     * other exceptions propagate.
     */
    public static MarkerSymbol createAdvancedSymbol(EfbMarker marker)
    {
        try
        {
            // --- 1) configure text painters
            Paint textpaint = CanvasAdapter.newPaint();
            textpaint.setStyle(Paint.Style.FILL);
            textpaint.setColor(marker.textColor);
            textpaint.setTextSize(marker.textSize);

            Paint strokepaint = CanvasAdapter.newPaint();
            strokepaint.setStyle(Paint.Style.STROKE);
            strokepaint.setColor(Color.WHITE);
            strokepaint.setStrokeWidth(4);
            strokepaint.setTextSize(marker.textSize);

            // --- 2) get text sizes
            int PADDING = 3;
            int DIST_TEXT_TO_SYMBOL = 60;

            // title
            int title_w = (int) textpaint.getTextWidth(marker.title) + 2 * PADDING;
            int title_h = (int) textpaint.getTextHeight(marker.title) + 2 * PADDING;

            // symbol
            Bitmap symbolbitmap = null;

            // Without an icon, a 15px filled circle in symbolColor is drawn as the symbol.
            if (marker.icon != null)
            {
                if (marker.rotate == 0)
                    symbolbitmap = CanvasAdapter.decodeBitmap(ConvertUtils.bitmapToInputStream(ConvertUtils.drawableToBitmap(marker.icon)));
                else
                    symbolbitmap = CanvasAdapter.decodeBitmap(ConvertUtils.bitmapToInputStream(ConvertUtils.rotateBitmap(ConvertUtils.drawableToBitmap(marker.icon), marker.rotate)));
            }
            else
            {
                final int DefaultIconSize = 15;

                Paint bitmappaint = CanvasAdapter.newPaint();
                bitmappaint.setStyle(Paint.Style.FILL);
                bitmappaint.setColor(marker.symbolColor);

                // draw default marker
                symbolbitmap = CanvasAdapter.newBitmap(DefaultIconSize, DefaultIconSize, 0);
                Canvas defaultMarkerCanvas = CanvasAdapter.newCanvas();
                defaultMarkerCanvas.setBitmap(symbolbitmap);
                defaultMarkerCanvas.drawCircle(DefaultIconSize * 0.5f, DefaultIconSize * 0.5f, DefaultIconSize * 0.5f, bitmappaint);
            }

            int symbol_w = symbolbitmap.getWidth();
            int symbol_h = symbolbitmap.getHeight();

            // description
            int desc_w = 0, desc_h = 0;
            String desc = "";
            boolean validDesc = false;

            // Same rule as above: only the text after a leading # and before the first line break
            // is shown.
            if (!(marker.description.length() <= 1 || !marker.description.startsWith("#")))
            {
                desc = marker.description.substring(1);
                desc = desc.split("\\R", 2)[0];
                desc_w = (int) textpaint.getTextWidth(desc) + 2 * PADDING;
                desc_h = (int) textpaint.getTextHeight(desc) + 2 * PADDING;
                validDesc = true;
            }

            // --- 3) calculate resulting bitmap width/height
            int x_size = Math.max(title_w, desc_w);
            x_size = Math.max(x_size, symbol_w);

            int y_size = title_h + // height of the title
                    symbol_h + // height of the icon
                    DIST_TEXT_TO_SYMBOL;

            // --- 4) create a bitmap that is used as a texture for the MarkerItem
            Bitmap markerbitmap = CanvasAdapter.newBitmap(x_size, y_size, 0);
            Canvas markercanvas = CanvasAdapter.newCanvas();
            markercanvas.setBitmap(markerbitmap);

            // --- 5) draw title text to its own bitmap
            Bitmap titlebitmap = CanvasAdapter.newBitmap(title_w + PADDING, title_h + PADDING, 0);
            Canvas titlecanvas = CanvasAdapter.newCanvas();
            titlecanvas.setBitmap(titlebitmap);

            titlecanvas.drawText(marker.title, PADDING, title_h - PADDING, textpaint, strokepaint);

            // --- 6) draw description text to its own bitmap
            // draw the description text
            if (validDesc)
            {
                Bitmap descriptionbitmap = CanvasAdapter.newBitmap(desc_w + PADDING, desc_h + PADDING, 0);
                Canvas descriptioncanvas = CanvasAdapter.newCanvas();
                descriptioncanvas.setBitmap(descriptionbitmap);
                descriptioncanvas.drawText(desc, PADDING, desc_h - PADDING, textpaint);

                markercanvas.drawBitmap(descriptionbitmap, x_size * 0.5f - desc_w * 0.5f, y_size - (desc_h + PADDING));
            }

            // --- 7) draw out the texts and the icon
            // draw the title text
            markercanvas.drawBitmap(titlebitmap, x_size * 0.5f - title_w * 0.5f, 0);

            // draw the point icon
            markercanvas.drawBitmap(symbolbitmap, x_size * 0.5f - symbol_w * 0.5f, y_size * 0.5f - symbol_h * 0.5f); // draw the bitmap but center

            // --- 8) create a MarkerSymbol based on the bitmap
            return new MarkerSymbol(markerbitmap, MarkerSymbol.HotspotPlace.CENTER, true);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
