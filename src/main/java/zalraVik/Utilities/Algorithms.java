/*
 * Computes the midpoint of the bounding box of a set of points from their smallest and largest x
 * and y; an empty array yields (0, 0).
 */
package zalraVik.Utilities;

import android.graphics.PointF;

public class Algorithms {

    public static PointF getCenterGravityPolygon(PointF[] aPointF) {
        PointF ptCenterGravityPolygon = new PointF();

        if (aPointF.length > 0) {
            float fMaxX = -Float.MAX_VALUE;
            float fMaxY = -Float.MAX_VALUE;
            float fMinX = Float.MAX_VALUE;
            float fMinY = Float.MAX_VALUE;

            for (int i=0; i < aPointF.length; i++) {
                if (fMaxX < aPointF[i].x) fMaxX = aPointF[i].x;
                if (fMaxY < aPointF[i].y) fMaxY = aPointF[i].y;
                if (fMinX > aPointF[i].x) fMinX = aPointF[i].x;
                if (fMinY > aPointF[i].y) fMinY = aPointF[i].y;
            }

            // Example: (0,0), (4,0) and (0,2) give x = (4 + 0) / 2 = 2 and y = (2 + 0) / 2 = 1.
            ptCenterGravityPolygon.set((fMaxX + fMinX) / 2f, (fMaxY + fMinY) / 2f);
        }

        return ptCenterGravityPolygon;
    }
}
