package com.zalberio.unit;

import com.zalberio.util.ObjectUtils;

/**
 * Distance is a MeasuredQuantity that represents a linear measurement.
 */

public class Distance extends MeasuredQuantity
{

   public Distance(double distance, LinearUnit units)
   {
      super(distance, units);
   }

   /**
    * The copy gets a new LinearUnit built from name and meters per unit only. Its abbreviation is
    * looked up again by exact meters-per-unit match, and SRS fields are not carried over.
    */
   public Distance(Distance distance)
   {
      // Copy the units rather than sharing the reference
      super(distance.getScalarValue(), new LinearUnit(distance.getLinearUnit().getName(), distance.getLinearUnit().getMetersPerUnit()));
   }

   /**
    * Converts from this distance's unit into units; for example, 2 km requested in meters gives
    * 2000.
    */
   public double getScalarValue(LinearUnit units)
   {
      return units.convert(scalarValue, unit);
   }

   public LinearUnit getLinearUnit()
   {
      return (LinearUnit) unit;
   }

   public String toString()
   {
      return "[Distance: " + scalarValue + " " + unit.getName() + "]";
   }

   public boolean equals(Object other)
   {
      if (other == this)
         return true;
      if (!(other instanceof Distance))
         return false;

      Distance that = (Distance)other;

      // Bitwise comparison makes NaN equal to NaN and keeps 0.0 and -0.0 apart.
      if (Double.doubleToLongBits(this.scalarValue) != Double.doubleToLongBits(that.scalarValue))
        return false;

      if (! this.unit.equals(that.unit))
         return false;

      return true;
   }

   /**
     * Determines if two <code>Distance</code> objects are equivalent, despite
     * having different units.  For example, 1 kilometer is equivalent to
     * 1000 meters.
     * <p>
     * The values, converted to meters, must be exactly equal.
     *
     * @param other the distance to compare
     * @return true if this quantity is equivalent to the other
     * @see #equivalent(MeasuredQuantity, double tolerance)
     */
   public boolean equivalent(MeasuredQuantity other)
   {
     return equivalent(other, 0.0);
   }

   /**
     * Determines if two <code>Distance</code> objects are equivalent to some
     * tolerance, despite having different units.  For example, 1 kilometer is
     * equivalent to 1000 meters.
     *
     * @param other the measurement to compare
     * @param tolerance the difference in meters which may be tolerated
     * @return true if this distance is equivalent to the other within
     *    {@code tolerance}
     */
   public boolean equivalent(MeasuredQuantity other, double tolerance)
   {
      // Both sides are compared in meters: 1 km against 1000 m differs by 0. If the other side's
      // unit is not linear, the result is always false.
      if (other.getUnit() instanceof LinearUnit)
         return  Math.abs(((LinearUnit) other.getUnit()).getMetersPerUnit() * other.getScalarValue() - ((LinearUnit) unit).getMetersPerUnit() * this.scalarValue) <= tolerance;

      return false;
   }

   public int hashCode()
   {
      int result = 17;
      result = 37 * result + ObjectUtils.hashCode(this.scalarValue);
      result = 37 * result + ObjectUtils.hashCode(this.unit.hashCode());
      return result;
   }


}
