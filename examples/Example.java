/*
 * Parses a projected coordinate system from a MapBasic string and pairs it with WGS84
 * longitude/latitude. It then sends one point forward into that system and back again, printing
 * each result.
 */
import com.zalberio.coordsys.CoordSys;
import com.zalberio.coordsys.CoordTransform;
import com.zalberio.util.DoublePoint;

/** Takes a WGS84 long/lat point into UTM zone 31 north and back. */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        CoordSys utm = CoordSys.createFromMapBasic("CoordSys Earth Projection 8, 104, \"m\", 3, 0, 0.9996, 500000, 0");
        CoordTransform transform = new CoordTransform(CoordSys.longLatWGS84, utm);

        DoublePoint point = new DoublePoint(2.2945, 48.8584);
        // The point is overwritten in place, so the later inverse call starts from these projected
        // values.
        transform.forward(point);
        System.out.println("UTM 31N: " + point.x + ", " + point.y);
        transform.inverse(point);
        System.out.println("WGS84:   " + point.x + ", " + point.y);
    }
}
