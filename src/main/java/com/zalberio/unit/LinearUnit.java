package com.zalberio.unit;

import com.zalberio.util.DoublePoint;
import com.zalberio.util.DoubleRect;
import com.zalberio.util.ObjectUtils;

import java.util.Hashtable;

/**
 *  <p> A LinearUnit is a Unit for which the basic unit of measurement is the
 *  meter. </p> <p>
 *  Predefined units are available both as static members such as
 *  LinearUnit.meter and through index numbers. </p>
 */
public class LinearUnit extends Unit {
	/**
	 *  The meters per unit of this LinearUnit. E.g. inch.metersPerUnit is
	 *  0.0254.
	 */
	protected double metersPerUnit;
	/**
	 *  Inverse of metersPerUnit.
	 */
	protected double unitsPerMeter;

	//order matters here!  metersPerUnitTable below shows all
	//the segregated table values by index
	/**
	 *  mile index
	 */
	public final static short INDEX_MILE = 0;
	/**
	 *  kilometer index
	 */
	public final static short INDEX_KILOMETER = 1;
	/**
	 *  inch index
	 */
	public final static short INDEX_INCH = 2;
	/**
	 *  foot index
	 */
	public final static short INDEX_FOOT = 3;
	/**
	 *  yard index
	 */
	public final static short INDEX_YARD = 4;
	/**
	 *  millimeter index
	 */
	public final static short INDEX_MILLIMETER = 5;
	/**
	 *  centimeter index
	 */
	public final static short INDEX_CENTIMETER = 6;
	/**
	 *  meter index
	 */
	public final static short INDEX_METER = 7;
	/**
	 *  US Survey foot index
	 */
	public final static short INDEX_SURVEY_FOOT = 8;
	/**
	 *  Nautical mile index
	 */
	public final static short INDEX_NAUTICAL_MILE = 9;
	/**
	 *  twip index
	 */
	public final static short INDEX_TWIP = 10;
	/**
	 *  point index
	 */
	public final static short INDEX_POINT = 11;
	/**
	 *  pica index
	 */
	public final static short INDEX_PICA = 12;
	
	//indexes 13 to 29 are not used
	
	/**
	 *   link index
	 */
	public final static short INDEX_LINK = 30;
	
	/**
	 *   chain index
	 */
	public final static short INDEX_CHAIN = 31;
	
	/**
	 *   rod index
	 */
	public final static short INDEX_ROD = 32;
	
	
	

	//Factor for Converting meters to Units - double
	private final static double[] metersPerUnitTable = {
			//Mile to Pica, 13 entries
			1609.344, //metersPerMile
			1000, //metersPerKilometer
			0.0254, //metersPerInch
			0.3048, //metersPerFoot
			0.9144, //metersPerYard
			0.001, //metersPerMillimeter
			0.01, //metersPerCentimeter
			1.0, //metersPerMeter
			0.30480060960121924, //SurveyFoot
			1852.0, //nauticalMile
			1.763888888888889E-5,
			3.5277777777777776E-4,
			0.004233333333333333,
			//Link to Rod, 3 entries
			0.201168,//metersPerLink
			20.1168,//metersPerChain
			5.0292,//metersPerRod
			};
	
	


	//Note: when we add a unit, we must get its name, abbreviation, and meters; 
	private final static String[] unitNames = {
			//Mile to Pica, 13 entries
			"mile",
			"kilometer", 
			"inch", 
			"foot", 
			"yard",
			"millimeter", 
			"centimeter", 
			"meter", 
			"US Survey foot",
			"nautical mile", 
			"twip", 
			"point", 
			"pica",
			//Link to Rod, 3 entries
			"link",
			"chain",
			"rod"
			};

	/**
	 * These arrays must be declared above the unit constants, because static fields initialize in
	 * textual order and each constant reads them through initFromIndex. metersPerUnitTable,
	 * unitNames and unitAbbreviations line up entry for entry, 16 each, and srsAuthorityCodes
	 * holds one authority, code pair per entry. Adding a unit needs all four arrays, plus
	 * isValidIndex and the offset of 17 used by getIndex and initFromIndex.
	 */
	private final static String[] unitAbbreviations = {
			//Mile to Pica, 13 entries
			"mi",
			"km", 
			"in", 
			"ft", 
			"yd", 
			"mm", 
			"cm", 
			"m", 
			"survey ft",
			"nmi", 
			"twip", 
			"pt", 
			"pica",
			//Link to Rod, 3 entries
			"li",
			"ch",
			"rd"};
	
