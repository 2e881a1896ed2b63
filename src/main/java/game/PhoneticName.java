/*
 * Holds a text with three names. For the second and third names it also holds a StringTable of
 * alternative spellings found in spellingTable. getName and getEncoded pick a name by the low two
 * bits of a flags value: with no higher bits set they give the plain name, otherwise the
 * alternative spellings.
 */
package game;

import app.io.StringTable;

class PhoneticName {
	String text;
	int count;
	float scale;
	private String nameA, nameB, nameC;
	private StringTable encodedA, encodedB;

	public PhoneticName(String _text, String _nameA, String _nameB, String _nameC, String _nameD, int _count) {
		text = _text;
		nameA = _nameA;
		nameB = _nameB;
		nameC = _nameC;
		encodedA = encodeName(nameB, nameB);
		encodedB = encodeName(nameC, _nameD);
		count = _count;
		scale = -1.0F;
	}

	/**
	 * Splits off the last character as a suffix and looks up the rest in the first column of
	 * spellingTable. The row's entries up to the first empty string are returned, each with the
	 * suffix added. Example: 26P gives 236P, 23P and 36P. With no matching row, the table holds
	 * just the fallback. An empty name throws, because charAt gets -1.
	 */
	private StringTable encodeName(String _name, String _fallback) {
		int len = _name.length();
		char suffix = _name.charAt(len - 1);
		String base = _name.substring(0, len - 1);
		StringTable result = new StringTable();
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < spellingTable.length; i++) {
			String[] entry = spellingTable[i];
			if (base.equals(entry[0])) {
				int count = 0;
				// Every row ends with an empty string, which is what stops this count.
				while (entry[count + 1].length() > 0) {
					count++;
				}
				result.size = count;
				result.strings = new String[count];
				for (int j = 0; j < result.size; j++) {
					sb.setLength(0);
					sb.append(entry[j + 1]).append(suffix);
					result.strings[j] = sb.toString();
				}
				return result;
			}
		}
		result.strings = new String[1];
		result.strings[0] = _fallback;
		result.size = 1;
		return result;
	}

	/**
	 * Example: 5 has low bits 1 and is at least 4, so it gives the first spelling in encodedA. A
	 * value of 1 gives nameB, and low bits of 3 give an empty string.
	 */
	public String getName(int _flags) {
		String name = "";
		switch (_flags & 3) {
		case 0:
			name = nameA;
			break;
		case 1:
			name = _flags < 4 ? nameB : encodedA.strings[0];
			break;
		case 2:
			name = _flags < 4 ? nameC : encodedB.strings[0];
		}
		return name;
	}

	public void setFlags(String flags) {
		hasBlue = flags.contains("B");
		hasRed = flags.contains("R");
		hasGreen = flags.contains("G");
		hasLeftWord = flags.contains("L");
		hasOther = flags.contains("O");
		hasAlternate = flags.contains("A");
	}

	boolean hasBlue, hasRed, hasGreen, hasLeftWord, hasOther, hasAlternate;
	private static StringTable sharedResult = new StringTable(1);

	/**
	 * Plain results reuse one static table shared by all instances, so a caller must read it
	 * before the next call on any instance overwrites it.
	 */
	public StringTable getEncoded(int _flags) {
		StringTable result = null;
		switch (_flags & 3) {
		case 0:
			sharedResult.strings[0] = nameA;
			result = sharedResult;
			break;
		case 1:
			if (_flags < 4) {
				sharedResult.strings[0] = nameB;
				result = sharedResult;
			} else {
				result = encodedA;
			}
			break;
		case 2:
			if (_flags < 4) {
				sharedResult.strings[0] = nameC;
				result = sharedResult;
			} else {
				result = encodedB;
			}
			break;
		default:
			sharedResult.strings[0] = "";
			result = sharedResult;
		}
		return result;
	}

	private static final String[][] spellingTable = {
			{"624624", "6321463214", "314631", "", "", "", "", ""},
			{"426426", "4123641236", "136413", "", "", "", "", ""},
			{"6246", "632146", "3146", "", "", "", "", ""},
			{"4264", "412364", "1364", "", "", "", "", ""},
			{"2626", "236236", "36236", "23626", "2623", "3626", "2626", ""},
			{"2424", "214214", "14214", "21424", "2421", "1424", "2424", ""},
			{"6248", "6321478", "6247", "6248", "6249", "", "", ""},
			{"426", "41236", "136", "413", "", "", "", ""}, {"624", "63214", "314", "631", "", "", "", ""},
			{"626", "633", "336", "623", "", "", "", ""}, {"424", "411", "114", "421", "", "", "", ""},
			{"26", "236", "23", "36", "", "", "", ""}, {"24", "214", "21", "14", "", "", "", ""},
			{"62", "632", "63", "32", "", "", "", ""}, {"46", "46", "", "", "", "", "", ""},
			{"64", "64", "", "", "", "", "", ""}, {"222", "222", "", "", "", "", "", ""},
			{"22", "22", "", "", "", "", "", ""}, {"28", "28", "", "", "", "", "", ""},
			{"=", "=", "", "", "", "", "", ""}};
}
