package com.zenrivio.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The Class DateBuckets.
 */
public class DateBuckets {
	
	/**
	 * The Class Bucket.
	 */
	public static class Bucket {
		
		/** The label. */
		public String label;
		
		/** The start millis. */
		public long startMillis;
		
		/** The end millis. */
		public long endMillis;
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			Bucket other = (Bucket) obj;
			if (label == null) {
				if (other.label != null)
					return false;
			} else if (!label.equals(other.label))
				return false;
			return true;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Equality and hash use only the label, so two buckets with the same label but
			// different millis are equal.
			result = prime * result + ((label == null) ? 0 : label.hashCode());
			return result;
		}	
	}
	
	/** The buckets. */
	private static List<Bucket> buckets = null;

	/** The Constant logTag. */
	private static final String logTag = DateBuckets.class.getSimpleName();
	
	/** The Constant dateFormats. */
	private static final String[] dateFormats = {
    	"yyyy-MM-dd HH:mm:ss",
    	"yyyy-MM-dd'T'HH:mm:ss"
	};

	/** Month, day and year format. */
	private static final SimpleDateFormat monthDayYearFormat = new SimpleDateFormat("MMMM dd yyyy", Locale.ROOT);
	
	/**
	 * Bucket for string.
	 *
	 * @param sAddedDate the s added date
	 * @return the bucket, or null if the date cannot be parsed
	 */
	public static Bucket bucketForString(String sAddedDate) {
        // Unparseable input is logged and yields null. Only this one format is tried here, unlike
        // parseDate().
        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ROOT);
        
    	Date date = null;
		try {
			date = fmt.parse(sAddedDate);
		} catch (ParseException e) {
			ExceptionLogger.logException("DateBucket", e);
			return null;
		}

        if (date == null) {
            return null;
        }

        // a valid bucket
        Bucket match = createBucket(date);
        // new session
        if (buckets == null) {
            // A bucket is added here only while the list is still null.
            resetBuckets();
            buckets.add(match);
        }

        // the bucket a date belongs in depends on days, not ms precision
        final long compareTime = 1000 + date.getTime();

        for (Bucket test: buckets) {
        	// The extra 1000 ms covers that gap. A date at exactly midnight gives 00:00:01.000,
        	// which is still at or after a start of 00:00:00.999.
        	if ((test.startMillis <= compareTime) && (test.endMillis >= compareTime)) {
        		return test;
        	}
        }

        // When no stored bucket spans the date, the fresh bucket is returned without being added
        // to the list.
        return match;
	}

	/**
	 * Bucket for date.
	 *
	 * @param date the date
	 * @return the bucket
	 */
	public static Bucket bucketForDate(Date date) {
		if (date == null) {
			// sort everything together
			date = new Date(0);
		}
		
		// a valid bucket
        Bucket match = createBucket(date);
        // new session
        if (buckets == null) {
            resetBuckets();
            buckets.add(match);
        }
        
        // the bucket a date belongs in depends on days, not ms precision
        final long compareTime = 1000 + date.getTime();
        
        for (Bucket test: buckets) {
        	if ((test.startMillis <= compareTime) && (test.endMillis >= compareTime)) {
        		match = test;
        		break;
        	}
        }
		
		return match;
	}

	/**
	 * Reset all saved buckets so they can be remade with updated time ranges
	 */
    public synchronized static void resetBuckets() {
		buckets = new ArrayList<Bucket>();
    }

	/**
	 * Create a bucket around the give date.
	 *
	 * @param date the date
	 * @return the bucket
	 */
	private static Bucket createBucket(Date date) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		

		SimpleDateFormat dateFormatter = new SimpleDateFormat("MMMM");
		Bucket bkt = new Bucket();
		// The label is the month name in the default locale, the unpadded day, a comma and the
		// year, all in the default time zone.
		bkt.label = dateFormatter.format(date) + " " + cal.get(Calendar.DATE)
				+ ", " + cal.get(Calendar.YEAR);

		Calendar cal2 = Calendar.getInstance();
		cal2.set(cal.get(Calendar.YEAR),
				cal.get(Calendar.MONTH),
				cal.get(Calendar.DATE), 0, 0, 0);

		// cal2.set() keeps the millisecond field of the current time, so startMillis can lie up to
		// 999 ms after local midnight.
		bkt.startMillis = cal2.getTimeInMillis();
		cal2.add(Calendar.DATE, 1);
		bkt.endMillis = cal2.getTimeInMillis() - 1;

		return bkt;
	}

	/**
	 * Parse date.
	 *
	 * @param sAddedDate the s added date
	 * @return the date
	 */
	public static Date parseDate(String sAddedDate) {
		DateFormat fmt = null;
    	Date date = null;

    	// Formats are tried in order and the first that parses wins. Each failure is logged, and
    	// null is returned when none match.
    	for (String dateFormat: dateFormats) {
        	date = null;
        	fmt = new SimpleDateFormat(dateFormat);
        	try {
				date = fmt.parse(sAddedDate);
			} catch (ParseException e) {
				ExceptionLogger.logException(logTag, e);
			}
        	if (date != null) {
        		break;
        	}
        }  
    	
    	return date;
	}
}