	/**
	 * Authority and code pairs, one pair per table entry.
	 * NOTE the ORDER of these codes is used!!!
	 */
	private final static String[] srsAuthorityCodes = {
			"EPSG","9093",
			"EPSG","9036",
			"MAPINFO","linearunit2",
			"EPSG","9002",
			"MAPINFO","linearunit4",
			"MAPINFO","linearunit5",
			"MAPINFO","linearunit6",
			"EPSG","9001",
			"EPSG","9003",
			"EPSG","9030",
			"MAPINFO","linearunit10",
			"MAPINFO","linearunit11",
			"MAPINFO","linearunit12",
			"EPSG","9034",
			"EPSG","9033",
			"MAPINFO","linearunit32"};
	

	/**
	 * mile-sized LinearUnit: 1609.344 meters
	 */
	public final static LinearUnit mile =
			new LinearUnit(INDEX_MILE);
	/**
	 * kilometer-sized LinearUnit:  1000 meters
	 */
	public final static LinearUnit kilometer =
			new LinearUnit(INDEX_KILOMETER);
	/**
	 * inch-sized LinearUnit:  0.0254 meters
	 */
	public final static LinearUnit inch =
			new LinearUnit(INDEX_INCH);
	/**
	 * foot-sized LinearUnit: 0.3048 meters
	 */
	public final static LinearUnit foot =
			new LinearUnit(INDEX_FOOT);
	/**
	 * yard-sized LinearUnit: 0.9144 meters
	 */
	public final static LinearUnit yard =
			new LinearUnit(INDEX_YARD);
	/**
	 * millimeter-sized LinearUnit
	 */
	public final static LinearUnit millimeter =
			new LinearUnit(INDEX_MILLIMETER);
	/**
	 * centimeter-sized LinearUnit
	 */
	public final static LinearUnit centimeter =
			new LinearUnit(INDEX_CENTIMETER);
	/**
	 * meter-sized LinearUnit
	 */
	public final static LinearUnit meter =
			new LinearUnit(INDEX_METER);
	/**
	 * US Survey foot-sized LinearUnit
	 */
	public final static LinearUnit surveyFoot =
			new LinearUnit(INDEX_SURVEY_FOOT);
	/**
	 * nautical mile-sized LinearUnit: 1852 meters
	 */
	public final static LinearUnit nauticalMile =
			new LinearUnit(INDEX_NAUTICAL_MILE);
	/**
	 * twip-sized LinearUnit
	 */
	public final static LinearUnit twip =
			new LinearUnit(INDEX_TWIP);
	/**
	 * point-sized LinearUnit
	 */
	public final static LinearUnit point =
			new LinearUnit(INDEX_POINT);
	/**
	 * pica-sized LinearUnit
	 */
	public final static LinearUnit pica =
			new LinearUnit(INDEX_PICA);

	/**
	 * link-sized LinearUnit: 0.201168 meters
	 */
	public final static LinearUnit link =
			new LinearUnit(INDEX_LINK);
	
	
	/**
	 * chain-sized LinearUnit: 20.1168 meters
	 */
	public final static LinearUnit chain =
			new LinearUnit(INDEX_CHAIN);
	
	/**
	 * rod-sized LinearUnit: 5.0292 meters
	 */
	public final static LinearUnit rod =
			new LinearUnit(INDEX_ROD);
	

	/** static member for unit hashtable of default preferred units,
	 * keyed on their lower-case SRS name.
	 */
	private static Hashtable unitsByCode = new Hashtable(16);

	/** static member initializers for unit hashtable.
	 */
	static {
		// This runs only after every constant exists. Keys must match what the (code,
		// srsAuthority) constructor builds: authority + ":" + code in lower case.
		unitsByCode.put(mile.getSrsName().toLowerCase(), mile);
		unitsByCode.put(kilometer.getSrsName().toLowerCase(), kilometer);
		unitsByCode.put(inch.getSrsName().toLowerCase(), inch);
		unitsByCode.put(foot.getSrsName().toLowerCase(), foot);
		unitsByCode.put(yard.getSrsName().toLowerCase(), yard);
		unitsByCode.put(millimeter.getSrsName().toLowerCase(), millimeter);
		unitsByCode.put(centimeter.getSrsName().toLowerCase(), centimeter);
		unitsByCode.put(meter.getSrsName().toLowerCase(), meter);
		unitsByCode.put(surveyFoot.getSrsName().toLowerCase(), surveyFoot);
		unitsByCode.put(nauticalMile.getSrsName().toLowerCase(), nauticalMile);
		unitsByCode.put(twip.getSrsName().toLowerCase(), twip);
		unitsByCode.put(point.getSrsName().toLowerCase(), point);
		unitsByCode.put(pica.getSrsName().toLowerCase(), pica);
		unitsByCode.put(link.getSrsName().toLowerCase(), link);
		unitsByCode.put(chain.getSrsName().toLowerCase(), chain);
		unitsByCode.put(rod.getSrsName().toLowerCase(), rod);
	}

