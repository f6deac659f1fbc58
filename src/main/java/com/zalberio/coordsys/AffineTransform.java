package com.zalberio.coordsys;

import com.zalberio.util.DoubleRect;

import java.io.Serializable;

/**
 * A two dimensional affine transform: x' = A*x + B*y + C, y' = D*x + E*y + F. The six
 * coefficients are kept in the order A, B, C, D, E, F, the order of MapBasic's Affine Units
 * clause.
 */
public class AffineTransform implements Serializable
{
	public static final AffineTransform identity = new AffineTransform(new double[] {1, 0, 0, 0, 1, 0});

	private final double a, b, c, d, e, f;

	public AffineTransform(double[] coefficients)
	{
		a = coefficients[0];
		b = coefficients[1];
		c = coefficients[2];
		d = coefficients[3];
		e = coefficients[4];
		f = coefficients[5];
	}

	/**
	 * A scaling and translation of each axis: x' = sx*x + tx, y' = sy*y + ty.
	 */
	public AffineTransform(double sx, double tx, double sy, double ty)
	{
		this(new double[] {sx, 0, tx, 0, sy, ty});
	}

	/**
	 * The transform that applies first, then then.
	 */
	public AffineTransform(AffineTransform first, AffineTransform then)
	{
		this(new double[] {
			then.a * first.a + then.b * first.d,
			then.a * first.b + then.b * first.e,
			then.a * first.c + then.b * first.f + then.c,
			then.d * first.a + then.e * first.d,
			then.d * first.b + then.e * first.e,
			then.d * first.c + then.e * first.f + then.f});
	}

	/**
	 * The transform that maps the rectangle from onto the rectangle to, flipping either axis on
	 * request.
	 */
	public AffineTransform(DoubleRect from, DoubleRect to, boolean flipLeftRight, boolean flipTopBottom)
	{
		this(flipLeftRight ? -to.width() / from.width() : to.width() / from.width(),
			flipLeftRight ? to.xmax + to.width() / from.width() * from.xmin
				: to.xmin - to.width() / from.width() * from.xmin,
			flipTopBottom ? -to.height() / from.height() : to.height() / from.height(),
			flipTopBottom ? to.ymax + to.height() / from.height() * from.ymin
				: to.ymin - to.height() / from.height() * from.ymin);
	}

	/**
	 * Returns the inverse transform.
	 *
	 * @throws Exception if this transform is not invertible.
	 */
	public AffineTransform createInverse() throws Exception
	{
		if (!isInvertible())
		{
			throw new Exception(CoordSys.NONINVERTIBLE_MESSAGE);
		}
		double det = a * e - b * d;
		return new AffineTransform(new double[] {
			e / det, -b / det, (b * f - c * e) / det,
			-d / det, a / det, (c * d - a * f) / det});
	}

	public boolean isInvertible()
	{
		return a * e - b * d != 0.0;
	}

	public boolean isIdentity()
	{
		return a == 1 && b == 0 && c == 0 && d == 0 && e == 1 && f == 0;
	}

	/**
	 * True if the transform neither rotates nor shears, so that it maps the two opposite corners
	 * of a rectangle onto two opposite corners of the result.
	 */
	public boolean isLinear()
	{
		return b == 0 && d == 0;
	}

	public boolean equivalent(AffineTransform other)
	{
		return a == other.a && b == other.b && c == other.c
			&& d == other.d && e == other.e && f == other.f;
	}

	public void getCoefficients(double[] coefficients)
	{
		coefficients[0] = a;
		coefficients[1] = b;
		coefficients[2] = c;
		coefficients[3] = d;
		coefficients[4] = e;
		coefficients[5] = f;
	}

	/**
	 * Applies the transform to count x,y pairs of src, writing them to dst.
	 */
	public void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int count)
	{
		apply(a, b, c, d, e, f, src, srcOffset, dst, dstOffset, count);
	}

	/**
	 * Applies the inverse transform to count x,y pairs of src, writing them to dst; a
	 * transform that is not invertible copies them unchanged.
	 */
	public void safeInverse(double[] src, int srcOffset, double[] dst, int dstOffset, int count)
	{
		if (isInvertible())
		{
			double det = a * e - b * d;
			apply(e / det, -b / det, (b * f - c * e) / det, -d / det, a / det, (c * d - a * f) / det,
				src, srcOffset, dst, dstOffset, count);
		}
		else
		{
			System.arraycopy(src, srcOffset, dst, dstOffset, 2 * count);
		}
	}

	/**
	 * Applies the transform, or its inverse when forward is false, to count x,y pairs.
	 *
	 * @throws Exception if the inverse is asked for and the transform is not invertible.
	 */
	public void transform(double[] src, int srcOffset, double[] dst, int dstOffset, int count, boolean forward)
		throws Exception
	{
		if (forward)
		{
			forward(src, srcOffset, dst, dstOffset, count);
		}
		else
		{
			createInverse().forward(src, srcOffset, dst, dstOffset, count);
		}
	}

	private static void apply(double a, double b, double c, double d, double e, double f,
		double[] src, int srcOffset, double[] dst, int dstOffset, int count)
	{
		while (count-- > 0)
		{
			double x = src[srcOffset++];
			double y = src[srcOffset++];
			dst[dstOffset++] = a * x + b * y + c;
			dst[dstOffset++] = d * x + e * y + f;
		}
	}
}
