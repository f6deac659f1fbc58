package com.zalberio.coordsys;

/**
 * A datum shift between two geographic coordinate systems.
 */
public abstract class GeographicTransform
{
	private String name;
	private GeographicCoordinateSystem sourceGcs;
	private GeographicCoordinateSystem targetGcs;

	public GeographicTransform(String name, GeographicCoordinateSystem sourceGcs, GeographicCoordinateSystem targetGcs)
	{
		this.name = name;
		this.sourceGcs = sourceGcs;
		this.targetGcs = targetGcs;
	}

	public String getName()
	{
		return name;
	}

	public GeographicCoordinateSystem getSourceGCS()
	{
		return sourceGcs;
	}

	public GeographicCoordinateSystem getTargetGCS()
	{
		return targetGcs;
	}

	/**
	 * Transforms count longitude/latitude pairs of src into dst, from the source to the target
	 * system when forward is true and back otherwise.
	 */
	public abstract void transform(double[] src, int srcOffset, double[] dst, int dstOffset, int count, boolean forward);
}
