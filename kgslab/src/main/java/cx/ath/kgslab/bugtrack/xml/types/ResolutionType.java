/*
 * Defines a fixed set of seven bug resolution values as shared singleton instances, each pairing
 * an int code with its string name. valueOf maps a string back to its instance through a static
 * Hashtable, and enumerate returns every instance from that table. Static fields initialize top to
 * bottom, so the table is built only after every constant exists.
 */
package cx.ath.kgslab.bugtrack.xml.types;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

public class ResolutionType implements Serializable {
	/**
	 * Each string's index matches its constant's int code; for example, "later" sits at index 3
	 * and LATER_TYPE is 3.
	 */
	public static final String[] TYPES = {
		"fixed",
		"invalid",
		"wontfix",
		"later",
		"remind",
		"duplicate",
		"worksforme"
	};
	public static final int FIXED_TYPE = 0;
	public static final ResolutionType FIXED =
		new ResolutionType( FIXED_TYPE, "fixed" );
	public static final int INVALID_TYPE = 1;
	public static final ResolutionType INVALID =
		new ResolutionType( INVALID_TYPE, "invalid" );
	public static final int WONTFIX_TYPE = 2;
	public static final ResolutionType WONTFIX =
		new ResolutionType( WONTFIX_TYPE, "wontfix" );
	public static final int LATER_TYPE = 3;
	public static final ResolutionType LATER =
		new ResolutionType( LATER_TYPE, "later" );
	public static final int REMIND_TYPE = 4;
	public static final ResolutionType REMIND =
		new ResolutionType( REMIND_TYPE, "remind" );
	public static final int DUPLICATE_TYPE = 5;
	public static final ResolutionType DUPLICATE =
		new ResolutionType( DUPLICATE_TYPE, "duplicate" );
	public static final int WORKSFORME_TYPE = 6;
	public static final ResolutionType WORKSFORME =
		new ResolutionType( WORKSFORME_TYPE, "worksforme" );
	/**
	 * This must stay below the constant declarations. If it were declared earlier, init() would
	 * run while the constants are still null, and Hashtable.put would throw NullPointerException
	 * on a null value.
	 */
	private static Hashtable _memberTable = init();
	private int type = -1;
	private String stringValue = null;
	private ResolutionType( int type, String value ){
		this.type = type;
		this.stringValue = value;
	}
	/**
	 * Elements come out in Hashtable order, which need not follow the declaration order or the
	 * code order.
	 */
	public static Enumeration enumerate(){
		return _memberTable.elements();
	}


	public int getType(){
		return this.type;
	}
	private static Hashtable init(){
		Hashtable members = new Hashtable();
		members.put( "fixed", FIXED );
		members.put( "invalid", INVALID );
		members.put( "wontfix", WONTFIX );
		members.put( "later", LATER );
		members.put( "remind", REMIND );
		members.put( "duplicate", DUPLICATE );
		members.put( "worksforme", WORKSFORME );
		return members;
	}


	public String toString(){
		return this.stringValue;
	}
	/**
	 * The lookup is exact and case-sensitive. Null, "Fixed" or any unknown string throws
	 * IllegalArgumentException instead of returning null.
	 */
	public static ResolutionType valueOf( String string ){
		Object obj = null;
		if( string != null ){
			obj = _memberTable.get( string );
		}
		if( obj == null ){
			String err = new StringBuffer( "'" ).append( string )
				.append( "' is not a valid ResolutionType" ).toString();
			throw new IllegalArgumentException( err );
		}
		return (ResolutionType)obj;
	}
}
