/*
 * Paints a full-screen startup background into the given bounds, in layers from back to front: a
 * vertical green gradient, a grid of translucent dark diamonds, and a soft radial highlight. A
 * logo of three overlapping cards is drawn on top only when `StartupV2.legacyStartup` is set.
 * Every layer shares the inherited `paint` and this object's single `path` and `matrix`, so each
 * step resets the paint and rewinds the path before use. The draw order matters because each layer
 * covers the ones before it.
 */
package com.quameto.android.solitaires;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public class StartupBackgroundDrawable extends CustomDrawable {
    private final Path path = new Path();
    private final Matrix matrix = new Matrix();

    public StartupBackgroundDrawable() {
        // Hints the path to reserve room for about 70 more points, since the same path object is
        // rebuilt for every shape.
        path.incReserve(70);
    }

    @Override
    Drawable newInstance() {
        // Each new instance gets its own path and matrix rather than sharing this one's.
        return new StartupBackgroundDrawable();
    }

    /**
     * The logo is authored in a 1414.7 by 1331.4 unit space. It is scaled uniformly to fit within
     * 75% of the bounds on each axis, using the smaller of the two ratios. For 1080x1920 bounds:
     * 810/1414.7 = 0.5726 and 1440/1331.4 = 1.082, so the scale is 0.5726 and the logo measures
     * about 810x762.
     */
    private void drawCardsLogo(Canvas canvas, int width, int height, int left, int top) {
        final float widthRatio = 0.75f; // [0,1]
        final float heightRatio = 0.75f; // [0,1]

        final float requiredWidth = 1414.7f;
        final float requiredHeight = 1331.4f;

        final float scale = Math.min(width * widthRatio / requiredWidth, height * heightRatio / requiredHeight);

        // share of the free space placed before the logo on each axis
        final float horizontalAlign = 1.0f;
        final float verticalAlign = 0.4f;

        // The two terms reduce to `(width - requiredWidth*scale) * horizontalAlign`, so an align
        // of 1.0 puts the logo flush with the right edge. In the 1080x1920 example, dx = left +
        // 270 and dy = top + (1920 - 762.3) * 0.4 = top + 463.1.
        float dx = left + (width - width * widthRatio) * horizontalAlign + (width * widthRatio - requiredWidth * scale) * horizontalAlign;
        float dy = top + (height - height * heightRatio) * verticalAlign + (height * heightRatio - requiredHeight * scale) * verticalAlign;

        // The paint is shared with the other layers and may still hold a shader or color, so it is
        // reset first.
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);

        // The translation stays in device pixels, while the scale is applied to the path points
        // through the matrix. The translation is undone at the end of this method.
        canvas.translate(dx, dy);

        matrix.reset();
        matrix.setScale(scale, scale);

        // Each card is a gray rounded quadrilateral with a slightly inset colored face drawn over
        // it. A motif and a shading shape are then drawn on that face.
        paint.setColor(0xFF929093);

        path.rewind();
        path.moveTo(60.7f, 382.1f);
        path.lineTo(508.8f, 285.5f);
        path.cubicTo(550.3f, 276.6f, 591.1f, 302.9f, 600.1f, 344.3f);
        path.lineTo(772.1f, 1141.8f);
        path.cubicTo(781.0f, 1183.2f, 754.6f, 1224.1f, 713.2f, 1233.0f);
        path.lineTo(265.0f, 1329.7f);
        path.cubicTo(223.5f, 1338.6f, 182.7f, 1312.3f, 173.7f, 1270.9f);
        path.lineTo(1.7f, 473.3f);
        path.cubicTo(-7.2f, 431.9f, 19.2f, 391.1f, 60.7f, 382.1f);
        // The path is scaled only after it has been built in logo units. The rewind before each
        // shape clears the previous points, so the scale is never applied twice.
        path.transform(matrix);
        canvas.drawPath(path, paint);

        paint.setColor(0xFF9C2F13);

        path.rewind();
        path.moveTo(69.4f, 412.6f);
        path.lineTo(515.2f, 316.5f);
        path.cubicTo(539.2f, 311.3f, 562.8f, 326.6f, 568.0f, 350.6f);
        path.lineTo(741.1f, 1153.4f);
        path.cubicTo(746.3f, 1177.4f, 731.0f, 1201.0f, 707.0f, 1206.2f);
        path.lineTo(261.2f, 1302.3f);
        path.cubicTo(237.2f, 1307.5f, 213.6f, 1292.2f, 208.4f, 1268.2f);
        path.lineTo(35.4f, 465.3f);
        path.cubicTo(30.2f, 441.4f, 45.4f, 417.7f, 69.4f, 412.6f);
        path.transform(matrix);
        canvas.drawPath(path, paint);

        paint.setColor(0xFF190F1E);

        path.rewind();
        path.moveTo(240.5f, 696.0f);
        path.cubicTo(247.6f, 728.8f, 266.7f, 748.9f, 286.8f, 768.2f);
        path.cubicTo(291.3f, 772.6f, 287.5f, 776.9f, 282.7f, 773.8f);
        path.cubicTo(270.3f, 765.8f, 253.4f, 755.9f, 221.8f, 762.7f);
        path.cubicTo(187.9f, 770.0f, 169.4f, 804.7f, 181.6f, 861.2f);
        path.cubicTo(194.8f, 922.2f, 241.8f, 959.4f, 283.6f, 950.4f);
        path.cubicTo(324.3f, 941.6f, 355.2f, 895.9f, 361.3f, 869.2f);
        path.cubicTo(363.4f, 859.9f, 365.6f, 853.5f, 369.6f, 852.6f);
        path.cubicTo(372.4f, 852.0f, 374.3f, 855.1f, 375.2f, 859.7f);
        path.cubicTo(386.2f, 910.6f, 375.0f, 962.8f, 353.1f, 981.6f);
        path.cubicTo(352.4f, 982.2f, 347.1f, 989.7f, 359.8f, 989.7f);
        path.cubicTo(370.3f, 989.7f, 437.4f, 980.7f, 456.0f, 962.5f);
        path.cubicTo(458.4f, 960.1f, 454.7f, 957.0f, 451.8f, 956.9f);
        path.cubicTo(415.6f, 955.9f, 392.1f, 880.9f, 385.7f, 851.5f);
        path.cubicTo(384.7f, 847.0f, 385.1f, 843.3f, 388.5f, 842.6f);
        path.cubicTo(392.5f, 841.7f, 395.6f, 845.2f, 398.8f, 849.3f);
        path.cubicTo(417.5f, 873.1f, 455.0f, 901.6f, 500.2f, 891.9f);
        path.cubicTo(545.4f, 882.2f, 568.1f, 822.9f, 557.4f, 773.2f);
        path.cubicTo(546.7f, 723.5f, 510.8f, 688.7f, 472.4f, 696.9f);
        path.cubicTo(449.8f, 701.8f, 429.2f, 721.6f, 416.5f, 733.8f);
        path.cubicTo(413.0f, 736.9f, 409.2f, 733.0f, 412.6f, 729.3f);
        path.cubicTo(433.1f, 706.6f, 436.6f, 684.5f, 430.1f, 654.0f);
        path.cubicTo(425.7f, 633.7f, 396.1f, 595.1f, 323.8f, 610.7f);
        path.cubicTo(251.5f, 626.3f, 232.7f, 659.9f, 240.5f, 696.0f);
        path.transform(matrix);
        canvas.drawPath(path, paint);

        // Lighter shading over the motif, filled as two subpaths in one draw.
        paint.setColor(0xFF38282D);

        path.rewind();
        path.moveTo(313.3f, 620.6f);
        path.cubicTo(254.7f, 638.5f, 244.6f, 660.7f, 248.6f, 689.5f);
        path.cubicTo(249.9f, 699.1f, 254.7f, 716.5f, 263.5f, 728.8f);
        path.cubicTo(281.1f, 753.3f, 308.3f, 771.0f, 294.5f, 780.7f);
        path.cubicTo(282.3f, 789.3f, 259.5f, 754.0f, 215.9f, 770.9f);
        path.cubicTo(192.2f, 780.1f, 178.5f, 827.6f, 190.3f, 868.5f);
        path.cubicTo(201.6f, 907.4f, 239.6f, 943.7f, 271.5f, 944.7f);
        path.cubicTo(284.5f, 945.1f, 302.6f, 934.9f, 308.9f, 907.0f);
        path.cubicTo(314.3f, 883.5f, 307.9f, 844.7f, 317.4f, 815.5f);
        path.cubicTo(329.2f, 779.1f, 351.8f, 760.6f, 364.2f, 727.9f);
        path.cubicTo(374.9f, 699.8f, 376.6f, 656.5f, 373.7f, 635.5f);
        path.cubicTo(369.8f, 606.4f, 327.7f, 616.2f, 313.3f, 620.6f);
        // Starts a second, separate subpath that is filled in the same draw call.
        path.moveTo(456.0f, 717.6f);
        path.cubicTo(465.2f, 722.2f, 531.5f, 855.3f, 488.3f, 857.5f);
        path.cubicTo(436.8f, 860.1f, 368.6f, 800.8f, 403.2f, 761.1f);
        path.cubicTo(430.3f, 730.1f, 446.8f, 712.9f, 456.0f, 717.6f);
        path.transform(matrix);
        canvas.drawPath(path, paint);

        // Second card, with a blue face and a red motif plus a highlight.
        paint.setColor(0xFF929093);

        path.rewind();
        path.moveTo(673.4f, 115.4f);
        path.lineTo(1117.6f, 2.4f);
        path.cubicTo(1158.7f, -8.1f, 1200.5f, 16.7f, 1211.0f, 57.8f);
        path.lineTo(1412.3f, 848.4f);
        path.cubicTo(1422.8f, 889.5f, 1397.9f, 931.2f, 1356.8f, 941.7f);
        path.lineTo(912.6f, 1054.7f);
        path.cubicTo(871.5f, 1065.2f, 829.7f, 1040.4f, 819.2f, 999.3f);
        path.lineTo(617.9f, 208.7f);
        path.cubicTo(607.4f, 167.7f, 632.3f, 125.9f, 673.4f, 115.4f);
        path.transform(matrix);
        canvas.drawPath(path, paint);

        paint.setColor(0xFF0D739D);

        path.rewind();
        path.moveTo(683.3f, 145.5f);
        path.lineTo(1125.3f, 33.0f);
        path.cubicTo(1149.1f, 27.0f, 1173.3f, 41.3f, 1179.3f, 65.1f);
        path.lineTo(1381.9f, 861.0f);
        path.cubicTo(1388.0f, 884.8f, 1373.6f, 909.0f, 1349.8f, 915.0f);
        path.lineTo(907.8f, 1027.5f);
        path.cubicTo(884.0f, 1033.6f, 859.8f, 1019.2f,853.8f, 995.4f);
        path.lineTo(651.2f, 199.5f);
        path.cubicTo(645.1f, 175.7f, 659.5f, 151.6f, 683.3f, 145.5f);
        path.transform(matrix);
        canvas.drawPath(path, paint);

        paint.setColor(0xFF9C2F13);

        path.rewind();
        path.moveTo(1000.9f, 415.6f);
        path.cubicTo(1035.8f, 317.9f, 1197.3f, 298.7f, 1231.7f, 448.1f);
        path.cubicTo(1250.6f, 530.2f, 1199.5f, 584.6f, 1156.6f, 628.6f);
        path.cubicTo(1115.1f, 671.3f, 1072.8f, 715.8f, 1071.5f, 735.5f);
        path.cubicTo(1062.8f, 718.4f, 1002.5f, 691.4f, 950.3f, 669.5f);
        path.cubicTo(893.3f, 645.6f, 822.4f, 624.7f, 804.6f, 542.3f);
        path.cubicTo(772.2f, 392.1f, 926.7f, 341.3f, 1000.9f, 415.6f);
        path.transform(matrix);
        canvas.drawPath(path, paint);

        paint.setColor(0xFFA0514D);

        path.rewind();
        path.moveTo(1058.5f, 362.4f);
        path.cubicTo(1001.6f, 395.8f, 1008.3f, 441.2f, 1040.9f, 465.1f);
        path.cubicTo(1057.6f, 477.4f, 1116.2f, 519.5f, 1137.9f, 559.2f);
        path.cubicTo(1158.5f, 596.8f, 1142.7f, 632.4f, 1142.7f, 632.4f);
        path.cubicTo(1142.7f, 632.4f, 1248.6f, 531.9f, 1227.3f, 455.1f);
        path.cubicTo(1197.4f, 347.7f, 1115.5f, 329.0f, 1058.5f, 362.4f);
        path.transform(matrix);
        canvas.drawPath(path, paint);

        // Third card, painted after the others so it overlaps both.
        paint.setColor(0xFF929093);

        path.rewind();
        path.moveTo(402.6f, 393.9f);
        path.lineTo(819.3f, 202.8f);
        path.cubicTo(857.9f, 185.1f, 903.5f, 202.0f, 921.1f, 240.5f);
        path.lineTo(1261.4f, 982.0f);
        path.cubicTo(1279.1f, 1020.5f, 1262.1f, 1066.1f, 1223.6f, 1083.8f);
        path.lineTo(806.9f, 1274.9f);
        path.cubicTo(768.3f, 1292.6f, 722.7f, 1275.7f, 705.1f, 1237.2f);
        path.lineTo(364.8f, 495.7f);
        path.cubicTo(347.1f, 457.2f, 364.0f, 411.6f, 402.6f, 393.9f);
        path.transform(matrix);
        canvas.drawPath(path, paint);

        paint.setColor(0xFFAA720F);

        path.rewind();
        path.moveTo(417.7f, 421.8f);
        path.lineTo(832.2f, 231.6f);
        path.cubicTo(854.5f, 221.4f, 880.9f, 231.2f, 891.1f, 253.4f);
        path.lineTo(1233.6f, 999.8f);
        path.cubicTo(1243.8f, 1022.1f, 1234.0f, 1048.5f, 1211.8f, 1058.7f);
        path.lineTo(797.3f, 1248.9f);
        path.cubicTo(775.0f, 1259.1f, 748.6f, 1249.3f, 738.4f, 1227.1f);
        path.lineTo(395.9f, 480.6f);
        path.cubicTo(385.7f, 458.3f, 395.4f, 432.0f, 417.7f, 421.8f);
        path.transform(matrix);
        canvas.drawPath(path, paint);

        paint.setColor(0xFF030304);

        path.rewind();
        path.moveTo(851.0f, 594.4f);
        path.cubicTo(803.0f, 585.3f, 744.2f, 577.5f, 733.8f, 564.5f);
        path.cubicTo(736.3f, 581.4f, 703.3f, 630.9f, 676.0f, 674.6f);
        path.cubicTo(643.0f, 727.5f, 609.9f, 776.6f, 642.6f, 840.9f);
        path.cubicTo(700.6f, 955.0f, 830.0f, 899.2f, 840.7f, 811.2f);
        path.cubicTo(853.4f, 842.4f, 871.3f, 902.3f, 846.6f, 921.9f);
        path.cubicTo(844.4f, 923.6f, 843.4f, 928.6f, 846.6f, 928.7f);
        path.cubicTo(875.5f, 929.2f, 932.3f, 897.2f, 940.4f, 891.1f);
        path.cubicTo(950.3f, 883.7f, 938.4f, 883.8f, 937.5f, 883.8f);
        path.cubicTo(910.9f, 882.0f, 874.2f, 849.1f, 852.6f, 806.5f);
        path.cubicTo(928.3f, 857.5f, 1052.7f, 792.6f, 1000.5f, 676.7f);
        path.cubicTo(970.8f, 610.3f, 903.6f, 604.3f, 851.0f, 594.4f);
        path.transform(matrix);
        canvas.drawPath(path, paint);

        paint.setColor(0xFF554C57);

        path.rewind();
        path.moveTo(738.6f, 576.5f);
        path.cubicTo(738.6f, 576.5f, 734.2f, 592.1f, 714.4f, 625.6f);
        path.cubicTo(687.3f, 671.6f, 648.6f, 727.5f, 639.5f, 765.3f);
        path.cubicTo(631.5f, 798.1f, 648.4f, 881.7f, 725.6f, 898.5f);
        path.cubicTo(794.0f, 913.4f, 773.3f, 819.4f, 796.7f, 767.1f);
        path.cubicTo(834.0f, 683.8f, 916.6f, 622.1f, 783.6f, 591.8f);
        path.cubicTo(755.9f, 585.4f, 738.6f, 576.5f, 738.6f, 576.5f);
        path.transform(matrix);
        canvas.drawPath(path, paint);

        // Reverses the earlier translate so the canvas returns to its incoming state for later
        // drawing.
        canvas.translate(-dx, -dy);
    }

    private void drawBackGradient(Canvas canvas, float left, float top, float right, float bottom) {
        paint.reset();
        // A vertical gradient, because both ends share the same x. Both colors are fully opaque,
        // which backs up `getOpacity`. CLAMP extends the end colors past the rect.
        paint.setShader(new LinearGradient(left, top, left, bottom, 0xFF003D00, 0xFF33691E, Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, right, bottom, paint);
        // Leaves the shared paint without a shader once the fill is done.
        paint.setShader(null);
    }

    private void drawTiles(Canvas canvas, float left, float top, float right, float bottom) {
        float mWidth = right - left;
        float mHeight = bottom - top;

        // The tile pattern is laid out in a 512-unit square stretched to the longer side. The
        // pattern is therefore cropped, not distorted, on the shorter side.
        float size = Math.max(mWidth, mHeight);
        float coefficient = size / 512.0f;
        float width = coefficient * 97.0f;
        float height = coefficient * 183.0f;
        float halfWidth = width/2.0f;
        float halfHeight = height/2.0f;
        // Shifts the pattern by fixed unit offsets and centers the square on the shorter axis. For
        // 1080x1920: coefficient is 3.75, so tiles are 363.75x686.25, with startX = left - 60 -
        // 420 and startY = top - 510.
        float startX = left - coefficient * 16.0f - (size - mWidth) / 2.0f;
        float startY = top - coefficient * 136.0f  - (size - mHeight) / 2.0f;

        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        // Translucent black, so the tiles darken the gradient beneath them instead of replacing
        // it.
        paint.setColor(0x2E000000);
        // For an empty rect, startY equals top and therefore bottom, so no rows are drawn.
        for (float y = startY; y < bottom; y += height) {
            // Skips rows and columns that end before the visible edge. In the example, the first
            // column spans left-480 to left-116.25 and is skipped.
            if (y + height < top)
                continue;
            for (float x = startX; x < right; x += width) {
                if (x + width < left)
                    continue;
                path.rewind();
                // Draws a diamond whose left and right points sit at mid-height. Neighbouring
                // tiles touch only at their points, so gaps of background show between them.
                path.moveTo(x, y + halfHeight);
                path.rLineTo(halfWidth, -halfHeight);
                path.rLineTo(halfWidth, halfHeight);
                path.rLineTo(-halfWidth, halfHeight);
                path.rLineTo(-halfWidth, -halfHeight);
                canvas.drawPath(path, paint);
            }
        }
    }

    private void drawLightGradient(Canvas canvas, float left, float top, float right, float bottom) {
        float mWidth = right - left;
        float mHeight = bottom - top;
        // The radius is 55% of the shorter side. For 1080x1920 that gives 594, centered at (540,
        // 1382.4), which is 72% of the way down.
        float mRadius = 0.55f * Math.min(mWidth, mHeight);
        paint.reset();
        // Fades from a partly transparent green to the same green with zero alpha. With CLAMP,
        // everything beyond the radius stays fully transparent.
        paint.setShader(new RadialGradient(left + 0.5f * mWidth, top + 0.72f * mHeight,
                mRadius, 0x6E8BC34A, 0x008BC34A, Shader.TileMode.CLAMP));
        canvas.drawRect(left, top, right, bottom, paint);
        paint.setShader(null);
    }

    @Override
    public void customDraw(Canvas canvas, Rect bounds) {
        // Layer order: the opaque base first, then the tiles over it, then the highlight over
        // both.
        drawBackGradient(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom);
        drawTiles(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom);
        drawLightGradient(canvas, bounds.left, bounds.top, bounds.right, bounds.bottom);

        // The logo depends on a static flag, so it appears or not for every instance alike.
        if (StartupV2.legacyStartup)
            drawCardsLogo(canvas, bounds.width(), bounds.height(), bounds.left, bounds.top);
    }

    @Override
    public int getOpacity() {
        // The base gradient always covers the whole bounds with fully opaque colors.
        return PixelFormat.OPAQUE;
    }
}
