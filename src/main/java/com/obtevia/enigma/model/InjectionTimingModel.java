/*
 * Holds a 34-entry table plus open and close cam values, and converts them to and from the
 * device's word-addressed hex-string form. Table entries start at address 0x0000, take two address
 * units each, and are held on the device at twice their value. Addresses 0x0040 and 0x0042 hold
 * the open and close cam values unscaled, and addresses from 0x0200 reach the header bytes in
 * dataProperties. Two maps share this layout, and targetMap picks which EEPROM address is used.
 * Prepare methods fill and serialize the header before a write or verify, and the after methods
 * parse it back.
 */
package com.obtevia.enigma.model;

import android.content.Context;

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

public class InjectionTimingModel extends AbstractInOutData implements DeviceIOData {
	private static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";
	
	final private String LOG_TAG = "InjectionTimingModel";
	
	private DeviceDataProperty dataProperties = new DeviceDataProperty();
	
	private Context context;
	private BaseApplication application;
	
    /**
     * Only indices 0 to 31 are reachable through the address mapping, because addresses from
     * 0x0040 up belong to the cam values.
     */
    private CollectionData[] datas = new CollectionData[] {
            new CollectionData( 0 ), new CollectionData( 500 ), new CollectionData( 1000 ), new CollectionData( 1500 ),
            new CollectionData( 1100 ), new CollectionData( 1500 ), new CollectionData( 2000 ), new CollectionData( 2500 ),
            new CollectionData( 3000 ), new CollectionData( 3500 ), new CollectionData( 4000 ), new CollectionData( 4500 ),
            new CollectionData( 5000 ), new CollectionData( 5500 ), new CollectionData( 6000 ), new CollectionData( 6500 ),
            new CollectionData( 7000 ), new CollectionData( 7500 ), new CollectionData( 8000 ), new CollectionData( 8500 ),
            new CollectionData( 9000 ), new CollectionData( 9500 ), new CollectionData( 10000 ), new CollectionData( 10500 ),
            new CollectionData( 11000 ), new CollectionData( 11500 ), new CollectionData( 12000 ), new CollectionData( 12500 ),
            new CollectionData( 13000 ), new CollectionData( 13500 ), new CollectionData( 14000 ), new CollectionData( 14500 ),
            new CollectionData( 15000 ), new CollectionData( 15500 ),
    };
    
	/**
	 * Cam values are kept as the device holds them, without the halving used for table entries;
	 * the constructor starts them at the standard angles.
	 */
	private int openCam = 0;
    private int closeCam = 0;
    
