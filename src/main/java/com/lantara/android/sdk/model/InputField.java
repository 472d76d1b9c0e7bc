/*
 * Describes one dynamic form input: its kind, title, description, layout flag, numeric range,
 * required flag, return type, extra key, default value and choice list. Gson fills it from JSON,
 * and Parcelable lets it travel between Android components. writeToParcel and the Parcel
 * constructor must handle the fields in exactly the same order.
 */
package com.lantara.android.sdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class InputField implements Parcelable
{
	/**
	 * Maps each input kind to an int code from -1 to 7; the inputType field stores the raw int, so
	 * callers compare getInputType() with getValue().
	 */
	public enum			InputType
	{
		Unknown( -1 ),
		Text( 0 ),
		Stepper( 1 ),
		Checkbox( 2 ),
		Picker( 3 ),
		MultiSelect( 4 ),
		AirportCheckbox( 5 ),
		Passengers( 6 ),
		CouponCode( 7 );
		
		private int value;
		
		InputType( int value )
		{
			this.value = value;
		}
	
		public int getValue()
		{
			return value;
		}
	}

	@Expose	private int			inputType;
	@Expose	private String		title;
	@Expose	private String		description;
	@Expose	private boolean		fullWidth;
	@Expose	private int			minValue;
	@Expose	private int			maxValue;
	@Expose	private boolean		required;
	@Expose	private int			returnType;
	@Expose	private String		extraKeyName;
	@Expose	private String		defaultValue;
	/**
	 * This initializer runs before the Parcel constructor body, which needs a non-null list
	 * because readStringList fills the list it is given.
	 */
	@Expose	private List<String>values = new ArrayList<String>();
	/**
	 * The key "_id" maps to Id.
	 */
	@Expose @SerializedName("_id")	private String		Id;
	
	public InputField()
	{
	}
	
	/**
	 * Write order: title, values, Id, min, max, extra key, default, return type, description,
	 * input type, full width, required. Adding a field means adding it at the same position in the
	 * Parcel constructor, or every later read is shifted.
	 */
	@Override
	public void writeToParcel( Parcel out, int flags )
	{
		out.writeString(title);
		out.writeStringList(values);
		out.writeString(Id);
		out.writeInt(minValue);
		out.writeInt(maxValue);
		out.writeString(extraKeyName);
		out.writeString(defaultValue );
		out.writeInt(returnType);
		out.writeString(description);
		out.writeInt(inputType);
		// Parcel has no boolean call here, so each flag is written as an int, 1 for true and 0 for
		// false.
		out.writeInt(fullWidth ? 1 : 0);
		out.writeInt(required ? 1 : 0);
	}
	
	/**
	 * Android needs this public static CREATOR to rebuild objects; it is declared with the raw
	 * Creator type.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator()
	{
		@Override
		public InputField createFromParcel( Parcel in )
		{
			// Hands the parcel to the InputField(Parcel) constructor, which reads the fields back.
			return new InputField( in );
		}

		@Override
		public InputField[] newArray(int size)
		{
			return new InputField[size];
		}
	};

	/**
	 * Reads the fields in the same order writeToParcel wrote them; a mismatch silently assigns
	 * values to the wrong fields.
	 */
	public InputField( Parcel in )
	{
		title = in.readString();
		// Fills the existing values list in place, rather than assigning a new one.
		in.readStringList(values);
		Id = in.readString();
		minValue = in.readInt();
		maxValue = in.readInt();
		extraKeyName = in.readString();
		defaultValue = in.readString();
		returnType = in.readInt();
		description = in.readString();
		inputType = in.readInt();
		// Any nonzero int reads as true, so 1 becomes true and 0 becomes false.
		fullWidth = in.readInt() != 0;
		required = in.readInt() != 0;
	}
	
	/**
	 * Returns 0 because nothing special, such as a file descriptor, is written.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}
	
	public String getDefaultValue()
	{
		return defaultValue;
	}

	public String getDescription()
	{
		return description;
	}

	public String getExtraKeyName()
	{
		return extraKeyName;
	}
	
	public String getId()
	{
		return Id;
	}

	public int getInputType()
	{
		return inputType;
	}

	public int getMaxValue()
	{
		return maxValue;
	}
	
	public int getMinValue()
	{
		return minValue;
	}
	
	public int getReturnType()
	{
		return returnType;
	}

	public String getTitle()
	{
		return title;
	}

	public List<String> getValues()
	{
		return values;
	}
	
	public boolean isFullWidth()
	{
		return fullWidth;
	}
	
	public boolean isRequired()
	{
		return required;
	}
	
	public void setDefaultValue(String defaultValue)
	{
		this.defaultValue = defaultValue;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public void setExtraKeyName(String extraKeyName)
	{
		this.extraKeyName = extraKeyName;
	}
	
	public void setFullWidth(boolean fullWidth)
	{
		this.fullWidth = fullWidth;
	}
	
	public void setId(String id)
	{
		this.Id = id;
	}
	
	public void setInputType(int inputType)
	{
		this.inputType = inputType;
	}
	
	public void setMaxValue(int maxValue)
	{
		this.maxValue = maxValue;
	}
	
	public void setMinValue(int minValue)
	{
		this.minValue = minValue;
	}
	
	public void setRequired(boolean required)
	{
		this.required = required;
	}

	public void setReturnType(int returnType)
	{
		this.returnType = returnType;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public void setValues(List<String> values)
	{
		this.values = values;
	}	
}
