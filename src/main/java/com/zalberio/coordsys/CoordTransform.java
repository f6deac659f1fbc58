package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.UnitUtil;
import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The <CODE>CoordTransform</CODE> class describes an ordered transformation
 * between two <CODE>CoordSys</CODE> objects.  It supports both forward and
 * inverse transformation in <em>X,Y</em> space.
 * @see CoordSys
 */

public class CoordTransform
{
    /**
     * Forward calls map points from src to dst, and inverse calls map them back. The constructor
     * sets src and dst once, and nothing shown changes them afterwards.
     */
    private CoordSys src;
    private CoordSys dst;
    /**
     * This is scratch space shared by transformPoint and transformRect, which is why both are
     * synchronized. It starts at four (x,y) pairs. The non-linear rectangle case grows it to 804
     * doubles, and it never shrinks.
     */
    private double[] buffer;

    /**
     * This is true whenever the reference systems are equivalent, which includes any non-earth
     * case. It is false only when a datum transform path is used.
     */
    private boolean affine;
    private boolean linear;
    private boolean identity;
    /**
     * This is only ever set when the reference systems are equivalent. While it is non-null,
     * transform uses it alone and skips transformInverse, geoTransform and transformForward.
     */
    private AffineTransform composite;
    /**
     * This stays null when no datum shift is chosen, and transform then only runs the unit
     * conversions of transformInverse and transformForward.
     */
    private GeographicTransform geoTransform;

    /**
     * These handles are filled by the static block and stay null when the JGD2000 class is absent
     * from the classpath.
     */
    private static Class jgd2000Class = null;
    private static Method isInitializedMethod = null;
    private static Method isSuitableMethod = null;
    private static Constructor jgd2000Constructor = null;

    /**
     * JGD2000 is reached only through reflection, so this class loads whether or not that class is
     * present. A load failure leaves jgd2000Class null, and the constructor then skips that step.
     */
    static
    {
        try
        {
            jgd2000Class = Class.forName("com.zalberio.coordsys.jgd2000.JGD2000");
            if (jgd2000Class != null)
            {
                // The signatures must match exactly. isInitialized and isSuitable are invoked with
                // a null target, so both must be static.
                isInitializedMethod = jgd2000Class.getMethod("isInitialized", new Class[] {});
                isSuitableMethod = jgd2000Class.getMethod("isSuitable", new Class[] {GeographicCoordinateSystem.class, GeographicCoordinateSystem.class});
                jgd2000Constructor = jgd2000Class.getConstructor(new Class[] {GeographicCoordinateSystem.class, GeographicCoordinateSystem.class});
            }
        }
        catch (ClassNotFoundException cnf)
        {
        }
        catch (NoSuchMethodException nsme)
        {
        }
    }


    /**
     * Creates a coordinate transformation between two coordinate systems. If
     * the two coordinate systems use the same reference system, this method
     * attempts to remove the transformation from input units into output units.
     * @param src the coordinate system to transform <CODE>from</CODE>.
     * @param dst the coordinate system to transform <CODE>to</CODE>.
     * @see GeographicTransform#transform(double[], int, double[], int, int, boolean)
     */

    public CoordTransform(CoordSys src, CoordSys dst)
    {
        // NADCON is allowed by default.
        this(src, dst, true);
    }


    /**
     * Creates a coordinate transformation between two coordinate systems. If
     * the two coordinate systems use the same reference system, this method
     * attempts to remove the transformation from input units into output units.
     * @param src the coordinate system to transform <CODE>from</CODE>.
     * @param dst the coordinate system to transform <CODE>to</CODE>.
     * @param useNadcon whether a NADCON datum transformation may be used when suitable.
     * @see GeographicTransform#transform(double[], int, double[], int, int, boolean)
     */

