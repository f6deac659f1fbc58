package com.zalberio.coordsys;

import com.zalberio.unit.AngularUnit;
import com.zalberio.unit.LinearUnit;
import com.zalberio.unit.MeasuredQuantity;

import java.io.Serializable;

/**
 * A cartographic projection: maps longitude/latitude pairs to x/y pairs and back.
 */
public interface Projection extends Serializable
{
	/**
	 * Projects count longitude/latitude pairs of src, in the projection's angular unit, into
	 * x/y pairs of dst, in its linear unit.
	 */
	void forward(double[] src, int srcOffset, double[] dst, int dstOffset, int count);

	/**
	 * Takes count x/y pairs of src back into longitude/latitude pairs of dst.
	 */
	void inverse(double[] src, int srcOffset, double[] dst, int dstOffset, int count);

	/**
	 * Returns the scale factor of the projection at the given longitude and latitude.
	 */
	double getScaleFactor(double longitude, double latitude);

	/**
	 * Sets up the projection from its units, ellipsoid and parameters.
	 */
	void init(AngularUnit angularUnit, LinearUnit linearUnit, Ellipsoid ellipsoid, MeasuredQuantity[] parameters);

	String getName();

	String getWellKnownText();

	boolean equals(Projection projection);

	boolean equivalent(Projection projection);
}
