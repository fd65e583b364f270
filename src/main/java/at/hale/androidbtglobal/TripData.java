/*
 * Decodes a 22-unit trip record, found by its two-unit header inside a received string or int
 * array, into immutable trip fields. position_of_validTrip finds the first header and checks that
 * the record is complete, that its units XOR to zero and that its time and high-order units are in
 * range. Each constructor decodes from that offset, or on a negative code marks the object invalid
 * with zeroed fields. The times keep only hour and minute from the record and take today's date
 * from the device clock.
 */
package at.hale.androidbtglobal;

import android.text.format.Time;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;

public class TripData implements Serializable {
	private static final long serialVersionUID = 1923399912628797105L;
	
	/**
	 * Units per record: header 0-1, trip number 2, start hour and minute 3-4, start distance 5-7,
	 * end time 8-9, end distance 10-12, fares 13-15, extras 16-17, fare 18-19, flags 20; unit 21
	 * is read only by the XOR check.
	 */
	static final int TRIP_LENGTH = 22;
	private final boolean isValid;
	private final int number;
	/**
	 * Transient, so default serialization skips both times; writeObject and readObject carry them
	 * as milliseconds.
	 */
	private transient Time tripStartTime;
	private transient Time tripEndTime;
	private final int tripStartDistance;
	private final int tripEndDistance;
	private final int totalFaresWithoutExtras;
	private final int extras;
	private final int fare;
	private final boolean EURO;
	private final boolean fixedPriceTrip;
	private final boolean creditTrip;
	private final boolean seatSensor;

	/**
	 * Returns the header offset when the record there passes every check, -3 when no header
	 * exists, -2 when fewer than 22 units follow it, and -1 when the XOR or a range check fails;
	 * only the first header is tried.
	 */
	public static int position_of_validTrip(final String _trip){
		final String tripHeader = new String( new char[]{0x04,0x0b} );
		final int tripOffset = _trip.indexOf(tripHeader);
		if (tripOffset == -1) //no trip found
			return -3;
		// Example: a header at offset 5 in a 20-unit input gives 5 + 22 = 27 > 20, so -2.
		if (tripOffset + TRIP_LENGTH > _trip.length()) // trip is not complete
			return -2;
		String trip = _trip.substring(tripOffset, tripOffset + TRIP_LENGTH);
		// The XOR of all 22 units must be zero; e.g. if the first 21 XOR to 0x3A, the last unit
		// must be 0x3A.
		int checkbyte = 0;
		for (int i = 0; i < trip.length(); i++)
			checkbyte ^= trip.charAt(i);
		
		if(checkbyte != 0)
			return -1;
		
		// Hours must be at most 23 and minutes at most 59; the high units of start distance, end
		// distance and total fares are capped at 15, that of extras at 39.
		if(trip.charAt(0) == 0x04 &&
			trip.charAt(1) == 0x0b &&
			trip.charAt(3) <= 23 && // Stunden
			trip.charAt(4) <= 59 && // Minuten
			trip.charAt(5) <= 15 &&
			trip.charAt(8) <= 23 && // seample Format, see first hours
			trip.charAt(9) <= 59 &&
			trip.charAt(10) <= 15 &&
			trip.charAt(13) <= 15 &&
			trip.charAt(16) <= 39)
			return tripOffset;
		
		return -1;
	}
	
	static int position_of_validTrip(final int[] _trip){
		Integer[] tripHeader = {0x04,0x0b};
		Integer[] array = new Integer[_trip.length];
		for(int i = 0; i < array.length; i++)
			array[i] = _trip[i];
		
		// Boxes the ints so Collections.indexOfSubList can find the two-element header.
		final int tripOffset = Collections.indexOfSubList(Arrays.asList(array), Arrays.asList(tripHeader));
		if (tripOffset == -1) //no trip found
			return -3;
		if (tripOffset + TRIP_LENGTH > _trip.length) // trip is not complete
			return -2;
		Integer[] trip = Arrays.copyOfRange(array, tripOffset, tripOffset + TRIP_LENGTH);
		int checkbyte = 0;
		for (int i = 0; i < trip.length; i++)
			checkbyte ^= trip[i];
		
		if(checkbyte != 0)
			return -1;
		
		if(trip[0] == 0x04 &&
			trip[1] == 0x0b &&
			trip[3] <= 23 && // Stunden
			trip[4] <= 59 && // Minuten
			trip[5] <= 15 &&
			trip[8] <= 23 && // seample Format, see first hours
			trip[9] <= 59 &&
			trip[10] <= 15 &&
			trip[13] <= 15 &&
			trip[16] <= 39)
			return tripOffset;
		
		return -1;
	}
	