    public CoordTransform(CoordSys src, CoordSys dst, boolean useNadcon)
    {
        // A non-earth system on either side gives a pure unit scaling. Different reference systems
        // get a datum transform. Equivalent ones are folded into one affine composite.
        this.src = src;
        this.dst = dst;

        // Eight doubles hold four (x,y) pairs. That covers single points and the two-point and
        // four-point rectangle cases.
        buffer = new double[8];

        boolean equivalent = true;
        AffineTransform scalingTransform = null;

        // If either side is non-earth, the datum checks are skipped and equivalent stays true.
        if (this.src.isNonEarth() || this.dst.isNonEarth())
        {
            // compute linear scaling transformation

            double scaling;

            // A projected system counts as a linear-unit side, the same as non-earth. A geographic
            // side is scaled by its angular unit instead.
            if ((this.src.isNonEarth() || this.src.isProjected()) && !(this.dst.isNonEarth() || this.dst.isProjected()))
            {
                // nonearth -> earth
                // scaling src.linearUnit -> dst.angularUnit
                scaling = UnitUtil.convert(1, this.src.getLinearUnit(), this.dst.getAngularUnit());
            }
            else if (!(this.src.isNonEarth() || this.src.isProjected()) && (this.dst.isNonEarth() || this.dst.isProjected()))
            {
                // earth -> nonearth
                // scaling src.angularUnit -> dst.linearUnit
                scaling = UnitUtil.convert(1, this.src.getAngularUnit(), this.dst.getLinearUnit());
            }
            else if (this.src.isNonEarth() || this.src.isProjected())
            {
                // nonearth -> nonearth
                // scaling src.linearUnit -> dst.linearUnit
                scaling = this.dst.getLinearUnit().convert(1, this.src.getLinearUnit());
            }
            else
            {
                // earth -> earth
                // scaling src.angularUnit -> dst.angularUnit
                scaling = this.dst.getAngularUnit().convert(1, this.src.getAngularUnit());
            }

            // The same factor is passed for both axes. It is later composed into the destination's
            // own affine transform.
            scalingTransform = new AffineTransform(scaling, 0., scaling, 0.);
        }

        else if (!this.src.getReferenceSystem().equivalent(this.dst.getReferenceSystem()))
        {
            // different ref sys
            // need a full blow coordTransform

            equivalent = false;

            // get geographics from src & dst
            GeographicCoordinateSystem geo1 = this.src.getGeographicCoordinateSystem();
            // The Popular Visualisation Sphere datum is replaced by WGS84 on either side. Two such
            // systems then compare equivalent, and no datum shift is built between them.
            GeographicCoordinateSystem geo2 = this.dst.getGeographicCoordinateSystem();

            if (geo1.getHorizontalDatum().equivalent(HorizontalDatum.POPULAR_VISUALISATION_SPHERE))
                geo1 = GeographicCoordinateSystem.WGS84;

            if (geo2.getHorizontalDatum().equivalent(HorizontalDatum.POPULAR_VISUALISATION_SPHERE))
                geo2 = GeographicCoordinateSystem.WGS84;

            // A datum transform is built only when both datum indexes are non-zero and the
            // geographics differ. The order tried is NADCON (if allowed, initialized and
            // suitable), then Rgf93, then JGD2000, then BursaWolfe, which also stands in when
            // NADCON or Rgf93 fails to construct.
            if (geo1.getHorizontalDatum().getIndex() != 0 && geo2.getHorizontalDatum().getIndex() != 0 && !geo1.equivalent(geo2))
            {
                // both datums are known and not equivalent

                if (useNadcon && Nadcon.isInitialized() && Nadcon.isSuitable(geo1, geo2))
                {
                    try
                    {
                        geoTransform = new Nadcon(geo1, geo2);
                    }
                    catch (Exception e)
                    {
                        // the grid can't serve this pair: Bursa-Wolfe instead
                        geoTransform = new BursaWolfe(geo1, geo2);
                    }
                }
                else if (Rgf93.isSuitable(geo1, geo2))
                {
                    try
                    {
                        geoTransform = new Rgf93(geo1, geo2);
                    }
                    catch (Exception e)
                    {
                        // the grid can't serve this pair: Bursa-Wolfe instead
                        geoTransform = new BursaWolfe(geo1, geo2);
                    }
                }
                else
                {
                    // JGD2000 is only tried when its class was loaded. Reflective failures here
                    // are caught, so geoTransform stays null and the code falls through to
                    // BursaWolfe.
                    if (jgd2000Class != null)
                    {
                        try
                        {
                            // The static methods return Boolean, which is cast and unboxed here.
                            if ((Boolean)isInitializedMethod.invoke(null, new Object[] {}) == true)
                            {
                                if ((Boolean)isSuitableMethod.invoke(null, new Object[] {geo1, geo2}) == true)
                                {
                                    geoTransform = (GeographicTransform)jgd2000Constructor.newInstance(new Object[] { geo1, geo2 });
                                }
                            }
                        }
                        catch (IllegalAccessException iae)
                        {
                        }
                        catch (InvocationTargetException ite)
                        {
                        }
                        catch (InstantiationException ise)
                        {
                        }
                    }

                    // BursaWolfe is used whenever JGD2000 is absent, not initialized, unsuitable
                    // or failed to construct.
                    if (geoTransform == null)
                    {
                        geoTransform = new BursaWolfe(geo1, geo2);
                    }
                }
            }
        }

        if (equivalent)
        {
            // equivalent ref sys

            // Add affine transformation to clean up any differences caused
            // by different input and output units while staying linear.
            this.affine = true;

            // Each system's own affine transform.
            AffineTransform srcAffine = this.src.getAffineTransform();
            AffineTransform dstAffine = this.dst.getAffineTransform();

            // The scaling transform is non-null only in the non-earth case.
            if (scalingTransform != null)
            {
                // The unit scaling is folded into the destination side before comparing, so a unit
                // difference alone makes the two transforms non-equivalent.
                dstAffine = new AffineTransform(scalingTransform, dstAffine);
            }

            // Matching transforms give the shared identity composite, so transform still takes the
            // composite path.
            if (srcAffine.equivalent(dstAffine))
            {
                // Same units
                composite = AffineTransform.identity;
                identity = true;
                linear = true;
            }
            else
            {
                try
                {
                    // The composite undoes the source transform and then applies the destination
                    // one.
                    composite = new AffineTransform(srcAffine.createInverse(), dstAffine);
                    linear = composite.isLinear();
                    identity = composite.isIdentity();
                }
                catch (Exception e)
                {
                }
            }
        }
        else
        {
            // different ref sys
            identity = false;
            // composite stays null here, so every transform goes through transformInverse, then geoTransform,
            // then transformForward.
            linear = false;
            this.affine = false;
        }
    }


