/*
 * Turns marker data into VTM marker items whose symbols are pre-rendered bitmaps. The constructor
 * picks createRouteInfoSymbol when the type equals TypeRouteInfo and label data is attached,
 * otherwise createAirwayMarkerSymbol. Each builder measures its texts with an Android Paint and
 * draws on an Android bitmap. It rotates that bitmap if needed, streams it through ConvertUtils
 * into CanvasAdapter.decodeBitmap, and copies the result into a square VTM bitmap wrapped as a
 * centre-anchored MarkerSymbol. On any exception a builder returns null, which then goes to
 * setMarker.
 */
package com.garsarel.map.vtm;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;

import com.garsarel.map.EfbMarker;
import com.garsarel.map.EfbMarkerPoint;
import com.garsarel.utils.ConvertUtils;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.layers.marker.MarkerItem;
import org.oscim.layers.marker.MarkerSymbol;

/**
 * EfbMarkerItem 自定义标记点项，封装了地理点信息和绘图符号，根据 EfbMarkerEx
 * 中的类型初始化对应的标记样式，用于地图 UI 中点标注的显示与交互。
 */
public class EfbMarkerItem extends MarkerItem
{
    public EfbMarkerEx markerEx;

    public EfbMarkerItem(String title, String description, EfbGeoPoint geoPoint, EfbMarkerEx markerEx)
    {
        // Dereferences the wrapper, so geoPoint must be non-null.
        super(title, description, geoPoint.geoPoint);
        this.markerEx = markerEx;

        // Both checks matter: createRouteInfoSymbol reads efbMarkerPoint fields without a null
        // test, so a route-info type lacking label data falls back to the airway symbol built from
        // title and description.
        if (markerEx.type == markerEx.TypeRouteInfo && markerEx.efbMarkerPoint != null)
            setMarker(EfbMarkerItem.createRouteInfoSymbol(markerEx));
        else
            setMarker(EfbMarkerItem.createAirwayMarkerSymbol(markerEx));
    }

