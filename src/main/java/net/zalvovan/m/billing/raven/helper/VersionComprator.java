package net.zalvovan.m.billing.raven.helper;

import java.util.Comparator;

public class VersionComprator implements Comparator {
	
	public int compare(Object object1, Object object2) {
		
		String v1 = (String)object1;
		String v2 = (String)object2;
		
		VersionTokenizer tokenizer1 = new VersionTokenizer(v1);
		VersionTokenizer tokenizer2 = new VersionTokenizer(v2);
		
		int number1 = 0, number2 = 0;
		String suffix1 = "", suffix2 = "";
		
		while (tokenizer1.MoveNext())
		{
			if (!tokenizer2.MoveNext())
			{
				do
				{
					number1 = tokenizer1.getNumber();
					suffix1 = tokenizer1.getSuffix();
					if (number1 != 0 || suffix1.length() != 0)
					{
						// Version one is longer than version two, and non-zero
						return 1;
					}
				} while(tokenizer1.MoveNext());
				
				// Version one is longer than version two, but zero
				return 0;
			}
			
			number1 = tokenizer1.getNumber();
			suffix1 = tokenizer1.getSuffix();
			number2 = tokenizer2.getNumber();
			suffix2 = tokenizer2.getSuffix();
			
			if (number1 < number2)
			{
				// Number one is less than number two
				return -1;
			}
			if (number1 > number2)
			{
			    // Number one is greater than number two
				return 1;
			}
			
			boolean empty1 = suffix1.length() == 0;
			boolean empty2 = suffix2.length() == 0;
			
			if (empty1 && empty2)
				continue; // No suffixes
			    if (empty1) return 1; // First suffix is empty (1.2 > 1.2b)
			    if (empty2) return -1; // Second suffix is empty (1.2a < 1.2)
			
			int result = suffix1.compareTo(suffix2);
			if (result != 0) return result;	// Suffixes are not equal
		}
		if (tokenizer2.MoveNext()) {
			do {
				number1 = tokenizer2.getNumber();
				suffix1 = tokenizer2.getSuffix();
				if (number1 != 0 || suffix1.length() != 0) {
					return -1;
				}
			} while (tokenizer2.MoveNext());
			// Version two is longer than version one, but zero
			return 0;
		}
		return 0;
	}
	
	public boolean equals(Object version1, Object version2) {
		return (compare(version1, version2) == 0);
	}
}
