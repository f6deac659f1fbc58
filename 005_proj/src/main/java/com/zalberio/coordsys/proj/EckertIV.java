package com.zalberio.coordsys.proj;

import com.zalberio.coordsys.Ellipsoid;
import com.zalberio.coordsys.MIProProjection;
import com.zalberio.coordsys.PrimeMeridian;
import com.zalberio.coordsys.Projection;
import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;
import com.zalberio.util.DoublePoint;

/** SKELETON: to be written. */
public class EckertIV extends MIProProjection {
    public EckertIV() { super("EckertIV"); }
    public EckertIV(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, double centralMeridian) { this(); init(angularUnit, linearUnit, ellipsoid); }
    public void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, MeasuredQuantity[] parameters) { throw new UnsupportedOperationException(); }
    public String getWellKnownText() { throw new UnsupportedOperationException(); }
    public int getType() { throw new UnsupportedOperationException(); }
    public double[] getParamArray(AngularUnit angularUnit, LinearUnit linearUnit) { throw new UnsupportedOperationException(); }
    public double getScaleFactor(double longitude, double latitude) { throw new UnsupportedOperationException(); }
    public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int count) { throw new UnsupportedOperationException(); }
    public void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int count) { throw new UnsupportedOperationException(); }
}