    /**
     * Indicates whether the transformation is affine in X,Y space.
     * @return <CODE>true</CODE> if the coordinate transformation is affine
     */

    public boolean isAffine()
    {
        return affine;
    }


    /**
     * Indicates whether the transformation is linear in X,Y space.
     * @return <CODE>true</CODE> if the coordinate transformation is linear
     */

    public boolean isLinear()
    {
        return linear;
    }


    /**
     * Indicates whether the transformation is equivalent to the identity transform.
     * @return <CODE>true</CODE> if the coordinate transformation is the identity
     */

    public boolean isIdentity()
    {
        return identity;
    }


    /**
     * Transforms a point in place from the 'src' coordinate system to the 'dst' coordinate system.
     * @param ptSrc the point in the <I>src</I> coordinate system.
     */

    public void forward(DoublePoint ptSrc)
    {
        // The same object is passed as input and output. This works because transformPoint copies
        // the point into buffer first.
        transformPoint(ptSrc, ptSrc, true);
    }


    /**
     * Transforms a point from the 'src' coordinate system to the 'dst' coordinate system.
     * @param ptSrc the point in the <I>src</I> coordinate system.
     * @param ptDst the point in the <I>dst</I> coordinate system.
     */

    public void forward(DoublePoint ptSrc,
                        DoublePoint ptDst)
    {
        transformPoint(ptSrc, ptDst, true);
    }


    /**
     * Transforms a point in place from the 'dst' coordinate system to the 'src' coordinate system.
     * @param ptSrc the point in the <I>dst</I> coordinate system.
     */