    /**
     * 创建并返回一个用于航路标记点的绘制符号
     *
     * @param marker 标记点，包含标题、文字颜色、文字大小、描述等信息
     */
    public static MarkerSymbol createAirwayMarkerSymbol(EfbMarker marker)
    {
        try
        {
            int padding = ConvertUtils.dip(5);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(marker.textColor);
            textPaint.setTextSize(marker.textSize);
            textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            textPaint.setStrokeWidth(3);

            Paint descPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            descPaint.setColor(marker.textColor);
            descPaint.setTextSize(marker.textSize);

            int titleWidth = 0, titleHeight = 0;

            if (!TextUtils.isEmpty(marker.title))
            {
                Rect bounds = new Rect();
                // getTextBounds gives tight glyph bounds, so the height covers only the drawn
                // characters, not full line spacing.
                textPaint.getTextBounds(marker.title, 0, marker.title.length(), bounds);
                titleWidth = bounds.width();
                titleHeight = bounds.height() + 2 * padding;
            }

            int descWidth = 0, descHeight = 0;

            if (!TextUtils.isEmpty(marker.description))
            {
                Rect bounds = new Rect();
                descPaint.getTextBounds(marker.description, 0, marker.description.length(), bounds);
                descWidth = bounds.width();
                descHeight = bounds.height();
            }

            // The square side counts the title band twice so the description box lands in the
            // middle. E.g. padding 10, title bounds 30 high (titleHeight 50), description 28 high
            // gives 50 + 28 + 50 + 20 = 148. The box then spans y 55 to 93, centred on 74 = 148 /
            // 2, where the CENTER hotspot sits. The side uses heights only.
            int maxYSize = titleHeight + descHeight + titleHeight + 2 * padding;

            Bitmap bitmap = CanvasAdapter.newBitmap(maxYSize, maxYSize, 0);
            Canvas canvas = CanvasAdapter.newCanvas();
            canvas.setBitmap(bitmap);

            // Layout is drawn with Android Paint on this ARGB_8888 bitmap; the VTM bitmap above
            // only receives the finished image at the end.
            android.graphics.Bitmap androidBitmap = android.graphics.Bitmap.createBitmap(maxYSize, maxYSize, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas androidCanvas = new android.graphics.Canvas(androidBitmap);

            if (!TextUtils.isEmpty(marker.title))
                androidCanvas.drawText(marker.title, (maxYSize - titleWidth) / 2, titleHeight - padding / 2, textPaint);

            Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(Color.WHITE);
            fillPaint.setStyle(Paint.Style.FILL);

            Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setColor(marker.symbolColor);
            strokePaint.setStrokeWidth(ConvertUtils.dip(1));
            strokePaint.setStyle(Paint.Style.STROKE);

            int maxWidth = Math.max(titleWidth, descWidth);
            // Box is the wider text plus one padding, centred: with the numbers above and a widest
            // text of 80, x runs from (148 - 90) / 2 = 29 to (148 + 90) / 2 = 119. Vertically it
            // leaves half a padding above the description glyphs and below its baseline.
            Rect backRect = new Rect((maxYSize - maxWidth - padding) / 2, titleHeight + padding / 2, (maxYSize + maxWidth + padding) / 2, titleHeight + descHeight + 3 * padding / 2);

            androidCanvas.drawRect(backRect, fillPaint);
            // Fill first, then stroke, so the outline stays visible over the white.
            androidCanvas.drawRect(backRect, strokePaint);

            if (!TextUtils.isEmpty(marker.description))
                androidCanvas.drawText(marker.description, (maxYSize - descWidth) / 2, titleHeight + descHeight + padding, descPaint);

            Bitmap symbol = null;

            // Rotation is skipped for 0; otherwise ConvertUtils.rotateBitmap turns the drawing by
            // rotate before it is streamed with the value 25 and decoded into a VTM bitmap.
            if (marker.rotate == 0)
                symbol = CanvasAdapter.decodeBitmap(ConvertUtils.bitmapToInputStream(androidBitmap, 25));
            else
                symbol = CanvasAdapter.decodeBitmap(ConvertUtils.bitmapToInputStream(ConvertUtils.rotateBitmap(androidBitmap, marker.rotate), 25));

            canvas.drawBitmap(symbol, 0, 0);

            // CENTER puts the bitmap's middle on the geographic point, which for an unrotated
            // airway symbol is the description box's centre.
            return new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * 创建并返回一个用于绘制航线段详细信息的符号标记
     *
     * @param markerEx 扩展标记点，其 efbMarkerPoint 包含海拔、距离、单位、经纬度坐标、航向、文字颜色、文字大小等信息
     */
    public static MarkerSymbol createRouteInfoSymbol(EfbMarkerEx markerEx)
    {
        try
        {
            // Non-null when called from the constructor, which checks efbMarkerPoint first.
            EfbMarkerPoint marker = markerEx.efbMarkerPoint;

            int padding = ConvertUtils.dip(5) * 2;
            int symbolOffset = ConvertUtils.dip(3) * 2;

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(marker.textColor);
            textPaint.setTextSize(marker.textSize);

            int eleWidth = 0, eleHeight = 0, disWidth = 0, disHeight = 0;

            if (!TextUtils.isEmpty(marker.elevation))
            {
                Rect bounds = new Rect();
                textPaint.getTextBounds(marker.elevation, 0, marker.elevation.length(), bounds);
                eleWidth = bounds.width();
                eleHeight = bounds.height();
            }

            if (!TextUtils.isEmpty(marker.distance))
            {
                Rect bounds = new Rect();
                // Distance is measured together with its unit, the same concatenation drawn later,
                // so the width covers both.
                textPaint.getTextBounds(marker.distance + marker.unit, 0, (marker.distance + marker.unit).length(), bounds);
                disWidth = bounds.width();
                disHeight = bounds.height();
            }

            int latWidth = 0, latHeight = 0;

            if (!TextUtils.isEmpty(marker.advance))
            {
                Rect bounds = new Rect();
                textPaint.getTextBounds(marker.advance, 0, marker.advance.length(), bounds);
                latWidth = bounds.width();
                latHeight = bounds.height();
            }

            int maxHeight = Math.max(eleHeight, Math.max(disHeight, latHeight));
            int maxWidth = Math.max(eleWidth, Math.max(latWidth, disWidth));

            // Each text sits on one side of the centre, so doubling its extent plus padding and
            // offset keeps it inside. The side is then raised to the diagonal, the span a square
            // reaches when turned about its centre. E.g. widest text 100, tallest 30, padding 20,
            // offset 12: width (100 + 32) * 2 = 264, height (30 + 32) * 2 = 124, side sqrt(2 *
            // 264²) ≈ 373.
            int bitmapWidth = (maxWidth + padding + symbolOffset) * 2;
            int bitmapHeight = (maxHeight + padding + symbolOffset) * 2;

            int maxYSize = Math.max(bitmapWidth, bitmapHeight);
            maxYSize = (int) Math.sqrt(2 * Math.pow(maxYSize, 2));

            Bitmap bitmap = CanvasAdapter.newBitmap(maxYSize, maxYSize, 0);
            Canvas canvas = CanvasAdapter.newCanvas();
            canvas.setBitmap(bitmap);

            android.graphics.Bitmap androidBitmap = android.graphics.Bitmap.createBitmap(maxYSize, maxYSize, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas androidCanvas = new android.graphics.Canvas(androidBitmap);
            if (!TextUtils.isEmpty(marker.distance))
                androidCanvas.drawText(marker.distance + marker.unit, maxYSize / 2 + symbolOffset, maxYSize / 2 - maxHeight, textPaint);

            Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            linePaint.setColor(marker.textColor);
            linePaint.setStrokeWidth(2);
            // Separator runs right of centre, half a text height above it, between the distance
            // and advance texts and as long as the longer of the two.
            androidCanvas.drawLine(maxYSize / 2 + symbolOffset, (maxYSize - maxHeight) / 2, maxYSize / 2 + Math.max(disWidth, latWidth) + symbolOffset, (maxYSize - maxHeight) / 2, linePaint);

            if (!TextUtils.isEmpty(marker.advance))
                androidCanvas.drawText(marker.advance, maxYSize / 2 + symbolOffset, maxYSize / 2 + maxHeight, textPaint);
            if (!TextUtils.isEmpty(marker.elevation))
                androidCanvas.drawText(marker.elevation, maxYSize / 2 - eleWidth - symbolOffset, maxYSize / 2, textPaint);
            Bitmap symbol = null;

            if (marker.angle == 0)
                symbol = CanvasAdapter.decodeBitmap(ConvertUtils.bitmapToInputStream(androidBitmap, 30));
            else
                symbol = CanvasAdapter.decodeBitmap(ConvertUtils.bitmapToInputStream(ConvertUtils.rotateBitmap(androidBitmap, marker.angle), 30));

            canvas.drawBitmap(symbol, 0, 0);
            // CENTER anchors the bitmap middle, the gap between elevation and separator, on the
            // geographic point.
            return new MarkerSymbol(bitmap, MarkerSymbol.HotspotPlace.CENTER, true);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            return null;
        }
    }
}
