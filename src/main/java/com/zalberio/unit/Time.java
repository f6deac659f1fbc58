package com.zalberio.unit;

/**
 * Time is a MeasuredQuantity that represents a duration.
 */
public class Time extends MeasuredQuantity
{
   public Time(double time, TimeUnit units)
   {
      super(time, units);
   }

   /**
    * Converts from this time's unit into units; for example, 2 minutes requested in seconds
    * gives 120.
    */
   public double getScalarValue(TimeUnit units)
   {
      return units.convert(scalarValue, (TimeUnit) unit);
   }

   public TimeUnit getTimeUnit()
   {
      return (TimeUnit) unit;
   }

   public boolean equals(Object other)
   {
      if (other == this)
         return true;
      if (!(other instanceof Time))
         return false;

      Time that = (Time) other;
      return Double.doubleToLongBits(this.scalarValue) == Double.doubleToLongBits(that.scalarValue)
         && this.unit.equals(that.unit);
   }

   public int hashCode()
   {
      return 37 * (37 * 17 + Double.hashCode(scalarValue)) + unit.hashCode();
   }

   /**
    * Determines if two times are equivalent, despite having different units; the values in
    * seconds must be exactly equal.
    */
   public boolean equivalent(MeasuredQuantity other)
   {
      return equivalent(other, 0.0);
   }

   /**
    * Determines if two times are equivalent to within tolerance seconds, despite having
    * different units. A time is never equivalent to a quantity in another kind of unit.
    */
   public boolean equivalent(MeasuredQuantity other, double tolerance)
   {
      if (other.getUnit() instanceof TimeUnit)
         return Math.abs(((TimeUnit) other.getUnit()).getSecondsPerUnit() * other.getScalarValue()
            - ((TimeUnit) unit).getSecondsPerUnit() * scalarValue) <= tolerance;

      return false;
   }
}
