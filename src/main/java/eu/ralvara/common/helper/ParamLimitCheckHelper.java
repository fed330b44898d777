/*
 * Checks numeric parameter values against text rules: an empty rule allows anything, a rule
 * without a pipe must match exactly, and "min|max" is an inclusive range with either side
 * optional. The string form splits value and rule on commas and checks each position with the long
 * check.
 */
package eu.ralvara.common.helper;

public class ParamLimitCheckHelper {

	private static boolean ruleHasFixedValue(String rule)
	{
		if ((rule != null) && (rule.length() > 0) && (rule.contains("|") == false))
			return true;
		
		return false;
	}
	
	private static boolean ruleHasMinMaxValue(String rule)
	{
		if ((rule != null) && (rule.contains("|") == true))
			return true;
		
		return false;
		
	}
	
	private static boolean ruleIsEmpty(String rule)
	{
		if ((rule != null) && (rule.length() == 0))
			return true;
		
		return false;
	}
	
	
	/**
	 * A null rule matches none of the three forms and falls through to the final false.
	 */
	public static boolean isParamLongValueAllowed(long value, String rule)
	{
		try
		{
			if (ruleIsEmpty(rule) == true)
				return true;
			
			if (ruleHasFixedValue(rule) == true)
			{
				// A non-numeric fixed rule such as "abc" throws here and is caught below, giving
				// false.
				long fixedValue = Long.parseLong(rule);
				if (value == fixedValue)
					return true;
			}
			
			else if (ruleHasMinMaxValue(rule) == true)
			{
				// The -1 limit keeps trailing empty strings, so "5|" yields two parts with no
				// upper bound. "|10" yields two parts with min defaulting to 0.
				String[] unitRange = rule.split("\\|", -1);
				if (unitRange.length == 2)
				{
					long min = 0;
					long max = Long.MAX_VALUE;
					if (unitRange[0].length() > 0)
						min = Long.parseLong(unitRange[0]);
					if (unitRange[1].length() > 0)
					    max = Long.parseLong(unitRange[1]);
					
					// With rule "5|10", values 4 and 11 fail while 5 and 10 pass; rule "|" still
					// rejects negatives because min defaults to 0.
					if (value < min)
						return false;

					if (value > max)
						return false;
					
					return true;
				}
				// ranges that do not split into exactly two parts are not checked
				return true;
			}
		
			// Reached when a fixed value does not match, or when the rule is null.
			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}
	
	public static boolean isParamStringValueAllowed(String value, String rule)
	{
		// Nothing here catches exceptions, so a null rule or value throws NullPointerException and
		// a non-numeric value throws NumberFormatException.
		String[] rules = rule.split(",", -1);
		String[] values = value.split(",", -1);
		// Positions must line up: rule "1|9,0" against value "3" gives 2 versus 1 parts and fails.
		if (rules.length != values.length)
			return false;
		
		for (int i = 0; i < rules.length; i++)
		{
			String positionRule = rules[i];
			String positionValue = values[i];
			// An empty position, as the middle of "5,,7", is skipped and its rule is never
			// checked.
			if ((positionValue != null) && (positionValue.length() > 0))
			{
			    long parsedValue = Long.parseLong(positionValue);
			    if (isParamLongValueAllowed(parsedValue, positionRule) == false)
				    return false;
			}
		}

		return true;
	}
	
}
