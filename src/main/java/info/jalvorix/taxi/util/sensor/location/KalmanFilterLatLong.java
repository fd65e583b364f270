package info.jalvorix.taxi.util.sensor.location;

public class KalmanFilterLatLong {

	private float qMetresPerSecond;
	private long timeStampmilliseconds;
	private double lat;
	private double lng;
	private float variance; // P matrix. Negative means object uninitialised.
							// NB: units irrelevant, as long as same units used
							// throughout

	public KalmanFilterLatLong(float Q_metres_per_second) {
		// minimum accuracy in metres assigned to lattitude and longitude
		// inputs
		this.minAccuracy = 1.0f;
		// Metres per second, per second, by which the accuracy decreases. Note
		// inverted 'U' curve. Q 2 a little larger when speed does not change.
		// Q also increases as speed / acceleration increases.
		this.qMetresPerSecond = Q_metres_per_second;
		// Negative variance marks the filter as uninitialised, so the first process call copies
		// the measurement instead of blending it.
		this.variance = -1;
	}

	private final float minAccuracy;

	public long getTimeStamp() {
		return timeStampmilliseconds;
	}

	public double getLatitude() {
		return lat;
	}

	public double getLongitude() {
		return lng;
	}

	public float getAccuracy() {
		// NaN while uninitialised, since variance is -1. A variance of 25 gives an accuracy of 5
		// metres.
		return (float) Math.sqrt(variance);
	}

	public void setState(double lat, double lng, float accuracy,
			long TimeStampMilliseconds) {
		this.lat = lat;
		this.lng = lng;
		// Also initialises the filter, because variance becomes non-negative.
		variance = accuracy * accuracy;
		this.timeStampmilliseconds = TimeStampMilliseconds;
	}

	/// <summary>
	/// Kalman filter processing for lattitude and longitude
	/// </summary>
	/// <param name="latMeasurement">new measurement of
	/// lattidude</param>
	/// <param name="lngMeasurement">new measurement of longitude</param>
	/// <param name="accuracy">measurement of 1 standard deviation error in
	/// metres</param>
	/// <param name="timeStampMilliseconds">time of measurement</param>
	public void process(double latMeasurement, double lngMeasurement,
			float accuracy, long timeStampMilliseconds) {

		// Clamped so the measurement variance is never zero and K can never be 0/0.
		if (accuracy < minAccuracy)
			accuracy = minAccuracy;
		if (variance < 0) {
			// if variance < 0, object is unitialised, so initialise with
			// current values
			this.timeStampmilliseconds = timeStampMilliseconds;
			lat = latMeasurement;
			lng = lngMeasurement;
			variance = accuracy * accuracy;
		} else {
			// else apply Kalman filter methodology
			long TimeIncMilliseconds = timeStampMilliseconds
					- this.timeStampmilliseconds;
			// A timestamp equal to or earlier than the stored one adds no uncertainty and leaves
			// the stored time unchanged.
			if (TimeIncMilliseconds > 0) {
				// time has moved on, so the uncertainty in the current position
				// increases
				variance += TimeIncMilliseconds * qMetresPerSecond
						* qMetresPerSecond / 1000;
				this.timeStampmilliseconds = timeStampMilliseconds;
			}
			// Kalman gain matrix K = Covarariance * Inverse( Covariance +
			// MeasurementVariance )
			// NB: because K is dimensionless, it doesn't matter that variance
			// has different units to lat and lng
			float K = variance / (variance + accuracy * accuracy);
			// apply K
			lat += K * (latMeasurement - lat);
			lng += K * (lngMeasurement - lng);
			// new Covarariance matrix is (IdentityMatrix - K) * Covarariance
			variance = (1 - K) * variance;
		}
	}
}