    public void inverse(DoublePoint ptSrc)
    {
        transformPoint(ptSrc, ptSrc, false);
    }


    /**
     * Transforms a point from the 'dst' coordinate system to the 'src' coordinate system.
     * @param ptSrc the point in the <I>dst</I> coordinate system.
     * @param ptDst the point in the <I>src</I> coordinate system.
     */

    public void inverse(DoublePoint ptSrc,
                        DoublePoint ptDst)
    {
        transformPoint(ptSrc, ptDst, false);
    }


    /**
     * Synchronized because buffer is per-instance state. Two threads sharing one instance would
     * otherwise overwrite each other's coordinates.
     */
    private synchronized void transformPoint(DoublePoint ptSrc,
                                             DoublePoint ptDst,
                                             boolean sense)
    {
        // The point is copied into buffer before transforming, so ptSrc and ptDst may be the same
        // object.
        ptSrc.get(buffer);
        transform(buffer, 0, buffer, 0, 1, sense);
        ptDst.set(buffer);
    }


    /**
     * Transforms a rectangle in place from the 'src' coordinate system to an enclosing rectangle in the 'dst' coordinate system.
     * @param src the rectangle in the <I>src</I> coordinate system.
     */

    public void forward(DoubleRect src)
    {
        transformRect(src, src, true);
    }


    /**
     * Transforms a rectangle from the 'src' coordinate system to an enclosing rectangle in the 'dst' coordinate system.
     * @param src the rectangle in the <I>src</I> coordinate system.
     * @param dst the enclosing rectangle in the <I>dst</I> coordinate system.
     */

    public void forward(DoubleRect src,
                        DoubleRect dst)
    {
        transformRect(src, dst, true);
    }


    /**
     * Transforms a rectangle in place from the 'dst' coordinate system to an enclosing rectangle in the 'src' coordinate system.
     * @param src the rectangle in the <I>dst</I> coordinate system.
     */

    public void inverse(DoubleRect src)
    {
        transformRect(src, src, false);
    }


    /**
     * Transforms a rectangle from the 'dst' coordinate system to an enclosing rectangle in the 'src' coordinate system.
     * @param src the rectangle in the <I>dst</I> coordinate system.
     * @param dst the enclosing rectangle in the <I>src</I> coordinate system.
     */

    public void inverse(DoubleRect src,
                        DoubleRect dst)
    {
        transformRect(src, dst, false);
    }


    /**
     * The number of sampled points depends on the flags: 2 when linear, 4 when affine, and
     * otherwise 400 plus up to two poles. dst.set builds the enclosing rectangle from the
     * transformed samples.
     */
    private synchronized void transformRect(DoubleRect src,
                                            DoubleRect dst,
                                            boolean sense)
    {
        int nPoints;

        if (linear)
        {
            // linear
            nPoints = 2;

            src.get(buffer, nPoints);
        }
        else
        {
            if (affine)
            {
                nPoints = 4;

                src.get(buffer, nPoints);
            }
            else
            {
                // not linear
                nPoints = 400;

                // The buffer needs room for 400 pairs plus two pole slots: 2 * (400 + 2) = 804
                // doubles.
                if (buffer.length < 2 * (nPoints + 2))
                {
                    buffer = new double[2 * (nPoints + 2)];
                }

                src.get(buffer, nPoints);

                // add extremities N & S
                CoordSys srcCoordSys;

                // The poles are taken in the input system of this call, which is dst when
                // inverting.
                if (sense)
                {
                    // forward
                    srcCoordSys = this.src;
                }
                else
                {
                    // inverse
                    srcCoordSys = this.dst;
                }

                for (int ii = 0; ii < 2; ii++)
                {
                    // This index is recomputed on each pass. If the north pole was kept, nPoints
                    // has grown and the south pole goes in the next slot. Otherwise the south pole
                    // overwrites the north pole's slot.
                    int index = 2 * nPoints;

                    buffer[index]   = 0.;
                    // These are longitude 0 and latitude +90 or -90 in degrees, converted in place
                    // into the geographic angular unit and then through transformForward.
                    buffer[index+1] = (ii == 0) ? 90 : -90;

                    srcCoordSys.getGeographicCoordinateSystem().getAngularUnit().convert(buffer, index, 1, AngularUnit.degree);
                    srcCoordSys.transformForward(buffer, index, buffer, index, 1);

                    // A pole is kept only if it lies inside the input rectangle. The output then
                    // still covers the pole, which boundary samples alone can miss.
                    if (src.contains(buffer[index], buffer[index+1]))
                    {
                        // inside
                        nPoints++;
                    }
                }
            }
        }

        transform(buffer, 0, buffer, 0, nPoints, sense);

        // All input was copied into buffer, so src and dst may be the same rectangle.
        dst.set(buffer, nPoints);
    }