	/**
	 * Create a new, uninitialized LinearUnit.
	 * <strong> This is a last resort method!
	 * Prefer constructors that specify an abbreviation and/or a valid
	 * metersPerUnit.</strong>
	 */
	protected LinearUnit(){
	}

	/**
	 * Create a new LinearUnit with the specified
	 * name and meterAmount.
	 * The abbreviation is taken from the predefined unit with the
	 * same meterAmount, if any.
	 */
	public LinearUnit(String newName, double newMeterAmount)
	{
		// The abbreviation comes from the first table entry whose meters per unit matches exactly,
		// e.g. 0.3048 gives "ft"; with no match it is empty. No SRS is set.
		initFromMeters( newName, newMeterAmount);
	}

	/**
	 * Create a new LinearUnit with the specified
	 * name, abbreviation, and meterAmount.
	 * Other fields are blank.
	 */
	public LinearUnit(String newName, String newAbbrev, double newMeterAmount)
	{
		// No SRS is set here, and the abbreviation is used as given.
		initBasic(newName, newAbbrev, newMeterAmount);
	}

	/**
	 * Construct a LinearUnit as a copy of a predefined unit,
	 * given a CODE and a srs authority name (compared case-insensitively).
	 * @throws IllegalArgumentException if no predefined unit matches.
	 */
	public LinearUnit(String code, String srsAuthority){

		Object obj = null;
		String key = new StringBuffer()
			.append(srsAuthority.toLowerCase())
			.append(":")
			.append(code.toLowerCase()).toString();

		obj = unitsByCode.get(key);

		if (obj != null) {
			LinearUnit lu = (LinearUnit)obj;
			// Copies the predefined unit's field values into this new instance, so the result is
			// equal to that unit but is a separate object.
			initAll(
					lu.name,
					lu.abbreviation,
					lu.metersPerUnit,
					lu.srsCode,
					lu.srsAuthority
			);
		}
		else {
			throw new IllegalArgumentException("code/codeSpace not found: " + code + "/" + srsAuthority);
		}
	}
	


	/**
	 * Build one of the predefined LinearUnits from its index number.
	 */
	protected LinearUnit(int index){
		// An unsupported index gives meter rather than an error.
		initFromIndex(index);
	}


	/**Builds a LinearUnit from the list of Unit info
	 * keyed on abbreviation string 
	 */
	LinearUnit(String abbreviation){
		initFromAbbreviation(abbreviation);
	}

	/**
	 * Copy constructor.
	 */
	private LinearUnit(LinearUnit toCopy){
		initAll(
				toCopy.name,
				toCopy.abbreviation,
				toCopy.metersPerUnit,
				toCopy.srsCode,
				toCopy.srsAuthority
				);
	}

	/**
	 * See if a given int equals an index value for a valid,
	 * supported unit.
	 */
	static boolean isValidIndex(int index){
		// Public indexes are 0..12 and 30..32; 13..29 are unused.
		if( index >= 0
				&&
				index <= INDEX_PICA ){
			return true;
		}
		if( index >= INDEX_LINK && index <= INDEX_ROD ){
			return true;
		}
		return false;
	}


	/**
	 * Returns the index for this unit type, or -1 if its meters per unit
	 * value matches no predefined unit.
	 */
	int getIndex(){
		for( int i = 0; i < metersPerUnitTable.length; i++ ){
			if( metersPerUnit == metersPerUnitTable[i] ){
				// Table positions 13..15 are reported as indexes 30..32, e.g. position 15 (rod)
				// gives 32. The first exact match wins, and a custom factor such as 0.5 gives -1.
				if( i <= INDEX_PICA ){
					return i;
				}
				else{
					return i + 17;
				}
			}
		}
		return -1;
		}



	/**
	 * Return metersPerUnit.
	 */
	public double getMetersPerUnit(){
		return metersPerUnit;
	}


	/**
	 * Return the WKT of this unit: its name and meters per unit.
	 */
	public String getWellKnownText(){
		return "UNIT[\""
				+ name
				+ "\","
				+ metersPerUnit
				+ "]";
	}

