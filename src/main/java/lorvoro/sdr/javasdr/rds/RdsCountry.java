/*
 * Maps countries to identifiers built from an extended code and one or more 4-bit country codes,
 * so a numeric identifier can be resolved to a country with a display name. During class
 * initialisation the static block builds an immutable table keyed by (eec << 4) | code, and class
 * loading fails if two entries produce the same key. It then scans the platform's available
 * locales and attaches a localized name to each constant whose name matches a locale's country.
 * of() reads that table, and getDisplayName() prefers the localized name over the English one.
 */
package lorvoro.sdr.javasdr.rds;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public enum RdsCountry
{
	/**
	 * Each constant takes an English name, an extended code between 160 and 243, and codes between
	 * 1 and 15, so every lookup key fits in 12 bits.
	 */
	AF("Afghanistan", 240, 10),
	AL("Albania", 224, 9),
	DZ("Algeria", 224, 2),
	AD("Andorra", 224, 3),
	AO("Angola", 208, 6),
	AI("Anguilla", 162, 1),
	AG("Antigua and Barbuda", 162, 2),
	AR("Argentina", 162, 10),
	AM("Armenia", 228, 10),
	AW("Aruba", 164, 3),
	/**
	 * Several codes give one country several keys: 240 is 0xF0, so Australia registers 0xF01
	 * through 0xF08.
	 */
	AU("Australia", 240, 1, 2 , 3, 4, 5, 6, 7, 8),
	AT("Austria", 224, 10),
	AZ("Azerbaijan", 227, 11),
	BS("Bahamas", 162, 15),
	BH("Bahrain", 240, 14),
	BD("Bangladesh", 241, 3),
	BB("Barbados", 162, 5),
	BY("Belarus", 227, 15),
	BE("Belgium", 224, 6),
	BZ("Belize", 162, 6),
	BJ("Benin", 208, 14),
	BM("Bermuda", 162, 12),
	BT("Bhutan", 241, 2),
	BO("Bolivia", 163, 1),
	BA("Bosnia and Herzegovina", 228, 15),
	BW("Botswana", 209, 11),
	BR("Brazil", 162, 11),
	VG("British Virgin Islands", 165, 15),
	BN("Brunei", 241, 11),
	BG("Bulgaria", 225, 8),
	BF("Burkina Faso", 208, 11),
	MM("Burma", 240, 11),
	BI("Burundi", 209, 9),
	KH("Cambodia", 242, 3),
	CM("Cameroon", 208, 1),
	CA("Canada", 161, 12),
	CV("Cape Verde", 209, 6),
	KY("Cayman Islands", 162, 7),
	CF("Central African Republic", 208, 2),
	TD("Chad", 210, 9),
	CL("Chile", 163, 12),
	CN("China", 240, 12),
	CO("Colombia", 163, 2),
	KM("Comoros", 209, 12),
	CG("Republic of the Congo", 208, 12),
	CR("Costa Rica", 162, 8),
	CI("Cte d'Ivoire", 210, 12),
	HR("Croatia", 227, 12),
	CU("Cuba", 162, 9),
	CY("Cyprus", 225, 2),
	CZ("Czech Republic", 226, 2),
	DK("Denmark", 225, 9),
	DJ("Djibouti", 208, 3),
	DM("Dominica", 163, 10),
	DO("Dominican Republic", 163, 11),
	EC("Ecuador", 162, 3),
	EG("Egypt", 224, 15),
	SV("El Salvador", 164, 12),
	GQ("Equatorial Guinea", 208, 7),
	EE("Estonia", 228, 2),
	ET("Ethiopia", 209, 14),
	FK("Falkland Islands", 162, 4),
	FJ("Fiji", 241, 5),
	FI("Finland", 225, 6),
	FR("France", 225, 15),
	GA("Gabon", 208, 8),
	GM("The Gambia", 209, 8),
	GE("Georgia", 228, 12),
	/**
	 * 224 << 4 is 3584 (0xE00), so Germany's codes 13 and 1 give keys 3597 and 3585.
	 */
	DE("Germany", 224, 13, 1),
	GH("Ghana", 209, 3),
	GI("Gibraltar", 225, 10),
	GR("Greece", 225, 1),
	GL("Greenland", 161, 15),
	GD("Grenada", 163, 13),
	GT("Guatemala", 164, 1),
	GN("Guinea", 208, 9),
	GW("GuineaBissau", 210, 10),
	GY("Guyana", 163, 15),
	HT("Haiti", 164, 13),
	HN("Honduras", 164, 2),
	HK("Hong Kong", 241, 15),
	HU("Hungary", 224, 11),
	IS("Iceland", 226, 10),
	IN("India", 242, 5),
	ID("Indonesia", 242, 12),
	IR("Iran", 241, 8),
	IQ("Iraq", 225, 11),
	IE("Ireland", 227, 2),
	IL("Israel", 224, 4),
	IT("Italy", 224, 5),
	JM("Jamaica", 163, 3),
	JP("Japan", 242, 9),
	JO("Jordan", 225, 5),
	KZ("Kazakhstan", 227, 13),
	KE("Kenya", 210, 6),
	KI("Kiribati", 241, 1),
	KP("North Korea", 240, 13),
	KR("South Korea", 241, 14),
	KW("Kuwait", 242, 1),
	LA("Laos", 243, 1),
	LV("Latvia", 227, 9),
	LB("Lebanon", 227, 10),
	LS("Lesotho", 211, 6),
	LR("Liberia", 209, 2),
	LY("Libya", 225, 13),
	LI("Liechtenstein", 226, 9),
	LT("Lithuania", 226, 12),
	LU("Luxembourg", 225, 7),
	MO("Macau", 242, 6),
	MK("Macedonia", 227, 4),
	MG("Madagascar", 208, 4),
	MW("Malawi", 208, 15),
	MY("Malaysia", 240, 15),
	MV("Maldives", 242, 11),
	ML("Mali", 208, 5),
	MT("Malta", 224, 12),
	MR("Mauritania", 209, 4),
	MU("Mauritius", 211, 10),
	MX("Mexico", 164, 15),
	FM("Federated States of Micronesia", 243, 14),
	MD("Moldova", 228, 1),
	MC("Monaco", 226, 11),
	MN("Mongolia", 243, 15),
	ME("Montenegro", 227, 1),
	MS("Montserrat", 164, 5),
	MA("Morocco", 226, 1),
	MZ("Mozambique", 210, 3),
	NA("Namibia", 209, 1),
	NR("Nauru", 241, 7),
	NP("Nepal", 242, 14),
	NL("Netherlands", 227, 8),
	NZ("New Zealand", 241, 9),
	NI("Nicaragua", 163, 7),
	NE("Niger", 210, 8),
	NG("Nigeria", 209, 15),
	NO("Norway", 226, 15),
	OM("Oman", 241, 6),
	PK("Pakistan", 241, 4),
	PA("Panama", 163, 9),
	PG("Papua New Guinea", 243, 9),
	PY("Paraguay", 163, 6),
	PE("Peru", 164, 7),
	PH("Philippines", 242, 8),
	PL("Poland", 228, 8),
	PT("Portugal", 224, 8),
	PR("Puerto Rico", 163, 8),
	QA("Qatar", 242, 2),
	RO("Romania", 225, 14),
	RU("Russia", 224, 7),
	RW("Rwanda", 211, 5),
	PM("Saint Pierre and Miquelon", 166, 15),
	WS("Samoa", 242, 4),
	SM("San Marino", 225, 3),
	SA("Saudi Arabia", 240, 9),
	SN("Senegal", 209, 7),
	RS("Serbia", 226, 13),
	SC("Seychelles", 164, 11),
	SL("Sierra Leone", 210, 1),
	SG("Singapore", 242, 10),
	SK("Slovakia", 226, 5),
	SI("Slovenia", 228, 9),
	SB("Solomon Islands", 241, 10),
	SO("Somalia", 210, 7),
	ZA("South Africa", 208, 10),
	ES("Spain", 226, 14),
	LK("Sri Lanka", 241, 12),
	SD("Sudan", 211, 12),
	SR("Suriname", 164, 8),
	SZ("Swaziland", 210, 5),
	SE("Sweden", 227, 14),
	CH("Switzerland", 225, 4),
	TW("Taiwan", 241, 13),
	TJ("Tajikistan", 227, 5),
	TZ("Tanzania", 209, 13),
	TH("Thailand", 243, 2),
	TG("Togo", 208, 13),
	TO("Tonga", 243, 3),
	TT("Trinidad and Tobago", 164, 6),
	TN("Tunisia", 226, 7),
	TR("Turkey", 227, 3),
	TM("Turkmenistan", 228, 14),
	TC("Turks and Caicos Islands", 163, 14),
	UG("Uganda", 210, 4),
	UA("Ukraine", 228, 6),
	AE("United Arab Emirates", 242, 13),
	GB("United Kingdom", 225, 12),
	/**
	 * The United States takes 13 keys, from 0xA01 to 0xA0E with no code 12.
	 */
	US("United States", 160, 1, 2 , 3, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14),
	UY("Uruguay", 164, 9),
	UZ("Uzbekistan", 228, 11),
	VU("Vanuatu", 242, 15),
	VA("Vatican City", 226, 4),
	VE("Venezuela", 164, 14),
	VN("Vietnam", 242, 7),
	EH("Western Sahara", 211, 3),
	YE("Yemen", 243, 11),
	ZM("Zambia", 210, 14),
	ZW("Zimbabwe", 210, 2),
	;
	
	/**
	 * Static initialisers run in source order after the constants exist, so this is filled before
	 * the block below iterates it.
	 */
	public static final RdsCountry[] ALL = values();
	
	static
	{
		HashMap<Integer, RdsCountry> map = new HashMap<Integer, RdsCountry>();
		for (int x=0; x < ALL.length; ++x)
		{
			final RdsCountry country = ALL[x];
			final int countryCodes[] = country.countrycodes;
			// Moving the extended code above bit 3 leaves the low nibble for the country code;
			// Albania's 224 and 9 give 0xE09.
			final int eec = country.eec << 4;
			
			for (int y=0; y < countryCodes.length; ++y)
			{
				final int pi = eec | countryCodes[y];
				
				// put returns the entry already stored for the key, so a non-null result means two
				// constants claim one identifier; the exception aborts enum initialisation, and
				// later uses of the class then fail.
				RdsCountry old = map.put(pi, country);
				
				if (old != null)
				{
					throw new RuntimeException("Error in RdsCountry enum. Country " + country + " has same id as " + old + "!");
				}
			}
		}
		
		// The backing HashMap is reachable only through this read-only view, so the table never
		// changes after this point.
		countryMap = Collections.unmodifiableMap(map);
		
		Locale locales[] = Locale.getAvailableLocales();
		
		for (int x=0; x < locales.length; ++x)
		{
			Locale locale = locales[x];
			
			try
			{
				// valueOf throws IllegalArgumentException for a country that is not a constant
				// name, and the empty catch skips that locale; when several locales share a
				// country, the last one seen sets the name.
				RdsCountry country = RdsCountry.valueOf(locale.getCountry());
				
				if (country != null)
				{
					country.localizedName = locale.getDisplayCountry();
				}
			}
			catch (Throwable t) {}
		}
	}

	private RdsCountry(String englishName, int eec, int ... countrycodes)
	{
		this.englishName = englishName;
		this.eec = eec;
		this.countrycodes = countrycodes;
	}
	
	public final boolean isRbds()
	{
		if (US == this) return true;
		return false;
	}
	
	public final String getDisplayName()
	{
		if (localizedName != null) return localizedName;
		return englishName;
	}
	
	/**
	 * Returns null for an identifier that no constant registered; for example, 0xE0D gives
	 * Germany.
	 */
	public final static RdsCountry of(Integer id)
	{
		return countryMap.get(id);
	}
	
	private final static Map<Integer, RdsCountry> countryMap;
	
	private final String englishName;
	private final int eec;
	private final int countrycodes[];
	/**
	 * This field is not final because the static block sets it after construction; it stays null
	 * when no locale matched.
	 */
	private String localizedName;
}