	/**
	 * These are static, so every instance shares the limits and standard values from the most
	 * recently constructed model.
	 */
	private static int max, min, openCamStd, openCamMax, openCamMin, closeCamStd, closeCamMax, closeCamMin; 
	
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
		// The value is printed with one decimal in US format, so 1500 becomes "1500.0".
		return String.format( Locale.US, "%.1f", datas[i].value / 1.0f );
	}

    public void setOpenCam( int openCam ) {
    	this.openCam = openCam;
    }
    
    public int getOpenCam() {
    	return openCam;
    }
    
    public void setCloseCam( int closeCam ) {
    	this.closeCam = closeCam;
    }
    
    public int getCloseCam() {
    	return closeCam;
    }
	
	private Integer getValueWithIndex( int address ) {
		if( address < 0x0040 ) {
			// Address 0x0006 gives entry 3, returned at twice its value; 0x003E is the last
			// address reached, at index 31.
			int no = ( address + 0x0000 ) / 2;
			if( no >= 0 && no < getCount() ) {
				return getValue( no ) * 2;
			}
			else {
				return -1;
			}
		}
		else { // open / close cam
			if( address == 0x0040 ) {
				// Cam words are returned as stored, not doubled.
				return getOpenCam();
			}
			else if( address == 0x0042 ) {
				return getCloseCam();
			}
			else {
				// Other addresses from 0x0040 up give -1, which is shown as "FFFF".
				return -1;
			}
		}
	}
	
	private byte[] getByteValueWithOffset( int p_address, int p_length ) {
		// Serializes the header before slicing; the slice starts at p_address - 0x0200, and the
		// byte length is passed on as a word count.
		dataProperties.toBytes();
		int start = p_address - getPropertyAddress();
		int words = p_length / 2;
		
		return dataProperties.getBytes( start, words );
	}
	
	private void setValueWithIndex( Integer value, int address ) {
		if( address < 0x0040 ) {
			int no = ( address + 0x0000 ) / 2;
			if( no >= 0 && no < getCount() ) {
				// Halving truncates, so 201 is stored as 100; the cam values at 0x0040 and 0x0042
				// are stored as given.
				setValue( value / 2, no );
			}
		}
		else {
			if( address == 0x0040 ) {
				setOpenCam( value );
			}
			else if( address == 0x0042 ) {
				setCloseCam( value );
			}
		}
	}
	
	private void setByteValueWithOffset( byte[] data, int p_address, int p_length ) {
		int start = p_address - getPropertyAddress();
		int words = p_length / 2;
		
		dataProperties.setBytes( data, start, words );
	}
	
	private boolean compareValueWithIndex( Integer value, int address ) {
		if( address < 0x0040 ) {
			int no = ( address + 0x0000 ) / 2;
			// No range check is made here; addresses 0 to 0x003F give indices 0 to 31, which lie
			// inside the 34 entries.
			if( getValue( no ) != value / 2 ) {
				return false;
			}
		}
		else {
			if( address == 0x0040 ) {
				if( getOpenCam() != value ) {
					return false;
				}
			}
			else if( address == 0x0042 ) {
				if( getCloseCam() != value ) {
					return false;
				}
			}
		}
		// Addresses other than the table and the two cam words count as matching.
		return true;
	}
	
	private boolean compareByteValueWithOffset( String str, int p_address, int p_length ) {
		int start = p_address - getPropertyAddress();
		int words = p_length / 2;
		try {
			// The header text matches ignoring case, after decoding the stored bytes as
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
		return true;
	}
	
	private int targetMap = 0;
    /**
     * Any non-zero value selects the second map's EEPROM address.
     */
    public void setTargetMap( int targetMap ) {
    	this.targetMap = targetMap;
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
		// Map 0 is at 0x6000 and any other map is at 0x9000; both use the same property address
		// and layout.
		return ( targetMap == 0 ) ? 0x6000 : 0x9000;
	}

	public String getStringWithOffset( int p_address, int p_length ) {
		StringBuffer text = new StringBuffer();
		if( p_address < getPropertyAddress() ) {
	    	// Four hex characters make one word and advance the address by two, so p_address
	    	// 0x003C with p_length 8 reads entries 30 and 31, then the cam words at 0x0040 and
	    	// 0x0042.
	    	for( int i = 0; i < p_length * 2; i += 4 ) {
	    		text.append( to4HexString( getValueWithIndex( i / 2 + p_address ) ) );
	    	}
		}
		else {
			try {
				// The slice is requested with p_length * 2 as its byte length, which is p_length
				// words, and is decoded one character per byte.
				text.append( new String( getByteValueWithOffset( p_address, p_length * 2 ), "ISO8859_1" ) );
			} catch( UnsupportedEncodingException e ) {
		    	for( int i = 0; i < p_length; i++ ) {
		    		text.append( new String( " " ) );
		    	}
			}
		}
    	// The result is cut to exactly p_length * 2 characters, so an odd p_length drops the last
    	// two hex digits of the final word.
    	return text.substring( 0, p_length * 2 );
	}
	
	public boolean setStringWithOffset( String text, int p_address ) {
		if( p_address < getPropertyAddress() ) {
	    	try {
				// The text is expected to be a multiple of four characters long; a non-hex word
				// returns false, and any earlier words stay stored.
				for( int i = 0; i < text.length(); i += 4 ) {
					setValueWithIndex( intValueFrom4HexString( text, i ), i / 2 + p_address );
				}
	    	} catch( NumberFormatException e ) {
	    		return false;
	    	}
		}
		else {
			try {
				// The header text goes in as ISO-8859-1 bytes, with its character count as the
				// byte length.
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
			// Header words are compared only when compareMiniValue is set; otherwise they pass.
			if( compareMiniValue ) {
				if( !compareByteValueWithOffset( text, p_address, text.length() ) ) {
					return false;
				}
			}
		}
    	return true;
	}
	
	@Override
	public void prepareWritingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		// A fresh timestamp goes into the header on each write.
		dataProperties.savedTime = nowDateString();
		
		dataProperties.toBytes();
	}

	@Override
	public void prepareVerifyingToDevice() {
		dataProperties.version = getVersion();
		dataProperties.modelName = getModelName();
		dataProperties.dataType = getDataType();
		dataProperties.title = getTitle();
		dataProperties.comment = getComment();
		// Verification uses the model's stored saved time rather than the clock.
		dataProperties.savedTime = getSavedTime();
		
		dataProperties.toBytes();
	}

	@Override
	public void afterReadingFromDevice() {
		// Parses the bytes read from the device, then copies every header field into the model.
		dataProperties.fromBytes();
		
		setVersion( dataProperties.version );
		setModelName( dataProperties.modelName );
		setDataType( dataProperties.dataType );
		setTitle( dataProperties.title );
		setComment( dataProperties.comment );
		setSavedTime( dataProperties.savedTime );
	}

	@Override
	public boolean afterVerifyingFromDevice() {
		dataProperties.fromBytes();
		
		{
			// Checks the six fields in order, logs only the first mismatch, and returns true only
			// when all of them agree.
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

	@Override
	public String getDataType() {
		return "FUELOFFTIMING";
	}
	
	public static int getYMax() {
		return max;
	}
	
	public static int getYMin() {
		return min;
	}
	
	public static int getOpenCamMax() {
		return openCamMax;
	}
	
	public static int getOpenCamStd() {
		return openCamStd;
	}
	
	public static int getOpenCamMin() {
		return openCamMin;
	}
	
	public static int getCloseCamMax() {
		return closeCamMax;
	}
	
	public static int getCloseCamStd() {
		return closeCamStd;
	}
	
	public static int getCloseCamMin() {
		return closeCamMin;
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
		// Casting to short keeps 16 bits, so 3000 gives "0BB8" and -1 gives "FFFF".
		return String.format( "%1$04x", ( short ) value ).toUpperCase();
	}
	
	private Integer intValueFrom4HexString( String text, int offset ) throws NumberFormatException {
		// Four hex characters become a signed 16-bit value: "0BB8" is 3000 and "FFFF" is -1.
		int ret = Integer.valueOf( text.substring( offset, offset + 4 ), 16 );
		if( ret >= 32768 ) {
			ret = ( short ) ret;
		}
		
		return ret;
	}
	// ********** Utilities **********
	
	public InjectionTimingModel( Context context, BaseApplication application ) {
		this.context = context;
		this.application = application;
		
		InjectionTimingModel.max = application.getEvaporationTimeMax();
	    InjectionTimingModel.min = application.getEvaporationTimeMin();
	    InjectionTimingModel.openCamMax = application.getOpenCamAngleMax();
	    InjectionTimingModel.openCamStd = application.getOpenCamAngle();
	    InjectionTimingModel.openCamMin = application.getOpenCamAngleMin();
	    InjectionTimingModel.closeCamMax = application.getCloseCamAngleMax();
	    InjectionTimingModel.closeCamStd = application.getCloseCamAngle();
	    InjectionTimingModel.closeCamMin = application.getCloseCamAngleMin();
	    
	    // Runs after the statics are set, so each new instance starts at the application's
	    // standard cam angles.
	    openCam = openCamStd;
	    closeCam = closeCamStd;
	}
}