	/**
	 * Convert toBeConverted, expressed in unitFrom, into this unit.
	 */
	public double convert(double toBeConverted, Unit unitFrom){
		if (unitFrom instanceof LinearUnit){
			return convert(
					toBeConverted,
					(LinearUnit)unitFrom
			);
		}
		else if (unitFrom instanceof AngularUnit){
			return convert(
					toBeConverted,
					(AngularUnit)unitFrom
			);
		}
		else{
			throw new UnsupportedOperationException(
					"Conversion not allowed: LinearUnit to " + unitFrom.getName()
			);
		}
	}


	/**
	 * Convert an angle, expressed in unitFrom, into a distance in this unit
	 * on a sphere of radius 6370997 meters.
	 */
	public double convert(
			double toBeConverted,
			AngularUnit unitFrom){
	            // Angle to distance on a 6370997-meter sphere: 1 degree is 0.017453292519943295 *
	            // 6370997, about 111194.9 m, or about 69.09 when this unit is mile.
	    return convert(AngularUnit.radian.convert(toBeConverted, unitFrom) * 6.370997E06, meter);
	}


	/**
	 * Convert toBeConverted, expressed in unitFrom, into this unit and return it.
	 */
	public double convert(
			double toBeConverted,
			LinearUnit unitFrom){
		//optimization
		if (unitFrom.metersPerUnit == metersPerUnit){
			// Equal factors return the value untouched, so a same-unit conversion adds no
			// rounding.
			return toBeConverted;
		}
		else{
			// Converts from unitFrom into this unit: foot.convert(1, mile) is 1 * 1609.344 * (1 /
			// 0.3048), about 5280.
			return toBeConverted
			* unitFrom.metersPerUnit
			* unitsPerMeter;
		}
	}

	/**
	 * Convert a point in place.
	 * @param toConvert the Point to convert.
	 * @param unitFrom the LinearUnit in which the Point is expressed.
	 */

	public void convert(DoublePoint toConvert, LinearUnit unitFrom){
		convert(toConvert,toConvert, unitFrom);
	}

	/**
	 * Convert a point.
	 * @param toConvert the Point to convert.
	 * @param result receives the converted values.
	 * @param unitFrom the LinearUnit in which the Point is expressed.
	 */
	public void convert(DoublePoint toConvert, DoublePoint result, LinearUnit unitFrom){
		// unitFrom is the unit the values are in now, and the results are in this unit. The
		// in-place overload passes one point twice, which works because each coordinate is read
		// before it is written.
		result.x = convert(toConvert.x, unitFrom);
		result.y = convert(toConvert.y, unitFrom);
	}

	/**
	 * Convert a rectangle in place.
	 * @param toConvert the Rect to convert.
	 * @param unitFrom the LinearUnit in which the Rect is expressed.
	 */

	public void convert(DoubleRect toConvert, LinearUnit unitFrom){
		convert(toConvert, toConvert, unitFrom);
	}

	/**
	 * Convert a rectangle.
	 * @param toConvert the Rect to convert.
	 * @param result receives the converted values.
	 * @param unitFrom the LinearUnit in which the Rect is expressed.
	 */
	public void convert(DoubleRect toConvert, DoubleRect result, LinearUnit unitFrom){
		result.xmin = convert(toConvert.xmin, unitFrom);
		result.ymin = convert(toConvert.ymin, unitFrom);
		result.xmax = convert(toConvert.xmax, unitFrom);
		result.ymax = convert(toConvert.ymax, unitFrom);
	}

	/**
	 * Convert x and y values in place.
	 *
	 * @param src the values to convert
	 * @param start index of first x value
	 * @param numberPoints the number of x,y pairs to convert
	 * @param unitFrom the unit in which the values are expressed
	 */

	public void convert(double[] src, int start, int numberPoints, LinearUnit unitFrom){
		convert(src, start, src, start, numberPoints, unitFrom);
	}
	

   /**
    * Convert x and y values
    * @param src the original values
    * @param start index of first x value.  Index of first y value is start + 1
    * @param result where the final values go
    * @param resultStart the index of first place to put in result[]
    * @param numberPoints the number of x,y pairs to convert
    * @param unitFrom the unit in which the original values are expressed
    *
    */

		public void convert(double[] src, int start, double[] result, int resultStart, int numberPoints, LinearUnit unitFrom){
		// numberPoints counts x,y pairs, so 2 * numberPoints elements are used from each start
		// index. When converting in place, each element is read before its own slot is written.
		while (numberPoints-- > 0) {
			result[resultStart++] = convert(src[start++], unitFrom);
			result[resultStart++] = convert(src[start++], unitFrom);
		}
	}	


