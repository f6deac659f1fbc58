package com.zalberio.unit;

/**
 * Angle is a MeasuredQuantity that represents an angular measurement.
 */
public class Angle extends MeasuredQuantity
{
   public Angle(double angle, AngularUnit units)
   {
      super(angle, units);
   }

   /**
    * Converts from this angle's unit into units; for example, 180 degrees requested in radians
    * gives pi.
    */
   public double getScalarValue(AngularUnit units)
   {
      return units.convert(scalarValue, (AngularUnit) unit);
   }

   public AngularUnit getAngularUnit()
   {
      return (AngularUnit) unit;
   }

   public boolean equals(Object other)
   {
      if (other == this)
         return true;
      if (!(other instanceof Angle))
         return false;

      Angle that = (Angle) other;
      return Double.doubleToLongBits(this.scalarValue) == Double.doubleToLongBits(that.scalarValue)
         && this.unit.equals(that.unit);
   }

   public int hashCode()
   {
      return 37 * (37 * 17 + Double.hashCode(scalarValue)) + unit.hashCode();
   }

   /**
    * Determines if two angles are equivalent, despite having different units; the values in
    * radians must be exactly equal.
    */
   public boolean equivalent(MeasuredQuantity other)
   {
      return equivalent(other, 0.0);
   }

   /**
    * Determines if two angles are equivalent to within tolerance radians, despite having
    * different units. An angle is never equivalent to a quantity in another kind of unit.
    */
   public boolean equivalent(MeasuredQuantity other, double tolerance)
   {
      if (other.getUnit() instanceof AngularUnit)
         return Math.abs(((AngularUnit) other.getUnit()).getRadiansPerUnit() * other.getScalarValue()
            - ((AngularUnit) unit).getRadiansPerUnit() * scalarValue) <= tolerance;

      return false;
   }
}