	public TripData(final String _s) throws InvalidObjectException{
		// Any negative code marks the trip invalid; the offset is then computed again from the
		// same input.
		isValid = (position_of_validTrip(_s) >= 0);
		if (isValid)
		{
			int tripOffset = position_of_validTrip(_s); //TODO: use optimized code
			number = _s.charAt(tripOffset+2);
			tripStartTime = new Time();
			tripEndTime = new Time();
			Calendar c = Calendar.getInstance();
			// Time.set takes second, minute, hour, day, month, year, so unit 4 is the minute and
			// unit 3 the hour; the date comes from the current Calendar.
			tripStartTime.set(0, _s.charAt(tripOffset+4), _s.charAt(tripOffset+3), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
			tripEndTime.set(0, _s.charAt(tripOffset+9), _s.charAt(tripOffset+8), c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));

			// Three units combine big-endian; e.g. 0x01, 0x02, 0x03 give 65536 + 512 + 3 = 66051.
			tripStartDistance = _s.charAt(tripOffset+5)*0x10000+_s.charAt(tripOffset+6)*0x100+_s.charAt(tripOffset+7);
			tripEndDistance = _s.charAt(tripOffset+10)*0x10000+_s.charAt(tripOffset+11)*0x100+_s.charAt(tripOffset+12);
			totalFaresWithoutExtras = _s.charAt(tripOffset+13)*0x10000+_s.charAt(tripOffset+14)*0x100+_s.charAt(tripOffset+15);
			extras = _s.charAt(tripOffset+16)*0x100+_s.charAt(tripOffset+17);
			fare = _s.charAt(tripOffset+18)*0x100+_s.charAt(tripOffset+19);

			// Flag unit 20: bit 0x80 EURO, 0x40 fixed price, 0x20 credit, 0x10 seat sensor; lower
			// bits are ignored.
			EURO = (_s.charAt(tripOffset+20)&0x80)>0;
			fixedPriceTrip = (_s.charAt(tripOffset+20)&0x40)>0;
			creditTrip = (_s.charAt(tripOffset+20)&0x20)>0;
			seatSensor = (_s.charAt(tripOffset+20)&0x10)>0;
		}
		else
		{
			// Invalid input yields zeros, false flags and null times rather than an exception.
			number = 0;
			tripStartTime = null;
			tripEndTime = null;
			tripStartDistance = 0;
			tripEndDistance = 0;
			totalFaresWithoutExtras = 0;
			extras = 0;
			fare = 0;
			EURO = false;
			fixedPriceTrip = false;
			creditTrip = false;
			seatSensor = false;
		}
	}
	
	public TripData(final int[] _data) throws InvalidObjectException{
		isValid = (position_of_validTrip(_data) >= 0);
		if (isValid)
		{
			int tripOffset = position_of_validTrip(_data); //TODO: use optimized code
			number = _data[tripOffset+2];
			tripStartTime = new Time();
			tripEndTime = new Time();
			Calendar c = Calendar.getInstance();
			tripStartTime.set(0, _data[tripOffset+4], _data[tripOffset+3], c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
			tripEndTime.set(0, _data[tripOffset+9], _data[tripOffset+8], c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));

			tripStartDistance = _data[tripOffset+5]*0x10000+_data[tripOffset+6]*0x100+_data[tripOffset+7];
			tripEndDistance = _data[tripOffset+10]*0x10000+_data[tripOffset+11]*0x100+_data[tripOffset+12];
			totalFaresWithoutExtras = _data[tripOffset+13]*0x10000+_data[tripOffset+14]*0x100+_data[tripOffset+15];
			extras = _data[tripOffset+16]*0x100+_data[tripOffset+17];
			fare = _data[tripOffset+18]*0x100+_data[tripOffset+19];

			EURO = (_data[tripOffset+20]&0x80)>0;
			fixedPriceTrip = (_data[tripOffset+20]&0x40)>0;
			creditTrip = (_data[tripOffset+20]&0x20)>0;
			seatSensor = (_data[tripOffset+20]&0x10)>0;
		}
		else
		{
			number = 0;
			tripStartTime = null;
			tripEndTime = null;
			tripStartDistance = 0;
			tripEndDistance = 0;
			totalFaresWithoutExtras = 0;
			extras = 0;
			fare = 0;
			EURO = false;
			fixedPriceTrip = false;
			creditTrip = false;
			seatSensor = false;
		}
	}
	
	@Override
	public String toString(){
		return super.toString();
	}
	
	public int getTripNumber(){
		return number;
	}
	
	public Time getTripStartTime(){
		return tripStartTime;
	}
	
	public Time getTripEndTime(){
		return tripEndTime;
	}
	
	/**
	 * Distances are stored in tenths; e.g. 66051 is returned as 6605.1.
	 */
	public double getTripStartDistance(){
		return (double)tripStartDistance / 10;
	}
	
	public double getTripEndDistance(){
		return (double)tripEndDistance / 10;
	}
	
	public int getTotalFaresWithoutExtras(){
		return totalFaresWithoutExtras;
	}
	
	public int getExtrasOfTrip(){
		return extras;
	}
	
	public int getFareOfTrip(){
		return fare;
	}
	
	public boolean isEURO(){
		return EURO;
	}
	
	public boolean isFixedPriceTrip(){
		return fixedPriceTrip;
	}
	
	public boolean isCreditTrip(){
		return creditTrip;
	}
	
	public boolean isSeatSensorActivated(){
		return seatSensor;
	}
	
	public boolean isValid(){
		return isValid;
	}
	
	/**
	 * After the default fields, a valid trip appends start then end time as milliseconds; an
	 * invalid trip appends nothing, since its times are null.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		if (isValid) {
			out.writeLong(tripStartTime.toMillis(false));
			out.writeLong(tripEndTime.toMillis(false));
		}
	}
	
	/**
	 * defaultReadObject restores isValid first, so it tells whether the two longs follow; they are
	 * read in the order writeObject wrote them.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		if (isValid) {
			tripStartTime = new Time();
			tripStartTime.set(in.readLong());
			tripEndTime = new Time();
			tripEndTime.set(in.readLong());
		}
	}
}