    /**
     * Transforms an in-place set of points from the <I>src</I> coordinate system to the <I>dst</I> coordinate system.
     * @param src the packed (x,y) array of points in the <I>src</I> coordinate system.  On exit, the transformed
     * (x,y) points in the <I>dst</I> coordinate system.
     * @param num the number of (x,y) pairs packed into input coordinate array.
     * @see GeographicTransform#transform(double[], int, double[], int, int, boolean)
     */

    public void forward(double[] src,
                        int num)
    {
        // num counts pairs, so 2 * num doubles are read and written.
        transform(src, 0, src, 0, num, true);
    }


    /**
     * Transforms an in-place set of points from the <I>src</I> coordinate system to the <I>dst</I> coordinate system.
     * @param src the packed (x,y) array of points in the <I>src</I> coordinate system.  On exit, the transformed
     * (x,y) points in the <I>dst</I> coordinate system.
     * @param srcPos the array index of the first input point.
     * @param num the number of (x,y) pairs packed into input coordinate array.
     * @see GeographicTransform#transform(double[], int, double[], int, int, boolean)
     */

    public void forward(double[] src,
                        int srcPos,
                        int num)
    {
        transform(src, srcPos, src, srcPos, num, true);
    }


    /**
     * Transforms a set of points from the <I>src</I> coordinate system to the <I>dst</I> coordinate system.
     * @param src the packed (x,y) array of points in the <I>src</I> coordinate system.
     * @param dst the transformed points in the <I>dst</I> coordinate system.
     * @param num the number of (x,y) pairs packed into input coordinate array.
     * @see GeographicTransform#transform(double[], int, double[], int, int, boolean)
     */

    public void forward(double[] src,
                        double[] dst,
                        int num)
    {
        transform(src, 0, dst, 0, num, true);
    }


    /**
     * Transforms a set of points from the <I>src</I> coordinate system to the <I>dst</I> coordinate system.
     * @param src the packed (x,y) array of points in the <I>src</I> coordinate system.
     * @param srcPos the array index of the first input point.
     * @param dst the transformed points in the <I>dst</I> coordinate system.
     * @param dstPos the array index of the first output point.
     * @param num the number of (x,y) pairs packed into input coordinate array.
     * @see GeographicTransform#transform(double[], int, double[], int, int, boolean)
     */

    public void forward(double[] src,
                        int srcPos,
                        double[] dst,
                        int dstPos,
                        int num)
    {
        transform(src, srcPos, dst, dstPos, num, true);
    }


    /**
     * Transforms an in-place set of points from the <I>dst</I> coordinate system to the <I>src</I> coordinate system.
     * @param dst the packed (x,y) array of points in the <I>dst</I> coordinate system.  On exit, the transformed
     * (x,y) points in the <I>src</I> coordinate system.
     * @param num the number of (x,y) pairs packed into input coordinate array.
     * @see GeographicTransform#transform(double[], int, double[], int, int, boolean)
     */

    public void inverse(double[] dst,
                        int num)
    {
        transform(dst, 0, dst, 0, num, false);
    }


    /**
     * Transforms an in-place set of points from the <I>dst</I> coordinate system to the <I>src</I> coordinate system.
     * @param dst the packed (x,y) array of points in the <I>dst</I> coordinate system.  On exit, the transformed
     * (x,y) points in the <I>src</I> coordinate system.
     * @param dstPos the array index of the first input point.
     * @param num the number of (x,y) pairs packed into input coordinate array.
     * @see GeographicTransform#transform(double[], int, double[], int, int, boolean)
     */

