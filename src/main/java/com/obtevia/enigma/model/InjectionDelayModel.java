/*
 * Holds sixteen table points and converts them to and from the device's word-addressed hex-string
 * form. Addresses below getPropertyAddress (0x0200) reach the table, where 0x0180 is entry 0, each
 * entry spans two address units and the device holds twice the value. Addresses from 0x0200 up
 * reach the header bytes kept in dataProperties. A prepare method fills and serializes the header
 * before a write or verify, and the matching after method parses it back. The ChartModel methods
 * expose the same entries for drawing and editing, capped at a shared maximum.
 */
package com.obtevia.enigma.model;

import android.content.Context;

import com.obtevia.android.model.ChartModel;
import com.obtevia.enigma.BaseApplication;
import com.obtevia.enigma.Logger;
import com.obtevia.enigma.device.entity.DeviceDataProperty;
import com.obtevia.enigma.device.entity.DeviceIOData;
import com.obtevia.enigma.entity.CollectionData;
import com.obtevia.enigma.io.AbstractInOutData;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InjectionDelayModel extends AbstractInOutData implements ChartModel, DeviceIOData {
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	
	final private String LOG_TAG = "InjectionDelayModel";
	
	private DeviceDataProperty dataProperties = new DeviceDataProperty();
	
	private Context context;
	private BaseApplication application;
	
    private CollectionData[] datas = new CollectionData[] {
            new CollectionData( 90 ), new CollectionData( 95 ), new CollectionData( 100 ), new CollectionData( 105 ),
            new CollectionData( 110 ), new CollectionData( 115 ), new CollectionData( 120 ), new CollectionData( 125 ),
            new CollectionData( 130 ), new CollectionData( 135 ), new CollectionData( 140 ), new CollectionData( 145 ),
            new CollectionData( 150 ), new CollectionData( 155 ), new CollectionData( 160 ), new CollectionData( 165 ),
    };
    
	private static int max, min; 
	
	public CollectionData[] getCollections() {
		return datas;
	}
	
	public void setValue( int value, int index ) {
    	datas[index].value = value;
	}
	
	public int getValue( int index ) {
		return datas[index].value;
	}
	
	public int getParam( int index ) {
		return datas[index].param;
	}
	
	public int getCount() {
		return datas.length;
	}
	
	public String getValueForFile( int i ) {
		// The whole value is printed with one decimal in US format, so 120 becomes "120.0".
		return String.format( Locale.US, "%.1f", datas[i].value / 1.0f );
	}
	
	// ***************** Read Chart Model **************
	@Override
	public int getXScaleCount() {
		return datas.length;
	}

	@Override
	public int getX( int index ) {
		return datas[index].param;
	}

	@Override
	public int getYWithX( int index ) {
		// Only the upper bound is applied; values below getYMin are returned unchanged.
		if( datas[index].value > getYMax() ) {
			return getYMax();
		}
		else {
			return datas[index].value;
		}
	}

	@Override
	public void setYWithX(int y, int index) {
		// Edits above the shared maximum are stored as the maximum; there is no lower clamp here.
		if( y > getYMax() ) {
			y = getYMax();
		}
    	datas[index].value = y;
	}
	
	// ***************** Read Chart Model **************
	@Override
	public Object getXScaleTitle( int index ) {
    	// Only even indices get a label, showing the parameter divided by ten: index 0 shows
    	// "9.0", index 2 shows "10.0", and odd indices stay blank.
    	if( index % 2 == 0 ) {
    		String text = String.format( "%.1f", ( (float) datas[index].param / 10.0f ) );
    		return "" + text;
    	}
    	else {
    		return "";
    	}
	}

	@Override
	public Object getYScaleTitle( int index ) {
    	// Labels follow getYWithIndex, so the five gridlines read 0, 500, 1000, 1500 and 2000.
    	return "" + getYWithIndex( index );
	}
	
	private Integer getValueWithIndex( int address ) {
		// Turns a byte address into an entry index: 0x0184 gives (0x0184 - 0x0180) / 2 = 2, and
		// 0x0180 to 0x019F cover all sixteen entries.
		int no = ( address - 0x0180 ) / 2;
		
		if( no >= 0 && no < getCount() ) {
			// The device holds twice the model value, so an entry value of 100 is read out as 200;
			// out-of-range addresses give -1, shown as "FFFF".
			return getValue( no ) * 2;
		}
		else {
			return -1;
		}
	}
	
	private byte[] getByteValueWithOffset( int p_address, int p_length ) {
		dataProperties.toBytes();
		// Offsets are relative to 0x0200, so address 0x0204 reads from header offset 4; the byte
		// length is passed on as a word count.
		int start = p_address - getPropertyAddress();
		int words = p_length / 2;
		
		return dataProperties.getBytes( start, words );
	}
	
	private void setValueWithIndex( Integer value, int address ) {
		int no = ( address - 0x0180 ) / 2;
		
		if( no >= 0 && no < getCount() ) {
			// Halving truncates, so device value 201 is stored as 100; addresses outside the table
			// are ignored.
			setValue( value / 2, no );
		}
	}
	
	private void setByteValueWithOffset( byte[] data, int p_address, int p_length ) {
		int start = p_address - getPropertyAddress();
		int words = p_length / 2;
		
		dataProperties.setBytes( data, start, words );
	}
	
	private boolean compareValueWithIndex( Integer value, int address ) {
		int no = ( address - 0x0180 ) / 2;
		
		// Addresses outside the table count as matching, so only table words can fail the
		// comparison.
		if( no >= 0 && no < getCount() ) {
			if( getValue( no ) != value / 2 ) {
				return false;
			}
		}
		return true;
	}
	
	private boolean compareByteValueWithOffset( String str, int p_address, int p_length ) {
		int start = p_address - getPropertyAddress();
		int words = p_length / 2;
		try {
			// The header text is matched ignoring letter case, after decoding the stored bytes as
			// ISO-8859-1.
			if( !str.equalsIgnoreCase( new String( dataProperties.getBytes( start, words ), "ISO8859_1" ) ) ) {
				return false;
			}
		} catch( UnsupportedEncodingException e ) {
			return false;
		}

		return true;
	}
	
	@Override
	public boolean hasTwoMap() {
		return false;
	}

    private int targetMap = 0;
    public void setTargetMap( int targetMap ) {
    	// The argument is not used: targetMap stays 0, in line with hasTwoMap returning false.
    	this.targetMap = 0;
    }
    public int getTargetMap() {
    	return targetMap;
    }
	
	@Override
	public Integer getPropertyAddress() {
		return 0x0200;
	}
	
	@Override
	public Integer getBankCount() {
		return 1;
	}

	@Override
	public Integer getEEpromAddress() {
		return 0x4C00;
	}
	
	public String getStringWithOffset( int p_address, int p_length ) {
		StringBuffer text = new StringBuffer();
		if( p_address < getPropertyAddress() ) {
	    	// Each step of four hex characters is one 16-bit word and advances the address by two,
	    	// so p_address 0x0180 with p_length 4 reads entries 0 and 1 into eight characters.
	    	for( int i = 0; i < p_length * 2; i += 4 ) {
	    		text.append( to4HexString( getValueWithIndex( i / 2 + p_address ) ) );
	    	}
		}
		else {
			try {
				// The slice is requested with p_length * 2 as its byte length, which becomes
				// p_length words, and is decoded one character per byte.
				text.append( new String( getByteValueWithOffset( p_address, p_length * 2 ), "ISO8859_1" ) );
			} catch( UnsupportedEncodingException e ) {
		    	for( int i = 0; i < p_length; i++ ) {
		    		text.append( new String( " " ) );
		    	}
			}
		}

    	// The result is cut to exactly p_length * 2 characters, so with p_length 3 the table
    	// branch builds eight characters and returns six.
    	return text.substring( 0, p_length * 2 );
	}
	
	public boolean setStringWithOffset( String text, int p_address ) {
		if( p_address < getPropertyAddress() ) {
	    	try {
				// Text is read four hex characters per word, so its length is expected to be a
				// multiple of four; a non-hex word returns false, and any earlier words stay
				// stored.
				for( int i = 0; i < text.length(); i += 4 ) {
					setValueWithIndex( intValueFrom4HexString( text, i ), i / 2 + p_address );
				}
	    	} catch( NumberFormatException e ) {
	    		return false;
	    	}
		}
		else {
			try {
				setByteValueWithOffset( text.getBytes( "ISO8859_1" ), p_address, text.length() );
			} catch( UnsupportedEncodingException e ) {
				return false;
			}
		}
    	return true;
	}
	
	public boolean compareStringWithOffset( String text, int p_address, boolean compareMiniValue ) {
		if( p_address < getPropertyAddress() ) {
	    	try {
				for( int i = 0; i < text.length(); i += 4 ) {
					if( !compareValueWithIndex( intValueFrom4HexString( text, i ), i / 2 + p_address ) ) {
						return false;
					}
				}
	    	} catch( NumberFormatException e ) {
	    		return false;
	    	}
		}
		else {
			// Header words are checked only when compareMiniValue is set; otherwise any header
			// text passes.
			if( compareMiniValue ) {
				if( !compareByteValueWithOffset( text, p_address, text.length() ) ) {
					return false;
				}
			}
		}
    	return true;
	}
	
	/**
	 * Stamps the current time as savedTime before serializing, so each write records a new
	 * timestamp.
	 */
	public void prepareWritingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		dataProperties.savedTime = nowDateString();
		
		dataProperties.toBytes();
	}
	
	/**
	 * Uses getSavedTime instead of the clock, so the serialized header carries the model's own
	 * saved time.
	 */
	public void prepareVerifyingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		dataProperties.savedTime = getSavedTime();
		
		dataProperties.toBytes();
	}
	
	/**
	 * Parses the bytes gathered during a read, then copies every header field into this model.
	 */
	public void afterReadingFromDevice() {
		dataProperties.fromBytes();
		
		setVersion( dataProperties.version );
		setModelName( dataProperties.modelName );
		setDataType( dataProperties.dataType );
		setTitle( dataProperties.title );
		setComment( dataProperties.comment );
		setSavedTime( dataProperties.savedTime );
	}
	
	/**
	 * The six fields are checked in a fixed order, and only the first mismatch is logged; true is
	 * returned only when all of them agree.
	 */
	public boolean afterVerifyingFromDevice() {
		dataProperties.fromBytes();
		
		{
			if( !getVersion().equals( dataProperties.version ) ) {
				Logger.e( LOG_TAG, "Version get = " + getVersion() + " receive = " + dataProperties.version );
			}
			else if( !getModelName().equals( dataProperties.modelName ) ) {
				Logger.e( LOG_TAG, "modelName get = " + getModelName() + " receive = " + dataProperties.modelName );
			}
			else if( !getDataType().equals( dataProperties.dataType ) ) {
				Logger.e( LOG_TAG, "DataType get = " + getDataType() + " receive = " + dataProperties.dataType );
			}
			else if( !getTitle().equals( dataProperties.title ) ) {
				Logger.e( LOG_TAG, "Title get = " + getTitle() + " receive = " + dataProperties.title );
			}
			else if( !getComment().equals( dataProperties.comment ) ) {
				Logger.e( LOG_TAG, "Comment get = " + getComment() + " receive = " + dataProperties.comment );
			}
			else if( !getSavedTime().equals( dataProperties.savedTime ) ) {
				Logger.e( LOG_TAG, "SavedTime get = " + getSavedTime() + " receive = " + dataProperties.savedTime );
			}
			else
				return true;
		}
		
		return false;
	}
	
	@Override
	public String getDeviceSavedTime() {
		return dataProperties.savedTime;
	}
	
	public static int getYMax() {
		return max;
	}
	
	public static int getYMin() {
		return min;
	}
	
	// ********** Utilities **********
	protected String nowDateString() {
		return formatDate( new Date() );
	}
	
	private String formatDate( Date date ) {
		SimpleDateFormat sdf = new SimpleDateFormat( DATE_FORMAT );
		return sdf.format( date );
	}
	
	private String to4HexString( int value ) {
		// Casting to short keeps 16 bits, so 200 gives "00C8" and -1 gives "FFFF".
		return String.format( "%1$04x", ( short ) value ).toUpperCase();
	}
	
	private Integer intValueFrom4HexString( String text, int offset ) throws NumberFormatException {
		// Reads four hex characters and treats 0x8000 and above as negative 16-bit values: "00C8"
		// is 200 and "FFFF" is -1.
		int ret = Integer.valueOf( text.substring( offset, offset + 4 ), 16 );
		if( ret >= 32768 ) {
			ret = ( short ) ret;
		}
		
		return ret;
	}
	// ********** Utilities **********
	
	@Override
	public int getYScaleCount() {
		return 5;
	}

	@Override
	public int getYWithIndex( int index ) {
		return index * 500;
	}


	@Override
	public String getDataType() {
		return "DEADTIME";
	}
	
	public InjectionDelayModel( Context context, BaseApplication application ) {
		this.context = context;
		this.application = application;
		
		// max and min are static, so these application limits overwrite the ones seen by every
		// existing instance.
		InjectionDelayModel.max = application.getInjectionDelayMax();
	    InjectionDelayModel.min = application.getInjectionDelayMin();
	}
}