	/**
	 * Two LinearUnits are equal if all of their respective fields
	 * (name, abbreviation, etc.) are equal.
	 */
	public boolean equals(Object otherUnit){
		if( !(otherUnit instanceof LinearUnit) ){
			return false;
		}
		LinearUnit ou = (LinearUnit)otherUnit;
		// Every field must match, name included, and the factor is compared exactly.
		if( this == ou
				||
				(metersPerUnit == ou.metersPerUnit
						&&
						name.equals(ou.name)
						&&
						srsCode.equals(ou.srsCode)
						&&
						srsAuthority.equals(ou.srsAuthority)
						&&
						abbreviation.equals(ou.abbreviation)) ){
			return true;
		}
		else{
			return false;
		}
	}


	/**
	 * Check for equivalence between this LinearUnit and another.
	 * If they have identical metersPerUnit values, we consider them
	 * equivalent.
	 */
	public boolean equivalent(LinearUnit otherUnit){
		// Only the exact factor counts, so foot (0.3048) and US Survey foot (0.30480060960121924)
		// are not equivalent.
		if (this == otherUnit
				||
				metersPerUnit == otherUnit.metersPerUnit){
			return true;
		}
		else{
			return false;
		}
	}

	public int hashCode(){
        int result = 17;
        result = 37 * result + name.hashCode();
        result = 37 * result + abbreviation.hashCode();
        result = 37 * result + srsAuthority.hashCode();
        result = 37 * result + srsCode.hashCode();

        result = 37 * result + ObjectUtils.hashCode(metersPerUnit);

        return result;
	}

	/**
	 * Initializes all fields of this LinearUnit.
	 */
	void initAll(
			String name,
			String abb,
			double meters,
			String authorityCode,
			String authority){
		initBasic( name, abb, meters);
		setSrs(authorityCode, authority);

	}

	/**
	 * Initializes this LinearUnit from a valid index number.
	 * Chooses meter for invalid indexes.
	 *
	 * @param index int
	 *
	 */
	void initFromIndex(int index){

		//If the value is out of range, treat
		//as "meter" (it's a default).
		if( !isValidIndex(index) ){
			index = INDEX_METER;
		}
		
		if (index >= INDEX_LINK){
			// Maps indexes 30..32 onto table positions 13..15, e.g. 31 (chain) becomes 14.
			index -= 17;
		}

		// srsAuthorityCodes holds the authority at 2 * index and the code right after it; e.g.
		// meter, index 7, reads "EPSG" at 14 and "9001" at 15.
		initAll(unitNames[index], unitAbbreviations[index], metersPerUnitTable[index], srsAuthorityCodes[index*2+1], srsAuthorityCodes[index*2]);
	}

	/**
	 * Initializes this LinearUnit from the predefined unit
	 * with the given abbreviation.
	 * @throws IllegalArgumentException if no predefined unit has it.
	 */
	void initFromAbbreviation(String abbreviation){
		for (int i = 0; i < unitAbbreviations.length; i++){
			// The match on the abbreviation is exact and case-sensitive ("survey ft" includes its
			// space), and the first match wins.
			if( abbreviation.equals(unitAbbreviations[i])){
				initAll(unitNames[i], unitAbbreviations[i], metersPerUnitTable[i], srsAuthorityCodes[i*2+1], srsAuthorityCodes[i*2]);
				return;
			}

		}

		throw new IllegalArgumentException("Unable to initialize with abbreviation: " + abbreviation);
	}



	// for non fixed units case
	
	private void initFromMeters(String unitName, double numberMeters) {
		initBasic(unitName, findAbbreviation(numberMeters), numberMeters);
	}
	
	private void initBasic(String unitName, String unitAbbreviation, double numberMeters) {
		    setName(unitName);
			setAbbreviation(unitAbbreviation);
			metersPerUnit = numberMeters;
			// A zero factor makes unitsPerMeter infinite rather than throwing.
			unitsPerMeter = 1.0 / metersPerUnit;
	}

	/**
	 * Returns the abbreviation of the first exact match, or null when none matches.
	 */
	private String findAbbreviation(double metersPerUnit) {
		for( int i = 0; i < metersPerUnitTable.length; i++ ){
			if (metersPerUnit == metersPerUnitTable[i]) {
				return unitAbbreviations[i];
			}
		}
		return null;
	}

}