    public void inverse(double[] dst,
                        int dstPos,
                        int num)
    {
        transform(dst, dstPos, dst, dstPos, num, false);
    }


    /**
     * Transforms a set of points from the <I>dst</I> coordinate system to the <I>src</I> coordinate system.
     * @param dst the packed (x,y) array of points in the <I>dst</I> coordinate system.
     * @param src the transformed points in the <I>src</I> coordinate system.
     * @param num the number of (x,y) pairs packed into input coordinate array.
     * @see GeographicTransform#transform(double[], int, double[], int, int, boolean)
     */

    public void inverse(double[] dst,
                        double[] src,
                        int num)
    {
        transform(dst, 0, src, 0, num, false);
    }


    /**
     * Transforms a set of points from the <I>dst</I> coordinate system to the <I>src</I> coordinate system.
     * @param dst the packed (x,y) array of points in the <I>dst</I> coordinate system.
     * @param dstPos the array index of the first input point.
     * @param src the transformed points in the <I>src</I> coordinate system.
     * @param srcPos the array index of the first output point.
     * @param num the number of (x,y) pairs packed into input coordinate array.
     * @see GeographicTransform#transform(double[], int, double[], int, int, boolean)
     */

    public void inverse(double[] dst,
                        int dstPos,
                        double[] src,
                        int srcPos,
                        int num)
    {
        transform(dst, dstPos, src, srcPos, num, false);
    }


    /**
     * Transforms a set of points from one coordinate system to another.
     * @param src the packed (x,y) array of input points.
     * @param srcPos the array index of the first input point.
     * @param dst the array receiving the transformed points.
     * @param dstPos the array index of the first output point.
     * @param num the number of (x,y) pairs packed into input coordinate array.
     * @param direction <CODE>true</CODE> to transform from the <I>src</I> to the <I>dst</I>
     * coordinate system, <CODE>false</CODE> to transform from the <I>dst</I> to the <I>src</I>
     * coordinate system.
     * @see GeographicTransform#transform(double[], int, double[], int, int, boolean)
     */

    public void transform(double[] src,
                          int srcPos,
                          double[] dst,
                          int dstPos,
                          int num,
                          boolean direction)
    {
        if (composite != null)
        {
            try
            {
                composite.transform(src, srcPos, dst, dstPos, num, direction);
            }
            catch (Exception e)
            {
                // An inverse that can't be taken leaves dst untransformed, so it is reported.
                throw new RuntimeException(e);
            }
        }
        else
        {
            CoordSys srcCoordSys;
            CoordSys dstCoordSys;

            // Inverting swaps the two systems but passes the same direction flag on to
            // geoTransform.
            if (direction)
            {
                // forward
                srcCoordSys = this.src;
                dstCoordSys = this.dst;
            }
            else
            {
                // inverse
                srcCoordSys = this.dst;
                dstCoordSys = this.src;
            }

            // This first step writes into dst, and the later steps work in place there. src is
            // only read.
            srcCoordSys.transformInverse(src, srcPos, dst, dstPos, num);

            if (geoTransform != null)
            {
                geoTransform.transform(dst, dstPos, dst, dstPos, num, direction);
            }

            // The order transformInverse, geoTransform, transformForward must be kept: the datum shift works
            // on the output of transformInverse.
            dstCoordSys.transformForward(dst, dstPos, dst, dstPos, num);
        }
    }


    /**
     * Gets the destination coordinate system (<I>i.e.</I> the one that the transformation converts to).
     * @return The destination <CODE>CoordSys</CODE>.
     * @see CoordSys
     */

    public CoordSys getDestCoordSys()
    {
        return dst;
    }


    /**
     * Gets the source coordinate system (<I>i.e.</I> the one that the transformation converts from).
     * @return The source <CODE>CoordSys</CODE>.
     * @see CoordSys
     */

    public CoordSys getSrcCoordSys()
    {
        return src;
    }
}
